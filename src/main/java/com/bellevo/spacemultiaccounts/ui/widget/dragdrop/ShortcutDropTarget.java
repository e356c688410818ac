package com.bellevo.spacemultiaccounts.ui.widget.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The "add shortcut" area shown while an app is dragged: a drop on it asks for a home-screen
 * shortcut of the clone. It shows itself selected while the dragged app is over it.
 */
public class ShortcutDropTarget extends LinearLayout {

    public ShortcutDropTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDropEnabled() {
        return isShown();
    }

    public void onDragEnter() {
        setSelected(true);
    }

    public void onDragExit() {
        setSelected(false);
    }
}
