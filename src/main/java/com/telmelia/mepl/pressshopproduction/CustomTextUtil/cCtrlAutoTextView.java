package com.telmelia.mepl.pressshopproduction.CustomTextUtil;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telmelia.mepl.pressshopproduction.Apis.WSPSAPI;
import com.telmelia.mepl.pressshopproduction.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A pick list that fills itself from the service method named by its DataSourceMethod attribute
 * (with the parameters in mJSNDataSourceParams) and lists the DisplayColumn of the rows. On a
 * pick it records the item's index in the full list, notes whether the pick changed, and calls
 * the activity method named by its OnItemClickMethod attribute with (this view, that index, its
 * id). The only item of a list of one is shown and picked at once. Touching it opens the whole
 * list.
 */
public class cCtrlAutoTextView extends AutoCompleteTextView {

    public JSONObject mJSNDataSourceParams;
    public int mIntSelectedItemIndex = -1;
    public boolean mBlIsItemChanged = false;

    private final String mStrDataSourceMethod;
    private final String mStrDisplayColumn;
    private final String mStrOnItemClickMethod;
    private final List<String> mLstItems = new ArrayList<>();

    public cCtrlAutoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.cCtrlAutoTextView);
        mStrDataSourceMethod = a.getString(R.styleable.cCtrlAutoTextView_DataSourceMethod);
        mStrDisplayColumn = a.getString(R.styleable.cCtrlAutoTextView_DisplayColumn);
        mStrOnItemClickMethod = a.getString(R.styleable.cCtrlAutoTextView_OnItemClickMethod);
        a.recycle();
        setThreshold(1);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = getAdapter().getItem(position);
                int index = mLstItems.indexOf(String.valueOf(item));
                mBlIsItemChanged = index != mIntSelectedItemIndex;
                mIntSelectedItemIndex = index;
                callOnItemClick(index);
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && getAdapter() != null) {
                    ((Filterable) getAdapter()).getFilter().filter(null);
                    showDropDown();
                }
                return false;
            }
        });
    }

    /** Lists the given items. */
    public void setAdapter(Context ctx, int layout, List<String> items) {
        setAdapter(new ArrayAdapter<String>(ctx, layout, new ArrayList<String>(items)));
    }

    /**
     * Fetches the rows from the service and lists their display column (set on the UI thread when
     * called from another thread). Returns the rows; empty when the fetch failed.
     */
    public JSONArray setAdapter(final Context ctx, final int layout) {
        JSONArray rows = new JSONArray();
        final ArrayList<String> items = new ArrayList<>();
        try {
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            if (mJSNDataSourceParams != null) {
                Iterator<String> keys = mJSNDataSourceParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    names.add(key);
                    values.add(mJSNDataSourceParams.get(key));
                }
            }
            JSONObject response = WSPSAPI.Instance().GetData(mStrDataSourceMethod,
                    names.toArray(new String[0]), values.toArray());
            if (response.optString("Status").equalsIgnoreCase("Success")) {
                rows = response.getJSONArray("Data");
            } else {
                Log.w("cCtrlAutoTextView", mStrDataSourceMethod + ": " + response.optString("ErrorMessage"));
            }
            for (int i = 0; i < rows.length(); i++) {
                items.add(rows.getJSONObject(i).optString(mStrDisplayColumn));
            }
        } catch (Exception e) {
            Log.e("cCtrlAutoTextView", "Cannot load " + mStrDataSourceMethod, e);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setAdapter(ctx, layout, items);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setAdapter(ctx, layout, items);
                }
            });
        }
        return rows;
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        mLstItems.clear();
        mIntSelectedItemIndex = -1;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                mLstItems.add(String.valueOf(adapter.getItem(i)));
            }
            if (mLstItems.size() == 1) {
                // The lone item counts as picked: the same listener runs as for a tap on it.
                setText(mLstItems.get(0), false);
                ListView list = new ListView(getContext());
                list.setAdapter(adapter);
                getOnItemClickListener().onItemClick(list, null, 0, 0);
            }
        }
    }

    private void callOnItemClick(int index) {
        if (mStrOnItemClickMethod == null) {
            return;
        }
        Activity activity = activity();
        try {
            Method m = activity.getClass().getMethod(mStrOnItemClickMethod, View.class, int.class, long.class);
            m.invoke(activity, this, index, (long) getId());
        } catch (InvocationTargetException e) {
            Log.e("cCtrlAutoTextView", mStrOnItemClickMethod + " failed", e.getCause());
        } catch (Exception e) {
            Log.e("cCtrlAutoTextView", "Cannot call " + mStrOnItemClickMethod, e);
        }
    }

    private Activity activity() {
        Context c = getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (Activity) c;
    }
}
