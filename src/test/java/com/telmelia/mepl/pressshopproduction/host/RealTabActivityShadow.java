package com.telmelia.mepl.pressshopproduction.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Host set-up: the real TabActivity, which finds its TabHost in the layout. */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivityGroup {
}
