// Stand-in for Facebook's Android SDK 3 (a sign-in service; not served here).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
