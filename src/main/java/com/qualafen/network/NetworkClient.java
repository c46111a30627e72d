/*
 * A process-wide singleton that holds default headers and turns each verb method into a single
 * Impl.send call with the same header map. setImpl must be called before any request or
 * getBaseUrl, because impl starts as null and those calls would throw. Only GET, PUT and POST can
 * take params, only PUT and POST can take a JSON body, and DELETE takes neither.
 */
package com.qualafen.network;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The one shared HTTP client: it holds the headers sent with each call and hands every call to
 * its implementation.
 */
public class NetworkClient {
    /** Does the HTTP work for the client. */
    public interface Impl {
        String getBaseUrl();

        /**
         * Either params or body may be null, and headers is the client's current map. The answer
         * holds the status code and the body text.
         */
        NetworkResponse send(String method, String url, Map<String, String> headers, Map<String, String> params, JSONObject body) throws Exception;
    }

    private static final NetworkClient instance = new NetworkClient();
    private Impl impl;
    /**
     * setHeaders replaces this map with a copy rather than changing it, so later changes to the
     * caller's map are not sent. The same map object goes to every send.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    public static NetworkClient getInstance() {
        return instance;
    }

    public void setImpl(Impl impl) {
        this.impl = impl;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = new HashMap<String, String>(headers);
    }

    public String getBaseUrl() {
        return impl.getBaseUrl();
    }

    public NetworkResponse get(String url) throws Exception {
        return impl.send("GET", url, headers, null, null);
    }

    public NetworkResponse get(String url, Map<String, String> params) throws Exception {
        return impl.send("GET", url, headers, params, null);
    }

    public NetworkResponse put(String url) throws Exception {
        return impl.send("PUT", url, headers, null, null);
    }

    public NetworkResponse put(String url, Map<String, String> params) throws Exception {
        return impl.send("PUT", url, headers, params, null);
    }

    public NetworkResponse put(String url, JSONObject body) throws Exception {
        return impl.send("PUT", url, headers, null, body);
    }

    public NetworkResponse post(String url) throws Exception {
        return impl.send("POST", url, headers, null, null);
    }

    public NetworkResponse post(String url, Map<String, String> params) throws Exception {
        return impl.send("POST", url, headers, params, null);
    }

    public NetworkResponse post(String url, JSONObject body) throws Exception {
        return impl.send("POST", url, headers, null, body);
    }

    public NetworkResponse delete(String url) throws Exception {
        return impl.send("DELETE", url, headers, null, null);
    }
}
