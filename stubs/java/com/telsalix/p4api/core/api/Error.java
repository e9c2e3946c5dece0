/*
 * Stand-in for the native Perforce client API's error object (see ClientAPI): tells
 * whether ClientAPI.init failed, and why.
 */
package com.telsalix.p4api.core.api;

public class Error {

    private String message;

    void set(String message) {
        this.message = message;
    }

    public boolean test() {
        return message != null;
    }

    public String toString() {
        return message;
    }
}
