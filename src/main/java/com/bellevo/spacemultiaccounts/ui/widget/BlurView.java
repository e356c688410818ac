/*
 * A LinearLayout that, unless defaultLinearLayout is set, has a BlurEngine paint into its canvas
 * before the normal LinearLayout drawing. initBlur must run before the first such draw and before
 * setBlurSource or release, since each of them uses blurEngine.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bellevo.spacemultiaccounts.ui.widget.blur.BlurEngine;
import com.bellevo.spacemultiaccounts.utils.AppUtils;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;

public class BlurView extends LinearLayout {

    private boolean defaultLinearLayout = false;

    private static final boolean DEBUG = LogUtils2.DEBUG;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    BlurEngine blurEngine;

    @Override
    protected void onDraw(Canvas canvas){
        // After setDefaultLinearLayout(true), the engine is skipped and the view draws as a plain
        // LinearLayout.
        if (!defaultLinearLayout){
            blurEngine.draw(canvas);
        }
        super.onDraw(canvas);
    }

    public void initBlur(){
            blurEngine = new BlurEngine(getContext(), this);
            blurEngine.init();
            blurEngine.configure(true,false);
    }

    public void setBlurSource(String pkg){
        // A null or empty package, or one for which AppUtils returns no icon, leaves the engine's
        // source unchanged.
        if (!TextUtils.isEmpty(pkg)) {
            if (AppUtils.getIcon(pkg) != null) {
                blurEngine.setSource(pkg, AppUtils.getIcon(pkg));
            }
        }
    }

    public void release(){
        blurEngine.release();
    }

    public void setDefaultLinearLayout(boolean defaultLinearLayout) {
        this.defaultLinearLayout = defaultLinearLayout;
        invalidate();
    }
}
