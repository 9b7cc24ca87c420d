// Replacement for the NotchFit library (not served here): how the window is fitted.
package com.wcl.notchfit.args;

public enum NotchScreenType {
    FULL_SCREEN
}
