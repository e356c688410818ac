/*
 * Builds a row from R.layout.ui_custom_myitem with a title, an optional subtitle and optional
 * status, radio and check indicators. The constructor reads the title, the subtitle and four
 * visibility flags from XML, then initViews inflates the row and applies them. setSubtitle can
 * change the subtitle text later.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.res.Styleables;

public class CustomItemLayout extends LinearLayout {
    private View itemView;
    private View statusView;
    private TextView titleView;
    private TextView subtitleView;
    private CheckBox checkBox;
    private RadioButton radioButton;

    private boolean showStatus = false;
    private boolean showRadio = false;
    private boolean showCheck = false;

    private String title;
    private String subtitle;
    private boolean showSubtitle;
    /**
     * Title color applied in initViews before any title text; it is fixed white, with no XML
     * attribute for it.
     */
    private static final int defaultTitleColor = Color.parseColor("#ffffff");

    public CustomItemLayout(Context context) {
        this(context, null);
    }

    public CustomItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, Styleables.CustomMyItemLayout);
        int count = mTypedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = mTypedArray.getIndex(i);
            // Case numbers are positions in Styleables.CustomMyItemLayout. showSubtitle and the
            // three indicator flags default to false, so an item shows none of them unless XML
            // turns them on.
            switch (attr) {
                case 0:
                    title = mTypedArray.getString(attr);
                    break;
                case 1:
                    subtitle = mTypedArray.getString(attr);
                    break;
                case 2:
                    showSubtitle = mTypedArray.getBoolean(attr, false);
                    break;
                case 3:
                    showStatus = mTypedArray.getBoolean(attr, false);
                    break;
                case 4:
                    showRadio = mTypedArray.getBoolean(attr, false);
                    break;
                case 5:
                    showCheck = mTypedArray.getBoolean(attr, false);
                    break;
                default:
                    break;
            }
        }
        mTypedArray.recycle();
        // initViews must follow the loop, since it applies the values just read.
        initViews(context);
    }

    private void initViews(Context context) {
        itemView = LayoutInflater.from(context).inflate(R.layout.ui_custom_myitem, this, true);
        statusView = itemView.findViewById(R.id.my_item_status);
        titleView = (TextView) itemView.findViewById(R.id.my_item_title);
        subtitleView = (TextView) itemView.findViewById(R.id.my_item_subtitle);
        radioButton = (RadioButton) itemView.findViewById(R.id.my_item_radio_status);
        checkBox = (CheckBox) itemView.findViewById(R.id.my_item_check_status);

        titleView.setTextColor(defaultTitleColor);

        // A missing or empty title leaves whatever text the inflated layout holds.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        setSubtitle(subtitle);

        // Subtitle visibility depends only on showSubtitle, not on whether any subtitle text was
        // given.
        if (showSubtitle) {
            subtitleView.setVisibility(VISIBLE);
        } else {
            subtitleView.setVisibility(GONE);
        }

        statusView.setVisibility(showStatus ? VISIBLE : GONE);
        radioButton.setVisibility(showRadio ? VISIBLE : GONE);
        checkBox.setVisibility(showCheck ? VISIBLE : GONE);
    }

    /**
     * Null or empty values are ignored, so this can set or replace the subtitle text but never
     * clear it.
     */
    public void setSubtitle(String value) {
        if (((!TextUtils.isEmpty(value)))) {
            subtitleView.setText(value);
        }
    }
}
