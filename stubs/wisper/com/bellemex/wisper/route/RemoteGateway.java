package com.bellemex.wisper.route;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;

/**
 * Stand-in for the RPC library's gateway, "wisper.Gateway": the script joins it to a channel
 * (property channel); what arrives on the channel goes to the script as the instance event
 * "message", and the script's sendMessage(text) goes out on the channel.
 */
public class RemoteGateway extends WisperObject {

    private Channel channel;

    public static RPCClass registerRpcClass() {
        RPCClass rpcClass = new RPCClass(RemoteGateway.class, "wisper.Gateway");
        rpcClass.addProperty(new RPCClassProperty("channel", RPCClassPropertyMode.READ_WRITE, "setChannel", RPCMethodParameterType.INSTANCE));
        rpcClass.addInstanceMethod(new RPCClassMethod("sendMessage", "sendMessage", RPCMethodParameterType.STRING));
        return rpcClass;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        channel.setGateway(this);
    }

    public void sendMessage(String message) {
        channel.sendMessage(message);
    }

    public void handleMessage(String message) {
        if (remoteObjectController != null) {
            remoteObjectController.sendInstanceEvent(this, "message", message);
        }
    }
}
