package com.tellanor.main;

/**
 * Implemented on the Unity side to receive results pushed from the plugin.
 */
public interface UnityPluginCallback {
        public abstract void OnDeviceId(String s);
        public abstract void OnFingerPrint(String s);
        public abstract void OnWYToken(String token);
        public abstract void OnUDiskChange(boolean bMount,String strPath);
}
