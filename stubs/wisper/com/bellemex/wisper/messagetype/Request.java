package com.bellemex.wisper.messagetype;

import com.bellemex.wisper.controller.ResponseBlock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the RPC library's request: {"id", "method", "params"}; the answer goes to its
 * response block.
 */
public class Request extends AbstractMessage {

    private String identifier;
    private String method;
    private Object[] params = new Object[0];
    private ResponseBlock responseBlock;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public ResponseBlock getResponseBlock() {
        return responseBlock;
    }

    public void setResponseBlock(ResponseBlock responseBlock) {
        this.responseBlock = responseBlock;
    }

    public Response createResponse() {
        return new Response(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", identifier).put("method", method).put("params", toJsonValue(params));
    }
}
