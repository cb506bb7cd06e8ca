/*
 * A TextView subclass that adds nothing; its (Context, AttributeSet) constructor lets layouts
 * create it.
 */
package com.telmelia.mepl.pressshopproduction.CustomTextUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's label.
 */
public class CustomText extends TextView {

    public CustomText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
