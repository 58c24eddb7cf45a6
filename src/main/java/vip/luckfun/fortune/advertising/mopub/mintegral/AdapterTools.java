/*
 * Asks the MoPub SDK whether personal information may be collected, logs the question and the
 * boolean answer under the class tag, and returns that answer unchanged.
 */
package vip.luckfun.fortune.advertising.mopub.mintegral;

import android.util.Log;

import com.mopub.common.MoPub;

import java.util.ArrayList;

public class AdapterTools {
    private static String TAG = "AdapterTools";
    private static ArrayList<String> keyList = new ArrayList<>();

    public static boolean canCollectPersonalInformation() {
        Log.e(TAG, "GDPR   applicatin");
        boolean canCollect = MoPub.canCollectPersonalInformation();
        Log.e(TAG, "GDPR   applicatin canCollect:" + canCollect);
        return canCollect;
    }
}
