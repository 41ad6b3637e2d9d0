// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig
// (firebase-config is not served by any registry here): the calls AppConfig makes. It holds the
// defaults the app gives as an XML resource (<defaultsMap><entry><key/><value/></entry>...); there
// is no config server, so a fetch completes with nothing new and the values stay the defaults.
// Tasks complete at once and, as with the SDK, run their listeners on the main thread.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;

    private final Context aContext;
    private final Map<String, String> aDefaults = new HashMap<>();

    private FirebaseRemoteConfig(Context pContext) {
        aContext = pContext;
    }

    /** Like the SDK, this needs the default FirebaseApp and throws IllegalStateException without it. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings pSettings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int pResourceId) {
        try {
            Map<String, String> xDefaults = readDefaults(pResourceId);
            synchronized (aDefaults) {
                aDefaults.clear();
                aDefaults.putAll(xDefaults);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Completes with false: no fetched values were activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public Task<Void> fetch(long pMinimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    /** Completes with false: there are no fetched values to activate. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** The value for the key, or "" when there is none. */
    public String getString(String pKey) {
        synchronized (aDefaults) {
            String xValue = aDefaults.get(pKey);
            return xValue != null ? xValue : "";
        }
    }

    /** Reads "true", "1", "yes", "y" and "on" as true (ignoring case), anything else as false. */
    public boolean getBoolean(String pKey) {
        String xValue = getString(pKey).trim().toLowerCase(java.util.Locale.ROOT);
        return xValue.equals("true") || xValue.equals("1") || xValue.equals("yes") || xValue.equals("y") || xValue.equals("on");
    }

    /** The value as a number, or 0 when it is none. */
    public long getLong(String pKey) {
        try {
            return Long.parseLong(getString(pKey).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private Map<String, String> readDefaults(int pResourceId) throws Exception {
        Map<String, String> xResult = new HashMap<>();
        XmlResourceParser xParser = aContext.getResources().getXml(pResourceId);
        try {
            String xTag = null;
            String xKey = null;
            String xValue = null;
            for (int xEvent = xParser.getEventType(); xEvent != XmlPullParser.END_DOCUMENT; xEvent = xParser.next()) {
                if (xEvent == XmlPullParser.START_TAG) {
                    xTag = xParser.getName();
                    if ("entry".equals(xTag)) {
                        xKey = null;
                        xValue = null;
                    }
                } else if (xEvent == XmlPullParser.TEXT) {
                    if ("key".equals(xTag)) {
                        xKey = xParser.getText();
                    } else if ("value".equals(xTag)) {
                        xValue = xParser.getText();
                    }
                } else if (xEvent == XmlPullParser.END_TAG) {
                    if ("entry".equals(xParser.getName()) && xKey != null) {
                        xResult.put(xKey.trim(), xValue != null ? xValue : "");
                    }
                    xTag = null;
                }
            }
        } finally {
            xParser.close();
        }
        return xResult;
    }
}
