package com.bellemex.wisper.controller;

import com.bellemex.wisper.messagetype.AbstractMessage;

/**
 * Stand-in for the RPC library's gateway callback: sees every message that arrives and carries
 * every message that the controller sends, as JSON text.
 */
public interface GatewayCallback {

    void gatewayReceivedMessage(AbstractMessage message);

    void gatewayGeneratedMessage(String message);
}
