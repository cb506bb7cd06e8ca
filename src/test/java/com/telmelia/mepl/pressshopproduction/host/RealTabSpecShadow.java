package com.telmelia.mepl.pressshopproduction.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host set-up: the real TabSpec, so a tab's content intent starts its activity. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
