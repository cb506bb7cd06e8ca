package com.telmelia.mepl.pressshopproduction.Apis;

import android.os.Looper;

import com.telmelia.mepl.pressshopproduction.CustomTextUtil.GlVars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the plant's web service at http://GlVars.Api_Link. Each call POSTs the form fields
 * MethodName and one field per parameter, and returns the service's JSON answer: Status
 * ("Success"/"Failure"), ErrorMessage and Data (an array of rows). When the service cannot be
 * reached the answer is a Failure with the reason as ErrorMessage and an empty Data. A call made
 * on the UI thread runs on a worker thread while the UI thread waits for it.
 */
public class WSPSAPI {

    private static WSPSAPI mInstance;

    public static synchronized WSPSAPI Instance() {
        if (mInstance == null) {
            mInstance = new WSPSAPI();
        }
        return mInstance;
    }

    public JSONObject GetData(String pStrMethod, String[] pArrParamNames, Object[] pArrParamValues) {
        return call(pStrMethod, pArrParamNames, pArrParamValues);
    }

    public JSONObject GetData(String pStrMethod, String pStrParamName, Object pObjParamValue) {
        return call(pStrMethod, new String[]{pStrParamName}, new Object[]{pObjParamValue});
    }

    public JSONObject InsertData(String pStrMethod, String[] pArrParamNames, Object[] pArrParamValues) {
        return call(pStrMethod, pArrParamNames, pArrParamValues);
    }

    private JSONObject call(final String method, final String[] names, final Object[] values) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return post(method, names, values);
        }
        final JSONObject[] result = new JSONObject[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = post(method, names, values);
            }
        });
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure("Interrupted");
        }
        return result[0];
    }

    private JSONObject post(String method, String[] names, Object[] values) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder("MethodName=").append(encode(method));
            for (int i = 0; i < names.length; i++) {
                Object value = values[i];
                body.append('&').append(encode(names[i])).append('=')
                        .append(encode(value == null ? "" : String.valueOf(value)));
            }
            conn = (HttpURLConnection) new URL("http://" + GlVars.Api_Link).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return failure("HTTP " + code);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            return failure(e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encode(String text) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static JSONObject failure(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("Status", "Failure");
            json.put("ErrorMessage", message);
            json.put("Data", new JSONArray());
        } catch (JSONException ignored) {
            // put with a String key and non-null values does not throw
        }
        return json;
    }
}
