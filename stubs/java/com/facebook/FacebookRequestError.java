// Stand-in for Facebook's Android SDK 3 (a sign-in service; not served here): a Graph error.
package com.facebook;

/**
 * Only a message, unlike the SDK's.
 */
public class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
