/*
 * Holds an error's domain, code, request id and text, and turns them into the JSON reply.
 */
package com.bellemex.wisper.messagetype.error;

import com.bellemex.wisper.messagetype.AbstractMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the RPC library's error message: {"id", "error": {"domain", "code", "message"}}
 * for the request with that id.
 */
public class RPCErrorMessage extends AbstractMessage {

    private final ErrorDomain domain;
    private final int code;
    private final String identifier;
    private final String message;

    RPCErrorMessage(ErrorDomain domain, int code, String identifier, String message) {
        this.domain = domain;
        this.code = code;
        this.identifier = identifier;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject error = new JSONObject().put("domain", domain.getCode()).put("code", code).put("message", message);
        return new JSONObject().put("id", identifier).put("error", error);
    }
}
