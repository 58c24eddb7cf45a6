package vip.luckfun.fortune.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import vip.luckfun.fortune.FortuneApp;

/**
 * Background service that AppActivity starts with the game; it also answers whether the device
 * has a working network connection.
 */
public class GuardianService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True only with an active, connected network.
     */
    public static boolean isPhoneNetworkEnable() {
        FortuneApp app = FortuneApp.getInstance();
        if (app == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
