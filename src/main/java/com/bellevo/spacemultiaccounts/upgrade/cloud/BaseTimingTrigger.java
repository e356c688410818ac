/*
 * Base for triggers that run registered tasks. registerTask collects each task's action string and
 * links the task back to this trigger. A per-action flag for whether to execute on trigger is kept
 * in TriggerTaskPreferenceManager, under a key built from a prefix and a postfix that subclasses
 * supply. Subclasses also start and stop their own listening.
 */
package com.bellevo.spacemultiaccounts.upgrade.cloud;

import android.content.Context;

import com.bellevo.spacemultiaccounts.upgrade.pref.TriggerTaskPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTimingTrigger {
    public interface OnTimingTriggerListener {
        public abstract void onTrigger(String trigger, List<String> actionList);
    }

    protected Context mContext;
    protected String mName;
    protected OnTimingTriggerListener mOnTimingTriggerListener;

    protected List<String> mTaskActionList;

    public void setOnTimingTriggerListener(OnTimingTriggerListener listener) {
        mOnTimingTriggerListener = listener;
    }

    public BaseTimingTrigger(Context context, String name) {
        mContext = context;
        mName = name;
    }

    /**
     * The list is created on the first registration, and registering the same task twice adds its
     * action twice.
     */
    public void registerTask(IRegularTask task) {
        if (mTaskActionList == null) {
            mTaskActionList = new ArrayList<>();
        }
        mTaskActionList.add(task.getAction());
        task.setTimingTrigger(this);
    }

    protected String getName() {
        return mName;
    }

    public void setNeedExecuteWhenTrigger(String action, boolean needExecute) {
        // For example, prefix "a_", action "sync" and postfix "_b" give the key "a_sync_b"; the
        // value is committed at once, and isNeedExecuteWhenTrigger reads the same key with a
        // default of false.
        String key = getSaveMarkPrefix() + action + getSaveMarkPostfix();
        TriggerTaskPreferenceManager.getInstance(mContext).putBoolean(key, needExecute);
        TriggerTaskPreferenceManager.getInstance(mContext).commit();

    }

    public boolean isNeedExecuteWhenTrigger(String action) {
        String key = getSaveMarkPrefix() + action + getSaveMarkPostfix();
        return TriggerTaskPreferenceManager.getInstance(mContext).getBoolean(key, false);
    }

    protected abstract String getSaveMarkPrefix();

    protected abstract String getSaveMarkPostfix();

    protected abstract void startListener();

    protected abstract void stopListener();
}
