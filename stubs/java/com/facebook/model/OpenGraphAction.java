// Stand-in for Facebook's Android SDK 3 (a sign-in service; not served here): an Open Graph action.
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {
    void setPlace(GraphPlace place);

    void setMessage(String message);
}
