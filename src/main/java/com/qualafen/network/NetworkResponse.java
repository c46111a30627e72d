package com.qualafen.network;

/**
 * An HTTP answer: its status code and its body as text.
 */
public class NetworkResponse {
    /**
     * Holds any status, errors included. HttpURLConnectionImpl gives empty text when there was no
     * body to read.
     */
    private final int code;
    private final String response;

    public NetworkResponse(int code, String response) {
        this.code = code;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }
}
