/*
 * Keeps at most one menu open through the static sPopupWindow. show first closes any open menu,
 * then inflates a row for each item and wraps the rows in a focusable PopupWindow. It stores that
 * popup before showing it. The dismiss listener and dismiss() both clear the static field, and the
 * identity check ensures that a stale callback never clears a newer menu.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;

import java.util.List;

/**
 * Shows one drop-down menu at a time under an anchor. Each row's view carries its item's id, so a
 * shared click listener can switch on v.getId().
 */
public class PopupMenuHelper {
    /**
     * Static: it keeps the open popup, and with it the anchor's context, until the popup is
     * dismissed.
     */
    private static PopupWindow sPopupWindow;

    public static class PopupMenuItem {
        public final int mId;
        public final String mTitle;
        public final View.OnClickListener mListener;

        public PopupMenuItem(int id, String title, View.OnClickListener listener) {
            mId = id;
            mTitle = title;
            mListener = listener;
        }
    }

    public static void show(View anchor, List<PopupMenuItem> items) {
        dismiss();
        Context context = anchor.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout menu = (LinearLayout) inflater.inflate(R.layout.popup_menu_layout, null);
        for (PopupMenuItem item : items) {
            TextView row = (TextView) inflater.inflate(R.layout.popup_menu_item, menu, false);
            row.setId(item.mId);
            row.setText(item.mTitle);
            // A row click only runs the item's listener; the menu stays open unless that listener
            // calls dismiss().
            row.setOnClickListener(item.mListener);
            menu.addView(row);
        }
        final PopupWindow popupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Together with the background below, this lets an outside tap or Back close the popup.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // An older popup's callback can fire after a newer one is stored; the identity
                // check keeps it from clearing the newer one.
                if (sPopupWindow == popupWindow) {
                    sPopupWindow = null;
                }
            }
        });
        sPopupWindow = popupWindow;
        popupWindow.showAsDropDown(anchor);
    }

    public static void dismiss() {
        if (sPopupWindow != null) {
            PopupWindow popupWindow = sPopupWindow;
            // Cleared before dismissing, so the onDismiss callback finds a different value and
            // does nothing.
            sPopupWindow = null;
            popupWindow.dismiss();
        }
    }
}
