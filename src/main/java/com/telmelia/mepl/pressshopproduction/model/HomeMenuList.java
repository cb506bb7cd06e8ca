package com.telmelia.mepl.pressshopproduction.model;

/**
 * One task of a menu: its title, a line that explains it and its icon.
 */
public class HomeMenuList {

    private final String title;
    private final String subtitle;
    private final int iconResId;

    public HomeMenuList(String title, String subtitle, int iconResId) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconResId() {
        return iconResId;
    }
}
