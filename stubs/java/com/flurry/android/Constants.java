// Stand-in for Flurry's gender constants (not served here).
package com.flurry.android;

public interface Constants {
    byte UNKNOWN = -1;
    byte FEMALE = 0;
    byte MALE = 1;
}
