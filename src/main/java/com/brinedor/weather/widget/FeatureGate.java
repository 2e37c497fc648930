/*
 * isEnabled returns a constant true, so every check on it passes.
 */
package com.brinedor.weather.widget;

/**
 * The app's switch for the periodic refresh and the companion binding; nothing turns it off.
 */
public final class FeatureGate {

    public static boolean isEnabled() {
        return true;
    }
}
