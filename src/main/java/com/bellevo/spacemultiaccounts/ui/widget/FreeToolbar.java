package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;

/**
 * The title bar of the overlay windows: a navigation icon (cmx_toolbar_navigation), a title
 * (cmx_toolbar_title) and an overflow button (cmx_toolbar_menu), laid out as its children. The
 * overflow menu opens below that button, offset by the toolbar's menu offsets.
 */
public class FreeToolbar extends RelativeLayout {

    public FreeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigationEnabled(boolean enabled) {
        View navigation = findViewById(R.id.cmx_toolbar_navigation);
        if (navigation != null) {
            navigation.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.cmx_toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * How far the menu's right edge sits left of the overflow button's right edge, in px.
     */
    public float getOverflowMenuOffsetX() {
        return getResources().getDimension(R.dimen.toolbar_menu_offset_x);
    }

    /**
     * How far below the overflow button's bottom edge the menu opens, in px (negative: up).
     */
    public float getOverflowMenuOffsetY() {
        return getResources().getDimension(R.dimen.toolbar_menu_offset_y);
    }
}
