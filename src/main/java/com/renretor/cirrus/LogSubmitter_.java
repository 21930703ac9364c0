/*
 * Builds LogSubmitter_ objects through static factories. Each factory passes the context to
 * LogSubmitter and keeps it, plus an optional root fragment, in fields. rebind swaps the stored
 * context and reruns init_, whose body is empty.
 */
package com.renretor.cirrus;

import android.content.Context;

public final class LogSubmitter_
    extends LogSubmitter
{

    private Context context_;
    private Object rootFragment_;

    private LogSubmitter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    private LogSubmitter_(Context context, Object rootFragment) {
        super(context);
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static LogSubmitter_ getInstance_(Context context) {
        return new LogSubmitter_(context);
    }

    public static LogSubmitter_ getInstance_(Context context, Object rootFragment) {
        return new LogSubmitter_(context, rootFragment);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
