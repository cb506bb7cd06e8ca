package com.telmelia.mepl.pressshopproduction.host;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host set-up: a toast of no text shows empty, as on a device with the app's target SDK 28;
 * Robolectric's own toast throws on it.
 */
@Implements(Toast.class)
public class NoTextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
