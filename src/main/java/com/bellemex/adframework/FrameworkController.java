/*
 * A process-wide bridge between native RPC objects and the script engine: a lazily created
 * singleton that owns a JSExecutor and a RemoteObjectController with the native RPC classes
 * registered. Outbound RPC text from the controller goes through sendRPCMessage, which queues it
 * until the script sends a '.handshake' request and evaluates it as a wisp.rpc.message call
 * afterwards. Script output reaches JSCoreCallbackImpl, which hands JSON objects to the
 * controller. The controller's callback spots the handshake, answers it and flushes the queue.
 * initialize must run before getRemoteObjectController returns a controller.
 */
package com.bellemex.adframework;

import android.content.Context;

import com.bellemex.adframework.device.LocationProvider;
import com.bellemex.adframework.device.NetworkProperties;
import com.bellemex.adframework.device.SystemProperties;
import com.bellemex.adframework.remoteobjects.RPCHTTPRequest;
import com.bellemex.adframework.remoteobjects.WisperView;
import com.bellemex.adframework.remoteobjects.WisperWebView;
import com.bellemex.internal.calendar.RPCCalendar;
import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.internal.views.avrpc.RPCVideoController;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.route.RemoteGateway;
import com.bellemex.wisper.utils.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Locale;

public class FrameworkController {

	public static FrameworkController instance;
	private static final Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";
	private JSExecutor jsExecutor;
	private RemoteObjectController remoteObjectController;
	private Context context;
	private MessageQueue messageQueue = new MessageQueue();
	/** Registered RPC Objects */
	private ArrayList<WisperClassInstance> rpcClassInstances;
	/**
	 * Gates sendRPCMessage: while this is false, messages go to messageQueue instead of the
	 * executor.
	 */
	private boolean handshakeDone;
	Logger logger = LoggerFactory.getLogger(this.getClass());
	
    /**
     * Return the shared instance of FWController (singleton pattern)
     */
    public static FrameworkController sharedInstance() {
        // Created lazily on first call; every AdSpace and WisperAdSpace goes through this one
        // instance.
        if (instance == null) {
                instance = new FrameworkController();
        }
        return instance;
    }

    /**
     * Initialize this instance and register the wisper rpc classes; does nothing if the context is null.
     */
    public void initialize( final Context context ) {
            // A null context leaves the existing executor, controller and handshake state
            // untouched. With a context, each call builds a fresh executor and controller and
            // registers all twelve RPC classes again. messageQueue is kept, so messages queued
            // earlier survive into the new handshake.
            if ( context != null ) {
                    this.context = context;
                    jsExecutor = new JSExecutor( context, new JSCoreCallbackImpl() );
                    remoteObjectController = new RemoteObjectController( new RPCCallbackImpl() );
                    remoteObjectController.setExtra( "context", context );
                    // The new executor's script handshakes anew.
                    handshakeDone = false;
                    
                    // Register wisper rpc classes
                    // Always register logger class
                    remoteObjectController.registerClass( WisperLogger.registerRpcClass() );
                    remoteObjectController.registerClass(WisperView.registerRpcClass());
                    remoteObjectController.registerClass(WisperWebView.registerRpcClass());
                    remoteObjectController.registerClass(WebViewChannel.registerRpcClass());
                    remoteObjectController.registerClass(RemoteGateway.registerRpcClass());
                    remoteObjectController.registerClass(SystemProperties.registerRpcClass());
                    remoteObjectController.registerClass(NetworkProperties.registerRpcClass());
                    remoteObjectController.registerClass(LocationProvider.registerRpcClass());
                    remoteObjectController.registerClass(RPCHTTPRequest.registerRpcClass());
                    remoteObjectController.registerClass(RPCAudioController.registerRpcClass());
                    remoteObjectController.registerClass(RPCVideoController.registerRpcClass());
                    remoteObjectController.registerClass(RPCCalendar.registerRpcClass());
                    
                    rpcClassInstances = new ArrayList<WisperClassInstance>();
            }
            
    }

	/**
     * Send message to JS core
     * @param message  Message to send
     */
	public void sendRPCMessage( final String message ) {
	    // Before the handshake the raw message is queued unchanged, and it is passed through this
	    // method again when the queue is flushed.
	    if ( !handshakeDone ) {
	    	messageQueue.push(message);
		} else {
		// The message is escaped and passed as one single-quoted argument, so a message M becomes
		// the script call wisp.rpc.message('<escaped M>').
		String messageString = String.format(Locale.US, "%s(%s)",
			             RPC_MESSAGE_ENDPOINT,
			            "'"+StringEscapeUtils.escapeJavaScript(message)+"'" );
			    // Each evaluated call is also echoed to standard output.
			    System.out.println( " N ----> JS : " + " "+messageString );
				jsExecutor.evaluate( messageString );
		}
	}
	
	/**
	 * Returns the remote object controller
	 */
	public RemoteObjectController getRemoteObjectController( ) {
		return remoteObjectController;
	}
	
	/**
	 * Listener for new rpc messages received
	 *
	 */
	private class JSCoreCallbackImpl implements JSExecutorCallback {
	
		@Override
		public void receivedMessage( String message ) {	
			// Only text starting with '{' is treated as an RPC message and anything else is
			// dropped; an empty string throws StringIndexOutOfBoundsException from substring.
			if ( message.substring( 0, 1 ).equals( "{" ) ) {
				remoteObjectController.handleMessage( message );	
			}
		}
	
		@Override
		public void receivedReturnValue( String returnValue ) {}
	
	}
	
	/**
	 * Listener for RPC controller message processed
	 *
	 */
	private class RPCCallbackImpl implements GatewayCallback {
	
		@Override
		public void gatewayReceivedMessage( final AbstractMessage message ) {
			// Messages sent before the handshake from js are queued and flushed once it arrives.
			if ( !(message instanceof Request ) ) {
			    return;
			}
			final Request request = ( Request ) message;
			if ( !request.getMethod().equals( ".handshake" ) ) {
			    return;
			}
			logger.debug( "Received handshake..." );
			// Set before the flush so that the resent messages go straight to the executor instead
			// of being pushed back into the queue being iterated. The handshake reply, with an
			// empty result, is performed before any queued message.
			handshakeDone = true;
			Response response = request.createResponse();
			response.setResult("");
			request.getResponseBlock().perform( response, null);
			for (String queuedMessage : messageQueue.messages) {
				sendRPCMessage(queuedMessage);
			}
			// Emptied only after every queued message has been resent.
			messageQueue.clear();
		}
	
		@Override
		public void gatewayGeneratedMessage( final String messageString ) {
			// Outbound messages from the controller are subject to the same handshake queueing.
			sendRPCMessage( messageString );
		}
	
	}

}
