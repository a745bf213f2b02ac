package com.bellemex.adframework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's script engine (a renderer that runs the ad framework's JavaScript): no
 * script runs here. Each evaluated wisp.rpc.message('...') call hands its message, read from the
 * string literal, to the script's side (messages()); what the script's side sends (send) reaches
 * the callback as the script's message. latest() is the engine that the SDK made last.
 */
public class JSExecutor {

    private static final String CALL_START = "wisp.rpc.message('";
    private static final String CALL_END = "')";
    private static JSExecutor latest;

    private final JSExecutorCallback callback;
    private final List<String> messages = new ArrayList<String>();

    public JSExecutor(Context context, JSExecutorCallback callback) {
        this.callback = callback;
        latest = this;
    }

    public static JSExecutor latest() {
        return latest;
    }

    public void evaluate(String script) {
        if (script.startsWith(CALL_START) && script.endsWith(CALL_END)) {
            messages.add(readLiteral(script.substring(CALL_START.length(), script.length() - CALL_END.length())));
        }
    }

    /**
     * The messages that the script has received, oldest first.
     */
    public List<String> messages() {
        return messages;
    }

    /**
     * The script sends a message.
     */
    public void send(String message) {
        callback.receivedMessage(message);
    }

    private static String readLiteral(String body) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char next = body.charAt(++i);
            if (next == 'u') {
                out.append((char) Integer.parseInt(body.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 't' ? '\t' : next);
            }
        }
        return out.toString();
    }
}
