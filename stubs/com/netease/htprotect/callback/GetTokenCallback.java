package com.netease.htprotect.callback;

import com.netease.htprotect.result.AntiCheatResult;

/**
 * Stand-in for the anti-cheat SDK's callback that receives a token.
 */
public interface GetTokenCallback {
    void onResult(AntiCheatResult antiCheatResult);
}
