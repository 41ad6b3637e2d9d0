// Stand-in for Google Play services (com.google.android.gms.tagmanager.TagManager; not served by
// any registry here): the Google Tag Manager entry. It loads the bundled default container from the
// raw resource given (the container is never fetched fresh) and keeps pushed events in its data
// layer.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.PendingResult;

import java.io.IOException;
import java.io.InputStream;

public class TagManager {
    private static TagManager sInstance;

    private final Context aContext;
    private final DataLayer aDataLayer = new DataLayer();

    private TagManager(Context context) {
        aContext = context.getApplicationContext();
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context);
        }
        return sInstance;
    }

    public DataLayer getDataLayer() {
        return aDataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        boolean loaded;
        try (InputStream in = aContext.getResources().openRawResource(defaultContainerResourceId)) {
            loaded = in.read() != -1;
        } catch (IOException | Resources.NotFoundException e) {
            loaded = false;
        }
        return new PendingResult<>(new ContainerHolder(loaded ? new Container(containerId) : null));
    }
}
