package com.bellemex.wisper.classrepresentation;

/**
 * Stand-in for the RPC library's property modes: a READ_ONLY property refuses the script's writes.
 */
public enum RPCClassPropertyMode {
    READ_ONLY, READ_WRITE
}
