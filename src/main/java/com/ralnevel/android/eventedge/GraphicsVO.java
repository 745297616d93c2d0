/*
 * Holds one event's theme values behind getters and setters and starts with fixed defaults for
 * anything not yet loaded. The four gradient colours are packed ARGB ints from Color.parseColor.
 * logo and dashboardBg stay null until set, and the three theme fields start at 0.
 */
package com.ralnevel.android.eventedge;

import android.graphics.Color;

/**
 * The event's theme (graphics_settings): bar gradient and button colours, logo, dashboard
 * background and the light (0) or dark themes of text and dashboard. The defaults apply until an
 * event's settings are loaded.
 */
public class GraphicsVO {

    /**
     * The default bar gradient pairs a lighter top shade with a darker bottom one.
     */
    private int top_gradient_color = Color.parseColor("#3F51B5");
    private int bottom_gradient_color = Color.parseColor("#303F9F");
    /**
     * The two button defaults share one colour: pressed is fully opaque (alpha FF) while the
     * normal state uses alpha DD, 221 of 255 or about 87% opaque.
     */
    private int btn_pressed_gradient_color = Color.parseColor("#FF303F9F");
    private int btn_default_gradient_color = Color.parseColor("#DD303F9F");
    private String logo;
    private String dashboardBg;
    /**
     * 0 means the light theme and another value a dark one, as for the dashboard and text themes.
     */
    private int baseTheme;
    private int dashboardTheme;
    private int textColorTheme;

    public int getTop_gradient_color() {
        return top_gradient_color;
    }

    public void setTop_gradient_color(int top_gradient_color) {
        this.top_gradient_color = top_gradient_color;
    }

    public int getBottom_gradient_color() {
        return bottom_gradient_color;
    }

    public void setBottom_gradient_color(int bottom_gradient_color) {
        this.bottom_gradient_color = bottom_gradient_color;
    }

    public int getBtn_pressed_gradient_color() {
        return btn_pressed_gradient_color;
    }

    public void setBtn_pressed_gradient_color(int btn_pressed_gradient_color) {
        this.btn_pressed_gradient_color = btn_pressed_gradient_color;
    }

    public int getBtn_default_gradient_color() {
        return btn_default_gradient_color;
    }

    public void setBtn_default_gradient_color(int btn_default_gradient_color) {
        this.btn_default_gradient_color = btn_default_gradient_color;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDashboardBg() {
        return dashboardBg;
    }

    public void setDashboardBg(String dashboardBg) {
        this.dashboardBg = dashboardBg;
    }

    public int getBaseTheme() {
        return baseTheme;
    }

    public void setBaseTheme(int baseTheme) {
        this.baseTheme = baseTheme;
    }

    public int getDashboardTheme() {
        return dashboardTheme;
    }

    public void setDashboardTheme(int dashboardTheme) {
        this.dashboardTheme = dashboardTheme;
    }

    public int getTextColorTheme() {
        return textColorTheme;
    }
}
