package com.bellemex.wisper.classrepresentation;

/**
 * Stand-in for the RPC library's property description: the name the script sets, its mode, the
 * Java setter that takes the value and the value's type.
 */
public class RPCClassProperty {

    private final String mapName;
    private final RPCClassPropertyMode mode;
    private final String setterName;
    private final RPCMethodParameterType type;

    public RPCClassProperty(String mapName, RPCClassPropertyMode mode, String setterName, RPCMethodParameterType type) {
        this.mapName = mapName;
        this.mode = mode;
        this.setterName = setterName;
        this.type = type;
    }

    public String getMapName() {
        return mapName;
    }

    public RPCClassPropertyMode getMode() {
        return mode;
    }

    public String getSetterName() {
        return setterName;
    }

    public RPCMethodParameterType getType() {
        return type;
    }
}
