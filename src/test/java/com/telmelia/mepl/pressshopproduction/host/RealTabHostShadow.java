package com.telmelia.mepl.pressshopproduction.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host set-up: replaces Robolectric's TabHost shadow so the real TabHost hosts the tab activities. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
