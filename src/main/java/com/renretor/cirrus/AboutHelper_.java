/*
 * Concrete AboutHelper that wires its dependencies: each constructor stores the context, and
 * optionally a root fragment, then init_ fills all four inherited fields. Every getInstance_ call
 * builds a new instance, and rebind swaps the context and rebuilds the dependencies.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class AboutHelper_ extends AboutHelper {
    private Context context;
    private Object rootFragment;

    private AboutHelper_(Context context) {
        this.context = context;
        init_();
    }

    private AboutHelper_(Context context, Object rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
        init_();
    }

    public static AboutHelper_ getInstance_(Context context) {
        return new AboutHelper_(context);
    }

    public static AboutHelper_ getInstance_(Context context, Object rootFragment) {
        return new AboutHelper_(context, rootFragment);
    }

    private void init_() {
        // The preferences object is constructed directly, while the other three dependencies come
        // from their own getInstance_ factories.
        locationPreferences = new LocationPreferences_(context);
        authStore = AuthStore_.getInstance_(context, rootFragment);
        areaOfInterestDB = AreaOfInterestDB_.getInstance_(context, rootFragment);
        activeTrackingHelper = ActiveTrackingHelper_.getInstance_(context);
    }

    /**
     * The previous rootFragment is kept, so only the context changes for the rebuilt dependencies.
     */
    public void rebind(Context context) {
        this.context = context;
        init_();
    }
}
