package com.telmelia.mepl.pressshopproduction.CustomTextUtil;

/**
 * Constants shared with the web service (batch status codes, press-shop department, designation
 * and parent store ids) and the service address in use.
 */
public class GlVars {

    public static final String BATCH_STATUS_NEW = "01";
    public static final String BATCH_STATUS_UNDER_PREPARATION = "02";
    public static final String BATCH_STATUS_RUNNING = "03";
    public static final String BATCH_STATUS_COMPLETED = "05";
    public static final String BATCH_STATUS_CANCELLED = "06";
    public static final String BATCH_STATUS_RESCHEDULED = "07";

    public static final int gIntPressShopParent = 10;
    public static final int gIntPressShopDeptId = 4;
    public static final int gIntPressShopDieSetterDesgId = 7;

    public static final int RESULT_OK = 1;

    /** host:port/api/handler.ashx, as Settings stores it; WSPSAPI adds the scheme. */
    public static String Api_Link = "";
}
