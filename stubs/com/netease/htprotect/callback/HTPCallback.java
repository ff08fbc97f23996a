package com.netease.htprotect.callback;

/**
 * Stand-in for the anti-cheat SDK's callback that answers its init.
 */
public interface HTPCallback {
    void onReceive(int code, String message);
}
