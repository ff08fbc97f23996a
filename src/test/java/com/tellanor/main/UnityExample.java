package com.tellanor.main;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the part of Unity's scripts: starts the plug-in with the player activity, registers a
 * callback that prints what it receives, and calls a few of its methods. Run with
 * mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        // setup() creates, starts and resumes the activity, so the plug-in gets it in the state
        // Unity hands over.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlugin plugin = new UnityPlugin();
        plugin.PluginsInit(activity);
        // Registered before the calls below, since the fingerprint and the token reach Unity only
        // through this callback.
        plugin.RegistUnityPluginCallback(new UnityPluginCallback() {
            public void OnDeviceId(String deviceId) { System.out.println("OnDeviceId: " + deviceId); }
            public void OnFingerPrint(String fingerPrint) { System.out.println("OnFingerPrint: " + fingerPrint); }
            public void OnWYToken(String token) { System.out.println("OnWYToken: " + token); }
            public void OnUDiskChange(boolean bMount, String strPath) { System.out.println("OnUDiskChange: " + strPath); }
        });
        System.out.println("GetUniquePsuedoID: " + plugin.GetUniquePsuedoID());
        System.out.println("GetUserInfo: " + plugin.GetUserInfo());
        System.out.println("GetAssetString(bom.txt): " + plugin.GetAssetString("bom.txt"));
        plugin.GetFingerPrint();
        // A token is printed only on code 200; with nothing before the underscore none comes.
        plugin.InitWYSDK("exampleProduct_exampleBusiness");
    }
}
