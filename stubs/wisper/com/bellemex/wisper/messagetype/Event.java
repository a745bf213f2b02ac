package com.bellemex.wisper.messagetype;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the RPC library's event: {"method", "params"} with no id and no answer. An
 * instance event ("Class:!") has the params [instance id, name, value], a class event ("Class!")
 * [name, value].
 */
public class Event extends AbstractMessage {

    private String methodName;
    private String instanceIdentifier;
    private String name;
    private Object value;

    public Event() {
    }

    public Event(String methodName, String instanceIdentifier, String name, Object value) {
        this.methodName = methodName;
        this.instanceIdentifier = instanceIdentifier;
        this.name = name;
        this.value = value;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray params = new JSONArray();
        if (instanceIdentifier != null) {
            params.put(instanceIdentifier);
        }
        params.put(name).put(toJsonValue(value));
        return new JSONObject().put("method", methodName).put("params", params);
    }
}
