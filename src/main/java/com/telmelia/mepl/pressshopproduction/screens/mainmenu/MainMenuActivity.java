/*
 * Builds a screen with two tabs: "New Entry" runs SubMenuActivity inside its tab and "Edit Menu"
 * runs EditMenuActivity. Each tab's label is a view inflated from custom_tab with its title text
 * set by createTabView.
 */
package com.telmelia.mepl.pressshopproduction.screens.mainmenu;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.editmenu.EditMenuActivity;
import com.telmelia.mepl.pressshopproduction.screens.submenu.SubMenuActivity;

public class MainMenuActivity extends
        TabActivity
{

    TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sub_screen_);
        TabHost tabHost = getTabHost();
        Intent tab1 = new Intent().setClass(this, SubMenuActivity.class);
        View tabviewtab1 = createTabView(this, "New Entry");
        // The tag "tab1" names the tab inside the TabHost, and setContent with an Intent makes the
        // TabHost start SubMenuActivity as the tab's content when the tab is shown.
        TabHost.TabSpec tspec1 = tabHost.newTabSpec("tab1").setIndicator(tabviewtab1).setContent(tab1);
        tabHost.addTab(tspec1);

        View tabviewtab2 = createTabView(this, "Edit Menu");
        Intent tab2 = new Intent().setClass(this, EditMenuActivity.class);
        TabHost.TabSpec tspec2 = tabHost.newTabSpec("tab2").setIndicator(tabviewtab2).setContent(tab2);
        tabHost.addTab(tspec2);
    }

    private static View createTabView(final Context context, final String text)
    {
        // Inflated with a null root and no attach, so the TabHost can take the view as a tab
        // indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null, false);
        TextView tv = view.findViewById(R.id.tabTitleText);
        tv.setText(text);
        return view;
    }
}
