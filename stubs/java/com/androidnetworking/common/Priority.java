/* Stand-in for Fast Android Networking's request priority: the one value the app names. */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
