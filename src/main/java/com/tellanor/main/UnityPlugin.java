/*
 * Bridges Android calls for a Unity game. PluginsInit must run first, because it stores the
 * activity, application context and asset manager that many methods use. The build fingerprint and
 * the anti-cheat token go back through the registered UnityPluginCallback, while other methods
 * return their results directly. Asset lookups share a static table recording whether each path
 * opened. ClearAllData hands deletion to ClearAllDataService and kills this process. InitWYSDK
 * starts the HTProtect library, and its init callback goes on to request a token using the second
 * part of the id string.
 */
package com.tellanor.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.netease.htprotect.HTProtect;
import com.netease.htprotect.HTProtectConfig;
import com.netease.htprotect.callback.GetTokenCallback;
import com.netease.htprotect.callback.HTPCallback;
import com.netease.htprotect.result.AntiCheatResult;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlugin {

    /**
     * Static and set by PluginsInit. While it is null, asset lookups return false, null or an
     * empty string and cache nothing.
     */
    private static AssetManager assetManager;
    /**
     * Static, so RegistUnityPluginCallback on any instance replaces the single listener shared by
     * all. While it is null, fingerprint and token results are dropped.
     */
    public static UnityPluginCallback unityPluginCallback = null;

    /**
     * Maps an asset path to whether it opened. Entries are never removed, so the first recorded
     * outcome for a path lasts for the life of the process.
     */
    private static Hashtable<String, Boolean> mFileTable = new Hashtable<String, Boolean>();
    private String TAG = "log";
    private Activity unityActivity;
    private Context applicationContext;
    private Vibrator mVibrator01;

    /**
     * Holds the parts of the underscore-separated string given to InitWYSDK. GetWYToken reads
     * index 1, so InitWYSDK must have run with at least two parts.
     */
    private static String[] mProductid_Businessid = null; //网易sdk参数

    /**
     * The argument is cast to Activity, so any other Context throws ClassCastException.
     */
    public void PluginsInit(Context mainActivity) {
        unityActivity = (Activity)mainActivity;
        applicationContext = unityActivity.getApplicationContext();
        assetManager = unityActivity.getAssets();
    }


    public void RegistUnityPluginCallback(UnityPluginCallback unityPluginCallback) {
        this.unityPluginCallback = unityPluginCallback;
    }


    /**
     * Delivers Build.FINGERPRINT through the callback instead of returning it. Nothing happens if
     * no callback is registered.
     */
    public void GetFingerPrint() {
        if(unityPluginCallback != null)
        {
            unityPluginCallback.OnFingerPrint(Build.FINGERPRINT);
        }
    }



    /**
     * Builds a UUID from two parts. The high 64 bits come from the hash of "35" followed by the
     * last digit of seven Build field lengths. The low bits come from the hash of SERIAL read by
     * reflection, or from a fixed constant if that read throws. For example, a BOARD of length 12
     * contributes the digit 2. Each int hash is widened to long.
     */
    public String GetUniquePsuedoID() {
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        try {
            String szSerial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(
                    m_szDevIDShort.hashCode(),
                    szSerial.hashCode()
            ).toString();
        } catch (Exception exception) {
        }

        return new UUID(m_szDevIDShort.hashCode(), -905839116).toString();

    }



    /**
     * Answers from the cache when the path is present. Otherwise it opens and closes the asset
     * once and caches true on success or false on any exception.
     */
    public boolean IsAssetExists(String strFileName) {
        //判断是否需要返回
        if (mFileTable.containsKey(strFileName)) {
            return mFileTable.get(strFileName);
        }
        //If the file not found, return
        boolean bResult = false;
        if (assetManager != null) {
            try {
                //Open the file and close the file
                InputStream input = assetManager.open(strFileName);
                //Storage in cache
                mFileTable.put(strFileName, true);
                bResult = true;
                input.close();
            } catch (Exception exFile) {
                mFileTable.put(strFileName, false);
            }
        }
        return bResult;
    }

    /**
     * 读取文件到byte[]里面
     *
     * @param strFileName 文件的相对路径
     * @return byte[] 文件读取不到返回null，并缓存为false
     */
    public byte[] GetAssetBytes(String strFileName) {
        byte[] bytes = null;
        if (assetManager != null) {
            try {
                InputStream input = assetManager.open(strFileName);
                //Get the length of the file
                int nLen = input.available();
                bytes = new byte[nLen];
                //Read file
                input.read(bytes);
                //Close the inputstream
                input.close();
                //Put into the cache
                if (!mFileTable.containsKey(strFileName)) {
                    mFileTable.put(strFileName, true);
                }
            } catch (Exception exFile) {
                //Put into the cache
                if (!mFileTable.containsKey(strFileName)) {
                    mFileTable.put(strFileName, false);
                }
            }
        }
        return bytes;
    }

    /**
     * 以string形式读取
     *
     * @param strFileName 文件的相对路径
     * @return 文件读取不到返回””空字符串
     */
    public String GetAssetString(String strFileName) {
        byte[] bytes = GetAssetBytes(strFileName);
        if (null != bytes) {
            try {
                // The bytes EF BB BF form the UTF-8 byte order mark. Stripping them keeps the
                // string from starting with U+FEFF.
                if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
                    //去掉UTF-8 BOM
                    byte[] srcBytes = new byte[bytes.length - 3];
                    System.arraycopy(bytes, 3, srcBytes, 0, srcBytes.length);
                    return new String(srcBytes, "utf-8");
                } else {
                    return new String(bytes, "utf-8");
                }
            } catch (Exception e) {

            }
        }
        // Reached when the asset can't be read or decoding throws.
        return "";
    }

    /**
     * Any exception ends in false. The finally block closes the stream and destroys the process
     * whether or not the command succeeded.
     */
    public boolean ExecShellCmd(String cmd) {
        Process process = null;
        DataOutputStream dataOutputStream = null;
        try {
            // Runs the command through su and answers whether it exited with status 0.
            process = Runtime.getRuntime().exec("su");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            dataOutputStream.writeBytes(cmd + "\n");

            // The exit line ends the shell after the command, so waitFor can return instead of
            // waiting on an open shell.
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            return process.waitFor() == 0;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // other failures are ignored silently
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                process.destroy();
            } catch (Exception e) {

            }
        }
        return false;
    }


    /**
     * On API 24 and up, the APK is exposed as a content URI from the FileProvider whose authority
     * is packageName plus ".fileprovider", with read permission granted. Below that, a file URI
     * and a new-task flag are used. Returns true once the installer activity is started, and false
     * if any step throws, such as a path outside the provider's configured roots.
     */
    public boolean InstallApk(String apkPath,String packageName) {
        Log.i("FileProvider", "Android下载地址：" + " = " + apkPath);
        try {
            //apk文件的本地路径
            File apkfile = new File(apkPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) //7.0及以上使用此方法
            {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//Granting temporary permissions to access URI
                Uri apkUri = FileProvider.getUriForFile(applicationContext, packageName+".fileprovider", apkfile);//通过FileProvider获取apk的Uri
                Log.i("FileProvider", "apkUri = " + apkUri.toString());
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");//设置对给定数据进行操作的显式MIME数据类型
            } else {
                intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            unityActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.i("FileProvider","Android 安装失败");
            return false;
        }
    }


    /**
     * The background thread starts the launch intent with CLEAR_TOP and then kills this process.
     * Meanwhile the current activity is finished on the calling thread.
     */
    public void RestartApplication() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Intent intent = unityActivity.getPackageManager().getLaunchIntentForPackage(unityActivity.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                unityActivity.startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        thread.start();
        unityActivity.finish();
    }

    /**
     * Asks ClearAllDataService to clear this app's data and relaunch it, then kills the current
     * process. The calling thread finishes the activity.
     */
    public void ClearAllData() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(applicationContext, ClearAllDataService.class);
                intent.putExtra("PackageName", applicationContext.getPackageName());
                applicationContext.startService(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        thread.start();
        unityActivity.finish();
    }

    /**
     * Starts the given activity class of another package as a launcher main entry.
     */
    public void RK3288CallThridApp(String packageName, String className) {

        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(packageName, className);
        it.setComponent(cn);
        unityActivity.startActivity(it);

    }

    /**
     * Sends an implicit broadcast with the package and class name extras and no required receiver
     * permission.
     */
    public void AddPorcessDaemon(String packageName,String className) {
        Intent intent = new Intent();

        intent.setAction("ACTION_ZTL_APPINFO");

        intent.putExtra("packagename", packageName);

        intent.putExtra("classname", className);

        applicationContext.sendBroadcast(intent,null);
    }

    /**
     * Follows the same broadcast pattern, passing isopen as a string extra.
     */
    public void SetIsOpenBicon(String isopen)
    {
        Intent intent = new Intent();

        intent.setAction("ACTION_ZTL_ISOPEN");

        intent.putExtra("isopen", isopen);

        applicationContext.sendBroadcast(intent,null);
    }

    /**
     * killBackgroundProcesses ends only that package's background processes and requires the
     * KILL_BACKGROUND_PROCESSES permission.
     */
    public void ForceStopPackage(String packageName) {

        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.killBackgroundProcesses(packageName);

    }

    /**
     * Kills the process at once without finishing activities.
     */
    public void AppQuit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns the primary external storage path without checking whether it is mounted.
     */
    public String GetSdDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public boolean CheckSelfPermission(String permission) {
        return ActivityCompat.checkSelfPermission(unityActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If any permission is missing, the whole array is requested with request code 1. For example,
     * two granted and one denied sends all three. The return value is true once the request is
     * issued or none is needed, not whether the user grants it. It is false only if something
     * throws.
     */
    public boolean RequestPermissions(String[] permissions) {
        try {
            boolean isGranted = true;
            for (int i = 0, j = permissions.length; i < j; i++) {
                if (!CheckSelfPermission(permissions[i])) {
                    isGranted = false;
                    break;
                }
            }

            if (!isGranted) {
                ActivityCompat.requestPermissions(unityActivity, permissions, 1);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Opens the system app-details settings screen for this app, where the user can change
     * permissions by hand.
     */
    public void OpenSelfPermissionPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + unityActivity.getPackageName()));
        unityActivity.startActivity(intent);
    }

    /**
     * length is passed as the Toast duration. A show value of 0 builds the toast but never
     * displays it.
     */
    public void ToastMsg(String msg, int length, int show) {
        Toast toast = Toast.makeText(unityActivity.getApplicationContext(), msg, length);
        if (show != 0)
            toast.show();

    }

    /**
     * Returns the installed versionCode of the Google Play services package, or -1 when the
     * package isn't found or the call fails.
     */
    public int GetGoogleVersion() {
        try {
            return unityActivity.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Builds a JSON string of Build fields plus the baseband version. isEmulator is always the
     * literal "unknown".
     */
    public String GetUserInfo() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("MODEL", android.os.Build.MODEL);
        obj.put("CPU_ABI", android.os.Build.CPU_ABI);
        obj.put("HARDWARE", android.os.Build.HARDWARE);
        obj.put("BOARD", android.os.Build.BOARD);
        obj.put("BRAND", android.os.Build.BRAND);
        obj.put("ID", android.os.Build.ID);
        obj.put("PRODUCT", Build.PRODUCT);
        obj.put("USER", Build.USER);
        obj.put("DEVICE", Build.DEVICE);
	
        obj.put("MANUFACTURER", Build.MANUFACTURER);
        obj.put("SERIAL", Build.SERIAL);
	
	
        obj.put("BASEBAND", getBaseband_Ver());

	
        obj.put("isEmulator", "unknown");

        return obj.toString();
    }

    /**
     * Reads the gsm.version.baseband property through reflection on android.os.SystemProperties.
     * Returns "no message" when the property is unset, and an empty string if reflection throws.
     */
    public String getBaseband_Ver() {
        String Version = "";
        try {
            Class cl = Class.forName("android.os.SystemProperties");
            Method m = cl.getMethod("get", String.class, String.class);
            Version = (String) m.invoke(null, "gsm.version.baseband", "no message");
        } catch (Exception e) {
        }
        return Version;
    }

    /**
     * Splits the argument at underscores; for example, "abc_123" gives abc at index 0 and 123 at
     * index 1. HTProtect is then initialized with index 0 and server type 3. The init callback
     * logs its code and requests a token whatever the code is.
     */
    public void InitWYSDK(String productIdBusinessId)
    {
        mProductid_Businessid = productIdBusinessId.split("_");
        HTProtectConfig htProtectConfig = new HTProtectConfig();

        htProtectConfig.setServerType(3);
        HTPCallback callback = new HTPCallback() {
            @Override
            public void onReceive(int code, String message) {
                Log.d("Test", "code is:" + code + " String is:" + message);
                GetWYToken();
            }
        };
        HTProtect.init(unityActivity.getApplicationContext(), mProductid_Businessid[0], callback, htProtectConfig);

    }

    /**
     * Requests a token asynchronously, passing 10000 and index 1 of the id array. Only a result
     * code of 200 passes the token to the registered callback; any other code is dropped.
     */
    public void GetWYToken()
    {
        final GetTokenCallback getTokenCallback = new GetTokenCallback() {

            @Override
            public void onResult(AntiCheatResult antiCheatResult) {
                if (antiCheatResult.code == 200) {
                    String token = antiCheatResult.token;
                    Log.i("unity", "token：" + " = " + token);
                    if(unityPluginCallback != null)
                    {
                        unityPluginCallback.OnWYToken(token);
                    }
                }
            }

        };
        HTProtect.getTokenAsync(10000, mProductid_Businessid[1], getTokenCallback);
    }


}
