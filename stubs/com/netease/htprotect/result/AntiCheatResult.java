package com.netease.htprotect.result;

/**
 * Stand-in for the anti-cheat SDK's token result: code 200 carries a token.
 */
public class AntiCheatResult {
    public int code;
    public String token;

    public AntiCheatResult(int code, String token) {
        this.code = code;
        this.token = token;
    }
}
