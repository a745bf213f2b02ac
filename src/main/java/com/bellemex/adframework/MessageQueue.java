package com.bellemex.adframework;

import java.util.ArrayList;

/**
 * Messages for the script held in order until the script is ready for them.
 */
public class MessageQueue {

    final ArrayList<String> messages = new ArrayList<String>();

    public void push(String message) {
        messages.add(message);
    }

    public void clear() {
        messages.clear();
    }
}
