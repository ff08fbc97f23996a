/*
 * Listener for results sent back to Unity; UnityPlugin calls OnFingerPrint and OnWYToken, but not
 * OnDeviceId or OnUDiskChange.
 */
package com.tellanor.main;

public interface UnityPluginCallback {
        public abstract void OnDeviceId(String deviceId);
        public abstract void OnFingerPrint(String fingerPrint);
        public abstract void OnWYToken(String token);
        public abstract void OnUDiskChange(boolean bMount,String strPath);
}
