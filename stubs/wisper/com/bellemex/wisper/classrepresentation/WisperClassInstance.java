package com.bellemex.wisper.classrepresentation;

/**
 * Stand-in for the RPC library's instance record: a Java object, its class description and the
 * id by which the script names it.
 */
public class WisperClassInstance {

    private final RPCClass rpcClass;
    private final Object instance;
    private final String instanceIdentifier;

    public WisperClassInstance(RPCClass rpcClass, Object instance, String instanceIdentifier) {
        this.rpcClass = rpcClass;
        this.instance = instance;
        this.instanceIdentifier = instanceIdentifier;
    }

    public RPCClass getRpcClass() {
        return rpcClass;
    }

    public Object getInstance() {
        return instance;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }
}
