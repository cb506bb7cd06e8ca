/*
 * Declares an empty class with no fields, methods or superclass.
 */
package com.telmelia.mepl.pressshopproduction.screens.rejectionsummary;

public class RejectionSummaryActivity {
}
