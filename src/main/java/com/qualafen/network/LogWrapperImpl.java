/*
 * Wraps another implementation. Before forwarding the call unchanged, it logs the method, URL,
 * params and JSON body at debug level, and afterwards it logs the status code and body of the
 * answer. If the wrapped send throws, the exception propagates and the second log line is not
 * written.
 */
package com.qualafen.network;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * Logs each call and its answer, and hands the call on to another implementation.
 */
public class LogWrapperImpl implements NetworkClient.Impl {
    private static final String TAG = "NetworkClient";
    private final NetworkClient.Impl impl;

    public LogWrapperImpl(NetworkClient.Impl impl) {
        this.impl = impl;
    }

    @Override
    public String getBaseUrl() {
        return impl.getBaseUrl();
    }

    @Override
    public NetworkResponse send(String method, String url, Map<String, String> headers, Map<String, String> params, JSONObject body) throws Exception {
        Log.d(TAG, method + " " + url + (params != null ? " " + params : "") + (body != null ? " " + body : ""));
        NetworkResponse response = impl.send(method, url, headers, params, body);
        Log.d(TAG, response.getCode() + " " + response.getResponse());
        return response;
    }
}
