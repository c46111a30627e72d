// Stand-in for Facebook's Android SDK 3 (a sign-in service; not served here): a place.
package com.facebook.model;

public interface GraphPlace extends GraphObject {
}
