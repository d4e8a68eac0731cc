// Part of the android-networking replacement (see AndroidNetworking).
package com.androidnetworking.common;

public enum Priority {
    /**
     * Only MEDIUM exists here; the library's Priority also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}
