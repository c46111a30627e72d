/*
 * Sends one HTTP request per call and returns its status code with the body decoded as UTF-8 text.
 * When params are given, they are form-encoded and go into the query string for GET and DELETE, or
 * into the body otherwise, and any JSON body is then ignored. The base URL is only kept for
 * callers; send uses the url it is given exactly as it is.
 */
package com.qualafen.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP over HttpURLConnection: parameters go form-encoded in the body, or in the query string for
 * GET and DELETE; a JSON object goes as a JSON body.
 */
public class HttpURLConnectionImpl implements NetworkClient.Impl {
    private final String baseUrl;

    public HttpURLConnectionImpl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public NetworkResponse send(String method, String url, Map<String, String> headers, Map<String, String> params, JSONObject body) throws Exception {
        byte[] payload = null;
        String contentType = null;
        // Params take precedence: a JSON body is sent only when params are null or empty.
        if (params != null && !params.isEmpty()) {
            String form = encode(params);
            if (method.equals("GET") || method.equals("DELETE")) {
                // "&" is used when the URL already has a query. For example, "drops?x=1" with {a:
                // "b c"} becomes "drops?x=1&a=b+c".
                url += (url.contains("?") ? "&" : "?") + form;
            } else {
                payload = form.getBytes("UTF-8");
                contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            }
        } else if (body != null) {
            payload = body.toString().getBytes("UTF-8");
            contentType = "application/json; charset=UTF-8";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // headers must not be null, or this loop throws. NetworkClient always passes its own
            // non-null map.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (payload != null) {
                // Content-Type is set only when there is a payload, so a GET without params sends
                // no body and no type.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(payload);
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes from 400 up, getInputStream throws, so the error stream is read instead.
            // That stream can be null when there is no body, which yields "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new NetworkResponse(code, in == null ? "" : read(in));
        } finally {
            // The connection is disconnected only after the body has been read into a string, and
            // this also happens when a step throws.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are URL-encoded as UTF-8, with spaces becoming "+". A null value is
            // sent as the text "null".
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The whole body is buffered first and then decoded as UTF-8, whatever charset the
        // response declares.
        return bytes.toString("UTF-8");
    }
}
