package com.telmelia.mepl.pressshopproduction.screens.rejectionQc;

import android.os.Bundle;
import android.view.Window;

import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;

/**
 * Records rejections with their reason for a production hour of a batch.
 */
public class RejectionEntryActivity extends DashBoardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rejection_entry);
        setHeader("Rejection Entry", true, true);
    }
}
