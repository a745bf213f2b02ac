package com.bellemex.wisper.route;

/**
 * Stand-in for the RPC library's channel: one end of a message line (for example a web view)
 * that hands what arrives to its gateway and sends what the gateway gives it.
 */
public abstract class Channel {

    private RemoteGateway gateway;

    public RemoteGateway getGateway() {
        return gateway;
    }

    void setGateway(RemoteGateway gateway) {
        this.gateway = gateway;
    }

    protected abstract void receiveMessage(String message);

    protected abstract void sendMessage(String message);
}
