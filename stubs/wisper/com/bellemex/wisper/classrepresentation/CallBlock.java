package com.bellemex.wisper.classrepresentation;

import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;

/**
 * Stand-in for the RPC library's call block: code that answers a method call itself, through the
 * request's response block. The instance is null for a static method.
 */
public interface CallBlock {

    void perform(RemoteObjectController remoteObjectController, WisperClassInstance instance, RPCClassMethod method, Request request);
}
