/*
 * Exposes native logging to the script side as RPC class 'Logger', with one static method, log,
 * that takes a string. Each call writes the text at debug level, prefixed by a row of asterisks,
 * through a logger obtained for WisperLogger.
 */
package com.bellemex.adframework;

import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;

/**
 * WisperLogger class visible in CORE
 *
 */
public class WisperLogger extends WisperObject {

    public static RPCClass registerRpcClass() {
        RPCClass rpcClass = new RPCClass(WisperLogger.class, "Logger");

        RPCClassMethod staticMethod;

        // static methods
        // static void log(String message)
        staticMethod = new RPCClassMethod("log", "log",
                RPCMethodParameterType.STRING);
        rpcClass.addStaticMethod(staticMethod);

        return rpcClass;
    }

    /**
     * RPC
     *
     * @param message message to log
     */
    public static void log(String message) {
    	// The logger is fetched again on each call, so the class keeps no state.
    	Logger logger = LoggerFactory.getLogger( WisperLogger.class );
    	logger.debug( "*************************" + message );
    }

}
