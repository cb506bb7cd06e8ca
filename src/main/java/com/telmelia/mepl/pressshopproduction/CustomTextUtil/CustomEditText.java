package com.telmelia.mepl.pressshopproduction.CustomTextUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.telmelia.mepl.pressshopproduction.R;

import java.lang.reflect.Method;

/**
 * An edit field that calls the activity method named by its OnFocusLostMethod attribute,
 * (View, boolean), when it loses focus. mStrOldValue is the screen's own record of the last value;
 * the field never changes it.
 */
public class CustomEditText extends EditText {

    public String mStrOldValue = "";
    private String mStrFocusLostMethod;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);
        mStrFocusLostMethod = a.getString(R.styleable.CustomEditText_OnFocusLostMethod);
        a.recycle();
        if (mStrFocusLostMethod != null) {
            setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        try {
                            Method m = getContext().getClass().getMethod(mStrFocusLostMethod, View.class, boolean.class);
                            m.invoke(getContext(), v, false);
                        } catch (Exception e) {
                            Log.e("CustomEditText", "Cannot call " + mStrFocusLostMethod, e);
                        }
                    }
                }
            });
        }
    }
}
