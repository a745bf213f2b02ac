package com.bellemex.wisper.messagetype.error;

/**
 * Stand-in for the RPC library's error domains: RPC for the library's own errors (unknown class,
 * method or instance, a refused property, a failed call), ANDROID for errors of the platform.
 */
public enum ErrorDomain {
    RPC(1), ANDROID(3);

    private final int code;

    ErrorDomain(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
