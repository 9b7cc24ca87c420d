// Replacement for the NotchFit library (not served here): the notch that NotchFit.fit reports.
package com.wcl.notchfit.args;

public class NotchProperty {
    private boolean notchEnable;
    private int notchWidth;
    private int notchHeight;

    public void setNotch(boolean enable, int width, int height) {
        notchEnable = enable;
        notchWidth = width;
        notchHeight = height;
    }

    public boolean isNotchEnable() {
        return notchEnable;
    }

    public int getNotchWidth() {
        return notchWidth;
    }

    public int getNotchHeight() {
        return notchHeight;
    }
}
