// Stand-in for the Smart AdServer Android SDK
// (com.smartadserver.android.library.ui.SASRotatingImageLoader; not served by any registry here):
// the loading indicator of a banner: an empty view here.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {
    public SASRotatingImageLoader(Context context) {
        super(context);
    }
}
