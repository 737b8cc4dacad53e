package com.evrivio.resproxy;

/**
 * Told by the native side how a preload goes: onProgress after each resource, then onComplete once.
 */
public interface PreloadCallback {
    void onProgress(int load, int total, int phase);

    void onComplete();
}
