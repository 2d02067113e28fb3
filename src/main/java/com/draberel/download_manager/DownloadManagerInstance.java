/*
 * Holds the process-wide DownloadManager obtained by binding to the download service. initInstance
 * binds without the auto-create flag, so the connection forms only once the service is running.
 * getInstance returns null until then, and the delegate is told when the manager becomes
 * available.
 */
package com.draberel.download_manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class DownloadManagerInstance {
    public interface DownloadManagerInstanceDelegate {
        void downloadManagerInstanceOnServiceConnected();
    }

    private static DownloadManager instance = null;
    private static DownloadManagerInstanceDelegate delegate;
    private static ServiceConnection sConn = null;
    private static Context context = null;

    synchronized public static DownloadManager getInstance() {
        return instance;
    }

    public static void initInstance(Context context, DownloadManagerInstanceDelegate dlg, Class<?> downloadServiceClass) {
        DownloadManagerInstance.context = context;
        delegate = dlg;

        final Intent intent = new Intent(context, downloadServiceClass);
        sConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast works only because the service runs in the same process and returns its
                // own Binder subclass.
                instance = ((DownloadService.DownloadServiceBinder)binder).getDownloadManagerInstance();
                if (delegate != null) delegate.downloadManagerInstanceOnServiceConnected();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(intent, sConn, 0);
    }

    public static void freeInstance() {
        if (sConn != null) {
            // instance is left as it was, so getInstance can still return the manager after
            // unbinding.
            context.unbindService(sConn);
            sConn = null;
        }
    }
}
