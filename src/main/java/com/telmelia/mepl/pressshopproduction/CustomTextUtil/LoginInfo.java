package com.telmelia.mepl.pressshopproduction.CustomTextUtil;

/**
 * The logged-in user, set by the login screen.
 */
public class LoginInfo {
    public static String gStrUserCode = "";
    public static String gStrSiteCode = "";
    public static String gStrDeviceID = "";
    public static String gStrLaunchActivity = "";
}
