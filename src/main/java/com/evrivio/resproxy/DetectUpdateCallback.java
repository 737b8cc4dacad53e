package com.evrivio.resproxy;

/**
 * Told by the native side the result of an index check: a non-negative board hash and the index's
 * version bytes, or a negative hash when the check failed.
 */
public interface DetectUpdateCallback {
    void onCheckComplete(int indexBoardHash, byte[] resVersions);
}
