/*
 * Builds a new AreaOfInterestDB on every getInstance_ call and injects the given context as its
 * root context; nothing is cached here.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class AreaOfInterestDB_
    extends AreaOfInterestDB
{

    private Context context_;
    private Object rootFragment_;

    private AreaOfInterestDB_(Context context) {
        context_ = context;
        init_();
    }

    private AreaOfInterestDB_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static AreaOfInterestDB_ getInstance_(Context context) {
        return new AreaOfInterestDB_(context);
    }

    public static AreaOfInterestDB_ getInstance_(Context context, Object rootFragment) {
        return new AreaOfInterestDB_(context, rootFragment);
    }

    private void init_() {
        context = context_;
    }

    /**
     * Swaps the context; the next DAO lookup rebuilds the shared helper if the application context
     * changed.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
