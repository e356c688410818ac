package com.bellevo.spacemultiaccounts.ui.widget.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The "add shortcut" area shown while an app is dragged: a drop on it asks for a home-screen
 * shortcut of the clone.
 */
public class ShortcutDropTarget extends LinearLayout {

    public ShortcutDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDropEnabled() {
        return isShown();
    }
}
