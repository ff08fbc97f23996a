package com.netease.htprotect;

/**
 * Stand-in for the anti-cheat SDK's configuration; the SDK itself is not served to this project.
 */
public class HTProtectConfig {

    private int serverType;

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }
}
