package com.telmelia.mepl.pressshopproduction.screens.rejectionQc;

/**
 * Declares no members and does not extend Activity.
 */
public class RejectionEntryActivity {
}
