package com.telmelia.mepl.pressshopproduction.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;
import com.telmelia.mepl.pressshopproduction.CustomTextUtil.SystemSession;
import com.telmelia.mepl.pressshopproduction.screens.login.LoginScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, at the login screen and prints what the screen shows.
 * Run by README's start command (it is not a test: `mvn test` leaves it out). With
 * -Dapi.link=127.0.0.1:PORT/api/handler.ashx the app is pointed at a running service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String link = System.getProperty("api.link");
        if (link != null) {
            new SystemSession(RuntimeEnvironment.getApplication()).addData("websrevicelink", link);
        }
        LoginScreenActivity activity = Robolectric.setupActivity(LoginScreenActivity.class);
        System.out.println("== " + activity.getClass().getSimpleName() + " (service: " + GlVars.Api_Link + ") ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof android.widget.Button ? "button" : "text";
            String text = tv.getText().toString();
            if (text.isEmpty() && tv.getHint() != null) {
                text = "(" + tv.getHint() + ")";
            }
            System.out.println(indent + "[" + kind + "] " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
