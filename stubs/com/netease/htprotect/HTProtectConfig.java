package com.netease.htprotect;

/**
 * Stand-in for the anti-cheat SDK's configuration; the SDK itself is not served to this project.
 */
public class HTProtectConfig {

    /** The stand-in has a single server, so the type changes nothing. */
    public void setServerType(int serverType) {
    }
}
