package com.telmelia.mepl.pressshopproduction.screens.dashboard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telmelia.mepl.pressshopproduction.Commons.Commons;
import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.profile.ProfileActivity;

import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of the app's screens: the header (title, back arrow, a way to the user's profile), the
 * date/time pickers that write into a view, the check of mandatory inputs, and the progress and
 * alert dialogs. It sets no content itself.
 */
public class DashBoardActivity extends Activity {

    private ProgressDialog mProgressDialog;

    /** Fills the header included in the screen's layout. */
    public void setHeader(String pStrTitle, boolean pBlShowBack, boolean pBlShowProfile) {
        ((TextView) findViewById(R.id.txt_HeaderTitle)).setText(pStrTitle);
        View back = findViewById(R.id.img_HeaderBack);
        back.setVisibility(pBlShowBack ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View profile = findViewById(R.id.img_HeaderProfile);
        profile.setVisibility(pBlShowProfile ? View.VISIBLE : View.GONE);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DashBoardActivity.this, ProfileActivity.class));
            }
        });
    }

    public void DateTimePickerShow(int pIntMode, String pStrPattern, int pIntLayout, int pIntViewId) {
        DateTimePickerShow(pIntMode, pStrPattern, pIntLayout, pIntViewId, null);
    }

    /**
     * Mode 1 picks a date, mode 3 a date and then a time. The pickers start from pStrCurrent when
     * it reads with the pattern, else from now; the result is written in the pattern into the
     * view pIntViewId of this screen.
     */
    public void DateTimePickerShow(final int pIntMode, final String pStrPattern, int pIntLayout, final int pIntViewId, String pStrCurrent) {
        final SimpleDateFormat format = new SimpleDateFormat(pStrPattern, Locale.US);
        final Calendar cal = Calendar.getInstance();
        try {
            Date current = format.parse(pStrCurrent);
            if (current != null) {
                cal.setTime(current);
            }
        } catch (Exception e) {
            // no usable current value: start from now
        }
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                cal.set(year, month, dayOfMonth);
                if (pIntMode == 3) {
                    new TimePickerDialog(DashBoardActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            cal.set(Calendar.MINUTE, minute);
                            ((TextView) findViewById(pIntViewId)).setText(format.format(cal.getTime()));
                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
                } else {
                    ((TextView) findViewById(pIntViewId)).setText(format.format(cal.getTime()));
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    /**
     * Every input marked Mandatory in the layout that is shown inside the container (the whole
     * screen for 0) must hold text. The first empty one gets an error and the focus, and the
     * result is false.
     */
    public boolean CheckMandatory(int pIntLayout, int pIntContainerId) {
        View root = findViewById(pIntContainerId == 0 ? android.R.id.content : pIntContainerId);
        for (int id : mandatoryIds(pIntLayout)) {
            View view = root.findViewById(id);
            if (view instanceof TextView && isShownIn(view, root)
                    && ((TextView) view).getText().toString().trim().isEmpty()) {
                ((TextView) view).setError("This field is required");
                view.requestFocus();
                return false;
            }
        }
        return true;
    }

    private List<Integer> mandatoryIds(int pIntLayout) {
        List<Integer> ids = new ArrayList<>();
        try (XmlResourceParser parser = getResources().getLayout(pIntLayout)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeNameResource(i) == R.attr.Mandatory && parser.getAttributeBooleanValue(i, false)) {
                        ids.add(parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    private static boolean isShownIn(View view, View root) {
        for (View v = view; v != null && v != root; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return root.getVisibility() == View.VISIBLE;
    }

    public void showProgressDialog(Context context, String pStrMessage, int pIntStyle, boolean pBlCancelable) {
        closeProgressDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(pIntStyle);
        mProgressDialog.setMessage(pStrMessage);
        mProgressDialog.setCancelable(pBlCancelable);
        mProgressDialog.show();
    }

    public void closeProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProgressDialog = null;
    }

    /** Commons' alert: an OK button that only closes it; the icon tells success from failure. */
    public void showAlertDialog(Context context, String pStrTitle, String pStrMessage, Boolean pBlStatus) {
        try {
            new Commons(context).showAlertDialog(context, pStrTitle, pStrMessage, pBlStatus);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
