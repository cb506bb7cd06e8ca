/*
 * A Button subclass that adds nothing; its (Context, AttributeSet) constructor lets layouts create
 * it.
 */
package com.telmelia.mepl.pressshopproduction.CustomTextUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button.
 */
public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
