/*
 * Builds a title-less Dialog from the dialog_simple layout and keeps its title, content frame and
 * two buttons, which the setters change before or after show(). The negative button is wired once,
 * in the constructor, to dismiss(). The positive button starts with the OK text and has no
 * listener until setPositiveButtonListener is called. Every call goes straight to the wrapped
 * Dialog or views, so nothing is cached.
 */
package com.bellevo.spacemultiaccounts.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;

/**
 * A dialog of the activity with a title, an optional custom view and a positive and a negative
 * button (the negative one cancels; setSingleButton leaves the positive one alone).
 */
public class SimpleDialog {

    private final Dialog mDialog;
    private final TextView mTxtTitle;
    private final FrameLayout mContent;
    private final TextView mBtnNegative;
    private final View mButtonDivider;
    private final TextView mBtnPositive;

    public static SimpleDialog create(Activity activity) {
        return new SimpleDialog(activity);
    }

    private SimpleDialog(Activity activity) {
        mDialog = new Dialog(activity);
        // requestWindowFeature has to run before setContentView, because the platform rejects
        // feature requests once content has been added.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_simple, null);
        mDialog.setContentView(root);
        if (mDialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own drawing
            // visible around the content; getWindow() is checked for null before use.
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        mTxtTitle = (TextView) root.findViewById(R.id.simple_dialog_title);
        mContent = (FrameLayout) root.findViewById(R.id.simple_dialog_content);
        mBtnNegative = (TextView) root.findViewById(R.id.simple_dialog_negative);
        mButtonDivider = root.findViewById(R.id.simple_dialog_button_divider);
        mBtnPositive = (TextView) root.findViewById(R.id.simple_dialog_positive);
        // Default label; setPositiveButtonText replaces it.
        mBtnPositive.setText(R.string.appclone_dialog_ok);

        mBtnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setTitleText(String title) {
        mTxtTitle.setText(title);
    }

    /**
     * Hides the negative button and its divider so only the positive button remains; nothing in
     * this class shows them again.
     */
    public void setSingleButton() {
        mBtnNegative.setVisibility(View.GONE);
        mButtonDivider.setVisibility(View.GONE);
    }

    public void setPositiveButtonText(int resId) {
        mBtnPositive.setText(resId);
    }

    public void setCustomView(View view) {
        // Clearing first keeps at most one custom view in the frame, so a second call replaces the
        // first view.
        mContent.removeAllViews();
        mContent.addView(view);
        // The frame is made visible here whatever visibility the layout gave it.
        mContent.setVisibility(View.VISIBLE);
    }

    public void setPositiveButtonListener(View.OnClickListener listener) {
        mBtnPositive.setOnClickListener(listener);
    }

    public void show() {
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
