package com.bellemex.adspace.handlers;

import com.bellemex.AdInfo;

import java.util.LinkedList;

/**
 * The prefetched ads of an ad space, oldest first; an ad past its time to live (ttl seconds
 * after it was received, when ttl is set) is dropped.
 */
public class AdQueueHandler {

    private final LinkedList<AdInfo> ads = new LinkedList<AdInfo>();

    public void add(AdInfo adInfo) {
        adInfo.setCached(true);
        ads.add(adInfo);
    }

    public AdInfo peek() {
        dropExpired();
        return ads.peek();
    }

    public AdInfo poll() {
        dropExpired();
        return ads.poll();
    }

    public int size() {
        dropExpired();
        return ads.size();
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        while (!ads.isEmpty() && ads.peek().getAdTTL() > 0 && ads.peek().getAdReceiveTime() + ads.peek().getAdTTL() * 1000 < now) {
            ads.poll();
        }
    }
}
