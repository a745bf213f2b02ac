package com.bellemex.wisper.classrepresentation;

/**
 * Stand-in for the RPC library's method description: the name the script calls, and either the
 * Java method (by name, with its parameter types) or a call block that answers it.
 */
public class RPCClassMethod {

    private final String mapName;
    private String methodName;
    private RPCMethodParameterType[] paramTypes = new RPCMethodParameterType[0];
    private CallBlock callBlock;

    public RPCClassMethod(String mapName, String methodName, RPCMethodParameterType... paramTypes) {
        this.mapName = mapName;
        this.methodName = methodName;
        this.paramTypes = paramTypes;
    }

    public RPCClassMethod(String mapName, CallBlock callBlock) {
        this.mapName = mapName;
        this.callBlock = callBlock;
    }

    public void setCallBlock(CallBlock callBlock) {
        this.callBlock = callBlock;
    }

    public String getMapName() {
        return mapName;
    }

    public String getMethodName() {
        return methodName;
    }

    public RPCMethodParameterType[] getParamTypes() {
        return paramTypes;
    }

    public CallBlock getCallBlock() {
        return callBlock;
    }
}
