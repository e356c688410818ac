package com.bellevo.spacemultiaccounts.ui.widget.dragdrop;

import android.content.Context;
import android.view.LayoutInflater;

import com.bellevo.spacemultiaccounts.R;

/**
 * A cell of the home screen's app grids (img_app_icon, img_cloned mark, img_app_icon_badge and
 * txt_app_name) that can be dragged. The cell tag says which grid it is for: a private cell fills
 * its square with the item_grid_private_app container (whose background the private tab sets), a
 * clone cell wraps its content. The view's own tag stays free for ViewCache.
 */
public class AppCell extends DragItemView {
    public static final String TAG_PRIVATE_APP = "tag_private_app";
    public static final String TAG_CLONE_APP = "tag_clone_app";

    public AppCell(Context context, String cellTag) {
        super(context);
        LayoutInflater.from(context).inflate(TAG_PRIVATE_APP.equals(cellTag)
                ? R.layout.item_grid_private_app : R.layout.item_grid_clone_app, this, true);
    }
}
