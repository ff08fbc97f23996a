/*
 * Deletes a named package's cache and files directories on internal storage, and on the sdcard
 * when external storage is mounted, then relaunches that package and stops itself. The package
 * name comes in the "PackageName" extra. onStartCommand queues the work on the handler, so
 * deletion and relaunch run after onStartCommand has returned. DeleteFilesByDirectory works
 * depth-first, removing children before their parent.
 */
package com.tellanor.main;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

public class ClearAllDataService extends Service {

    /**
     * Created when the service object is constructed, so it uses that thread's looper and posted
     * work runs on that thread.
     */
    private Handler handler = new Handler();

    private String PackageName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PackageName = intent.getStringExtra("PackageName");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Deletion finishes before the launch intent is built, so the restarted app starts
                // with the emptied directories.
                ClearAllData(PackageName);

                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                stopSelf();
            }
        });
        // At this point the clearing work has only been queued, not run.
        return super.onStartCommand(intent, flags, startId);
    }



    public void ClearAllData(String packageName) {
        DeleteFilesByDirectory("/data/data/" + packageName + "/cache");
        DeleteFilesByDirectory("/data/data/" + packageName + "/files");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            DeleteFilesByDirectory("/sdcard/Android/data/" + packageName + "/cache");
            DeleteFilesByDirectory("/sdcard/Android/data/" + packageName + "/files");
        }
    }


    /**
     * A plain file is deleted directly. A directory has its entries handled in listFiles order and
     * is then deleted itself. A missing path, or the first entry that fails, returns false and
     * leaves later entries in place. For example, cache holding a.txt and sub/b.txt loses a.txt,
     * then b.txt and sub through recursion, and finally cache.
     */
    public boolean DeleteFilesByDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        if (file.isFile()) {
            return file.delete();
        }

        for (File f : file.listFiles()) {

            if (f.isFile()) {
                if (!f.delete()) {
                    System.out.println(f.getAbsolutePath() + " delete error!");
                    return false;
                }
            } else {
                if (!DeleteFilesByDirectory(f.getAbsolutePath())) return false;
            }
        }
        return file.delete();
    }
}
