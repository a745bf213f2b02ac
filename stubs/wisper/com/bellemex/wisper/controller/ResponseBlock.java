package com.bellemex.wisper.controller;

import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

/**
 * Stand-in for the RPC library's response block: gets the answer to a request, or its error.
 */
public interface ResponseBlock {

    void perform(Response response, RPCErrorMessage error);
}
