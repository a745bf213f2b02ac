package com.bellemex.wisper.base;

import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * Stand-in for the RPC library's base object: a Wisper that keeps the controller it joined.
 */
public class WisperObject implements Wisper {

    protected RemoteObjectController remoteObjectController;

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
    }

    @Override
    public void destruct() {
        remoteObjectController = null;
    }
}
