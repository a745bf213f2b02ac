package com.bellemex.wisper.messagetype.error;

/**
 * Stand-in for the RPC library's error builder: domain and code, then the request id and text.
 */
public class RPCErrorMessageBuilder {

    private final ErrorDomain domain;
    private final int code;
    private String identifier;
    private String message;

    public RPCErrorMessageBuilder(ErrorDomain domain, int code) {
        this.domain = domain;
        this.code = code;
    }

    public RPCErrorMessageBuilder withId(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public RPCErrorMessageBuilder withMessage(String message) {
        this.message = message;
        return this;
    }

    public RPCErrorMessage build() {
        return new RPCErrorMessage(domain, code, identifier, message);
    }
}
