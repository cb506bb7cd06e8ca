package com.telmelia.mepl.pressshopproduction.screens.losses;

import android.os.Bundle;
import android.view.Window;

import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.screens.dashboard.DashBoardActivity;

/**
 * Records a loss of production time for a batch.
 */
public class LossesEntryActivity extends DashBoardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_losses_entry);
        setHeader("Losses Entry", true, true);
    }
}
