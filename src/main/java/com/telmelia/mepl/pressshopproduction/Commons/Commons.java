package com.telmelia.mepl.pressshopproduction.Commons;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telmelia.mepl.pressshopproduction.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers the screens share: the device's date and time as text, text to date, the network
 * check, a plain alert and a column of service rows as a list.
 */
public class Commons {

    private final Context mContext;

    public Commons(Context context) {
        mContext = context;
    }

    /** Now as dd/MM/yyyy HH:mm:ss. */
    public String GetDeviceDateTimeString() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
    }

    /** Today as dd/MM/yyyy. */
    public String GetDeviceDateString() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    /** The text read with the pattern (trailing text is ignored), or null when it does not parse. */
    public Date ConvertStringToDate(String pStrDate, String pStrPattern) {
        try {
            return new SimpleDateFormat(pStrPattern, Locale.US).parse(pStrDate);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public boolean checkInternet() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** An alert with an OK button that only closes it; the icon tells success from failure. */
    public void showAlertDialog(Context context, String title, String message, Boolean status) throws InterruptedException {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(status ? R.drawable.success : R.drawable.fail);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /** The column's value of each row, in row order; empty for no rows. */
    public ArrayList<String> GetArrayList(JSONArray pJsnRows, String pStrColumn) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        if (pJsnRows != null) {
            for (int i = 0; i < pJsnRows.length(); i++) {
                list.add(pJsnRows.getJSONObject(i).getString(pStrColumn));
            }
        }
        return list;
    }
}
