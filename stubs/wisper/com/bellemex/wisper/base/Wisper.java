package com.bellemex.wisper.base;

import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * Stand-in for the RPC library's object contract: an object that the remote object controller
 * creates or holds gets the controller when it joins and is told when the script destroys it.
 */
public interface Wisper {

    void setRemoteObjectController(RemoteObjectController remoteObjectController);

    void destruct();
}
