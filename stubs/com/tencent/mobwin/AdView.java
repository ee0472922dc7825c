// Stand-in for the ad SDK's banner view, which cannot be had here: an empty view that PPLActivity
// can add to each screen. It fetches and shows no ads.
package com.tencent.mobwin;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /** Takes the listener that the ad service would report to; this stand-in reports nothing. */
    public void a(a listener) {
    }
}
