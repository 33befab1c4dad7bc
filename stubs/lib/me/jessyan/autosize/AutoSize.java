/*
 * Stand-in for AndroidAutoSize (not served by any registry here): only the members the app calls.
 * Rescales the density of an activity and of the application so that the configured design width
 * in dp spans the screen's width.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

public final class AutoSize {
    private AutoSize() {}

    public static void autoConvertDensityOfGlobal(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        DisplayMetrics app = activity.getApplication().getResources().getDisplayMetrics();
        int screenPx = config.isBaseOnWidth() ? app.widthPixels : app.heightPixels;
        if (screenPx <= 0 || config.getDesignWidthInDp() <= 0) return;
        float density = (float) screenPx / config.getDesignWidthInDp();
        float scaledDensity = density * (app.scaledDensity / app.density);
        apply(app, density, scaledDensity);
        apply(activity.getResources().getDisplayMetrics(), density, scaledDensity);
        if (config.isLog()) Log.d("AutoSize", "density=" + density + " for " + activity.getClass().getName());
    }

    private static void apply(DisplayMetrics metrics, float density, float scaledDensity) {
        metrics.density = density;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        metrics.scaledDensity = scaledDensity;
    }
}
