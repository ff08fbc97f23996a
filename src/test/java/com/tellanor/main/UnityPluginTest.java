/*
 * Unit tests that drive UnityPlugin the way Unity does and check what it hands back or does to
 * Android, with Robolectric standing in for the device. Each test starts from the same setup: a
 * resumed player activity, PluginsInit with it, then a callback that records every event into a
 * list. Tests then read the results from Robolectric shadows: started activities and services,
 * broadcasts, toasts, permission requests, killed processes. Calls that end by killing the process
 * run on another thread, so those tests poll until the kill is recorded before checking the rest.
 */
package com.tellanor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {

    /**
     * The activity passed to PluginsInit; tests read its shadow for the activities it started and
     * the permissions it requested.
     */
    private UnityPlayerActivity activity;
    private UnityPlugin plugin;
    /**
     * Callback events in arrival order, each prefixed with its kind, so one list comparison checks
     * both what arrived and how often; JUnit makes a new instance per test, so it starts empty
     * each time.
     */
    private final List<String> received = new ArrayList<>();

    /** Started as Unity starts the plug-in: its player activity, PluginsInit, then its callback. */
    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the plug-in gets an
        // activity in the state Unity would hand over.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        plugin = new UnityPlugin();
        plugin.PluginsInit(activity);
        plugin.RegistUnityPluginCallback(new UnityPluginCallback() {
            public void OnDeviceId(String deviceId) { received.add("device " + deviceId); }
            public void OnFingerPrint(String fingerPrint) { received.add("fingerprint " + fingerPrint); }
            public void OnWYToken(String token) { received.add("token " + token); }
            public void OnUDiskChange(boolean bMount, String strPath) { received.add("udisk " + strPath); }
        });
    }

    /** Methods that run on their own thread end by killing the process. */
    private void waitUntilKilled() throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, so it gives up after about five seconds and lets
        // the assertion below fail instead of hanging.
        for (int i = 0; i < 500 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(10);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startHoldsActivityContextAssetsAndCallback() {
        // A second instance that never gets PluginsInit or a callback; the assertions below only
        // pass if the activity, context, assets and callback from the first instance's setup are
        // shared by all instances.
        UnityPlugin later = new UnityPlugin();
        plugin.OpenSelfPermissionPage();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        plugin.SetIsOpenBicon("0");
        // SetIsOpenBicon sends its broadcast through the application, so the count is read from
        // the application's shadow, not the activity's.
        assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().size());
        assertTrue(later.IsAssetExists("a.txt"));
        later.GetFingerPrint();
        assertEquals(List.of("fingerprint " + Build.FINGERPRINT), received);
    }

    @Test
    public void fingerprintIsPushedToCallback() {
        ShadowBuild.setFingerprint("brand/product/device:15/ID/1:user/release-keys");
        plugin.GetFingerPrint();
        assertEquals(List.of("fingerprint brand/product/device:15/ID/1:user/release-keys"), received);
    }

    @Test
    public void pseudoIdIsBuiltFromBuildLengthsAndSerial() {
        ShadowBuild.setBoard("123456789012");
        // Builds the expected short id by hand: "35" followed by each Build field's length mod 10.
        // The board is set to 12 characters, so its digit is 12 % 10 = 2, written as the literal
        // 2.
        String shortId = "35" + 2 + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        // The expected id is a UUID whose high half is the short id's hash and whose low half is
        // the serial's hash.
        assertEquals(new UUID(shortId.hashCode(), Build.SERIAL.hashCode()).toString(), plugin.GetUniquePsuedoID());
    }

    @Test
    public void userInfoHoldsBuildFieldsAndBaseband() throws Exception {
        ShadowBuild.setModel("Model-X");
        JSONObject info = new JSONObject(plugin.GetUserInfo());
        assertEquals("Model-X", info.getString("MODEL"));
        assertEquals(Build.SERIAL, info.getString("SERIAL"));
        // With nothing set, the JSON holds "unknown" for isEmulator and "no message" for the
        // baseband, the answer when the baseband property is unset.
        assertEquals("unknown", info.getString("isEmulator"));
        assertEquals("no message", info.getString("BASEBAND"));

        // Once gsm.version.baseband is set, getBaseband_Ver returns its value unchanged.
        ShadowSystemProperties.override("gsm.version.baseband", "M8996-1.0");
        assertEquals("M8996-1.0", plugin.getBaseband_Ver());
    }

    @Test
    public void assetCheck() {
        assertTrue(plugin.IsAssetExists("a.txt"));
        assertFalse(plugin.IsAssetExists("absent.txt"));
    }

    /** An activity whose assets are the system's only, so the app's assets are gone. */
    public static class NoAssetsActivity extends UnityPlayerActivity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void assetCheckKeepsFirstAnswerForName() {
        assertTrue(plugin.IsAssetExists("bom.txt"));
        // Re-initialising with an activity that sees only system assets makes reads of bom.txt
        // fail, yet the existence check still answers true, so IsAssetExists keeps the first
        // answer it got for each name.
        plugin.PluginsInit(Robolectric.buildActivity(NoAssetsActivity.class).setup().get());
        assertNull(plugin.GetAssetBytes("bom.txt"));
        assertTrue(plugin.IsAssetExists("bom.txt"));
    }

    @Test
    public void assetRead() {
        assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), plugin.GetAssetBytes("a.txt"));
        assertEquals("hi", plugin.GetAssetString("a.txt"));
    }

    @Test
    public void assetStringDropsBomAndMissingAssetsAreEmptyOrNull() {
        // bom.txt begins with a byte order mark; GetAssetString drops it, so the text equals plain
        // "hi".
        assertEquals("hi", plugin.GetAssetString("bom.txt"));
        // A missing asset gives an empty string from GetAssetString but null from GetAssetBytes.
        assertEquals("", plugin.GetAssetString("missing.txt"));
        assertNull(plugin.GetAssetBytes("missing.txt"));
    }

    @Test
    public void rootShellRunsCommand() throws Exception {
        File out = File.createTempFile("shell", ".txt");
        out.deleteOnExit();
        // The command's output lands in the temp file, which shows the shell really ran it; true
        // means it exited with status 0, and "false" exits non-zero, so the second call returns
        // false.
        assertTrue(plugin.ExecShellCmd("echo ran > " + out.getAbsolutePath()));
        assertEquals("ran\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertFalse(plugin.ExecShellCmd("false"));
    }

    @Test
    public void installApkViewsContentUriFromFileProvider() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1});
        // The APK sits in the app's files directory so the file provider can map it to a content
        // URI; the authority is the given package name plus ".fileprovider".
        assertTrue(plugin.InstallApk(apk.getAbsolutePath(), "com.tellanor.main"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.tellanor.main.fileprovider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void restartRelaunchesFinishesAndKills() throws Exception {
        // RestartApplication ends by killing the process on another thread, so the test waits for
        // the kill before checking the finish and the relaunch.
        plugin.RestartApplication();
        waitUntilKilled();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void clearAllDataStartsServiceThatWipesRelaunchesAndStops() throws Exception {
        // Under Robolectric this path is on the host's disk; the test creates the app's cache and
        // files folders there so the wipe has something to delete.
        File app = new File("/data/data/com.tellanor.main");
        File cached = new File(app, "cache/sub/c.txt");
        File saved = new File(app, "files/f.txt");
        cached.getParentFile().mkdirs();
        saved.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        Files.write(saved.toPath(), new byte[]{1});

        plugin.ClearAllData();
        waitUntilKilled();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ClearAllDataService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.tellanor.main", started.getStringExtra("PackageName"));

        ClearAllDataService service = Robolectric.buildService(ClearAllDataService.class, started).create().get();
        // create() does not deliver the intent, so onStartCommand is called by hand with the
        // intent ClearAllData started.
        service.onStartCommand(started, 0, 1);
        ShadowService shadowService = shadowOf(service);
        // Nothing is deleted yet and the service is still running: the wipe is posted to the main
        // looper, and idle() runs it.
        assertTrue(saved.exists());
        assertFalse(shadowService.isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(app, "cache").exists());
        assertFalse(new File(app, "files").exists());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowService.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowService.isStoppedBySelf());
        // Deletes the folders the test created, walking up from the app folder; it stops at the
        // first folder that cannot be deleted, such as one that still holds other entries.
        for (File made = app; made.delete(); made = made.getParentFile()) { }
    }

    @Test
    public void deleteFilesByDirectoryRemovesNestedFolderAndRefusesMissingPath() throws Exception {
        File root = Files.createTempDirectory("wipe").toFile();
        File nested = new File(root, "a/b/c.txt");
        nested.getParentFile().mkdirs();
        Files.write(nested.toPath(), new byte[]{1});
        // The service is built without create(); DeleteFilesByDirectory needs nothing from its
        // lifecycle.
        ClearAllDataService service = Robolectric.buildService(ClearAllDataService.class).get();
        assertTrue(service.DeleteFilesByDirectory(root.getAbsolutePath()));
        assertFalse(root.exists());
        // A second call on the now missing folder returns false.
        assertFalse(service.DeleteFilesByDirectory(root.getAbsolutePath()));
    }

    @Test
    public void launchAnotherAppStartsItsLauncherComponent() {
        // The activity is launched the way a home screen would: ACTION_MAIN with the launcher
        // category, aimed at the given package and class.
        plugin.RK3288CallThridApp("com.other.app", "com.other.app.Main");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("com.other.app.Main", intent.getComponent().getClassName());
        assertEquals("com.other.app", intent.getComponent().getPackageName());
    }

    @Test
    public void daemonBroadcastsCarryTheirExtras() {
        plugin.AddPorcessDaemon("com.other.app", "com.other.app.Main");
        plugin.SetIsOpenBicon("1");
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Broadcasts are read in sending order, so index 0 is from AddPorcessDaemon and index 1
        // from SetIsOpenBicon.
        assertEquals("ACTION_ZTL_APPINFO", sent.get(0).getAction());
        assertEquals("com.other.app", sent.get(0).getStringExtra("packagename"));
        assertEquals("com.other.app.Main", sent.get(0).getStringExtra("classname"));
        assertEquals("ACTION_ZTL_ISOPEN", sent.get(1).getAction());
        assertEquals("1", sent.get(1).getStringExtra("isopen"));
    }

    @Test
    public void forceStopKillsBackgroundProcesses() {
        plugin.ForceStopPackage("com.other.app");
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records the package passed to killBackgroundProcesses, which shows
        // ForceStopPackage went through ActivityManager.
        assertEquals("com.other.app", shadowOf(manager).getBackgroundPackage());
    }

    @Test
    public void quitKillsOwnProcess() {
        // Unlike the restart and wipe calls, AppQuit kills on the calling thread, so the kill is
        // already recorded with no waiting.
        plugin.AppQuit();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sdDirectoryIsExternalStorage() {
        assertEquals(Environment.getExternalStorageDirectory().getPath(), plugin.GetSdDirectory());
    }

    @Test
    public void permissionsAreCheckedRequestedAndOpened() {
        String[] permissions = {Manifest.permission.CAMERA};
        // Robolectric grants nothing by default, so the check fails and the request goes out with
        // request code 1.
        assertFalse(plugin.CheckSelfPermission(Manifest.permission.CAMERA));
        assertTrue(plugin.RequestPermissions(permissions));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);

        plugin.OpenSelfPermissionPage();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings page is opened for this app, given as a package: URI.
        assertEquals("package:com.tellanor.main", intent.getDataString());
    }

    @Test
    public void grantedPermissionsAreNotRequested() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(plugin.CheckSelfPermission(Manifest.permission.CAMERA));
        // When every permission is already granted, RequestPermissions still returns true but
        // sends no request.
        assertTrue(plugin.RequestPermissions(new String[]{Manifest.permission.CAMERA}));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void toastIsShownUnlessShowIsZero() {
        // A show argument of 0 suppresses the toast; 1 shows it.
        plugin.ToastMsg("hidden", 0, 0);
        assertEquals(0, ShadowToast.shownToastCount());
        plugin.ToastMsg("hello", 0, 1);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleVersionIsPlayServicesVersionCodeOrMinusOne() {
        // Returns -1 while the package com.google.android.gms is not installed, otherwise that
        // package's versionCode.
        assertEquals(-1, plugin.GetGoogleVersion());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 242632000;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertEquals(242632000, plugin.GetGoogleVersion());
    }

    @Test
    public void antiCheatTokenIsPushedAfterInit() {
        plugin.InitWYSDK("product_business");
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("token "));
    }

    @Test
    public void antiCheatTokenIsDroppedUnlessCode200() {
        // The argument has an empty part before the underscore; the test expects no token callback
        // at all, because the token result in that case carries a code other than 200.
        plugin.InitWYSDK("_business");
        assertTrue(received.isEmpty());
    }
}
