package com.bellemex.wisper.classrepresentation;

/**
 * Stand-in for the RPC library's parameter types: how a value from the script is handed to Java
 * (INSTANCE: an instance id that names a registered object).
 */
public enum RPCMethodParameterType {
    STRING, NUMBER, BOOLEAN, HASHMAP, ARRAY, INSTANCE
}
