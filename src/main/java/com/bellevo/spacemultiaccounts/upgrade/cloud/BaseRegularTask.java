/*
 * Base for named regular tasks: it holds the context, a fixed name and the BaseTimingTrigger that
 * BaseTimingTrigger.registerTask links back through setTimingTrigger.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

public abstract class BaseRegularTask implements IRegularTask {
    protected static final String TAG = "RegularTask";

    protected Context mContext;
    private String mName;
    /**
     * Stays null until a trigger registers this task; a later registration replaces it.
     */
    private BaseTimingTrigger mTimingTrigger;

    public BaseRegularTask(Context context, String name) {
        mContext = context;
        mName = name;
    }

    @Override
    public final String getName() {
        return mName;
    }

    @Override
    public void setTimingTrigger(BaseTimingTrigger timingTrigger) {
        mTimingTrigger = timingTrigger;
    }

    @Override
    public BaseTimingTrigger getTimingTrigger() {
        return mTimingTrigger;
    }
}
