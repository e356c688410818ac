package com.bellevo.spacemultiaccounts.ui.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A small menu popped up below an anchor. Its items are the children of the given layout that
 * have an id; a tap on one closes the menu and hands the item's view to the listener.
 */
public class PopupMenu {

    public interface PopupMenuListener {
        void onMenuItemClick(View menuItem);
    }

    private final PopupWindow mPopupWindow;
    private PopupMenuListener mListener;

    public PopupMenu(ViewGroup content) {
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets an outside touch or Back close the menu.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);

        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onMenuItemClick(v);
                }
            }
        };
        for (int i = 0; i < content.getChildCount(); i++) {
            View item = content.getChildAt(i);
            if (item.getId() != View.NO_ID) {
                item.setOnClickListener(itemClick);
            }
        }
    }

    public void setListener(PopupMenuListener listener) {
        mListener = listener;
    }

    /**
     * Opens below anchor, x px right of its left edge and y px below its bottom edge.
     */
    public void show(View anchor, int x, int y) {
        mPopupWindow.showAsDropDown(anchor, x, y);
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
}
