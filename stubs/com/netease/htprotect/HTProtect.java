package com.netease.htprotect;

import android.content.Context;

import com.netease.htprotect.callback.GetTokenCallback;
import com.netease.htprotect.callback.HTPCallback;
import com.netease.htprotect.result.AntiCheatResult;

import java.util.UUID;

/**
 * Stand-in for the anti-cheat SDK, whose real service answers from its maker's servers. init
 * remembers the product, or forgets it when given none; getTokenAsync then hands out a new token
 * for the business id, and answers without one while no product is set up.
 */
public class HTProtect {

    public static final int CODE_OK = 200;
    public static final int CODE_NOT_INITIALIZED = 0;
    public static final int CODE_NO_PRODUCT = 1;

    private static String productId;

    public static void init(Context context, String productId, HTPCallback callback, HTProtectConfig config) {
        if (productId == null || productId.isEmpty()) {
            HTProtect.productId = null;
            callback.onReceive(CODE_NO_PRODUCT, "no product id");
            return;
        }
        HTProtect.productId = productId;
        callback.onReceive(CODE_OK, "init " + productId);
    }

    public static void getTokenAsync(int timeoutMs, String businessId, GetTokenCallback callback) {
        if (productId == null) {
            callback.onResult(new AntiCheatResult(CODE_NOT_INITIALIZED, null));
            return;
        }
        callback.onResult(new AntiCheatResult(CODE_OK, productId + "_" + businessId + "_" + UUID.randomUUID()));
    }
}
