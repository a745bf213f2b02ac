package com.bellemex.wisper.messagetype;

import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the RPC library's response: {"id", "result"} to the request it answers; a result
 * that is an RPCErrorMessage goes out as that request's error.
 */
public class Response extends AbstractMessage {

    private final String identifier;
    private Object result;

    public Response(Request request) {
        identifier = request.getIdentifier();
    }

    public String getIdentifier() {
        return identifier;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        if (result instanceof RPCErrorMessage) {
            return ((RPCErrorMessage) result).toJson().put("id", identifier);
        }
        return new JSONObject().put("id", identifier).put("result", toJsonValue(result));
    }
}
