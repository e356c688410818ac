/*
 * Runs one drag at a time through the mDragging flag. setupDragLayer must come before startDrag,
 * or startDrag does nothing. startDrag computes where the finger sits on the cell, hides the cell
 * and shows its image on the layer. The DragLayer then calls onDragMove, onDrop or cancelDrag.
 * Both onDrop and cancelDrag finish in endDrag, which clears the image and posts the result to
 * HomeActivity's drag handler.
 */
package com.bellevo.spacemultiaccounts.ui.widget.dragdrop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.bellevo.spacemultiaccounts.HomeActivity;
import com.bellevo.spacemultiaccounts.R;
import com.bellevo.spacemultiaccounts.model.PackageItem;
import com.bellevo.spacemultiaccounts.utils.LogUtils2;
import com.bellevo.spacemultiaccounts.utils.ViewBitmapUtils;

/**
 * Drags an app cell of the home screen: the cell hides, its image follows the finger on the
 * DragLayer, and the drop is reported to HomeActivity's drag handler: MSG_DRAG_STARTED at the start,
 * MSG_DRAG_ENDED with the package, whether it landed on a target and which one (the shortcut target
 * creates a shortcut, R.id.layout_delete removes the clone).
 */
public class DragController {
    private static final String TAG = LogUtils2.getTag(DragController.class);
    public static final int DRAG_MODE_APP = 1;

    private final HomeActivity mActivity;
    private DragLayer mDragLayer;
    private boolean mDragging;
    private int mDragMode;
    private PackageItem mDragItem;
    private float mTouchOffsetX;
    private float mTouchOffsetY;

    public DragController(HomeActivity activity) {
        mActivity = activity;
    }

    public void setupDragLayer(DragLayer dragLayer) {
        mDragLayer = dragLayer;
    }

    public boolean isDragging() {
        return mDragging;
    }

    public void startDrag(View view, DragItemView dragItemView, PackageItem item, int mode) {
        // A second startDrag while one is running, or one before setupDragLayer, is ignored.
        if (mDragging || mDragLayer == null) {
            return;
        }
        LogUtils2.log(TAG, "start drag " + item.mPkgName);
        mDragging = true;
        mDragMode = mode;
        mDragItem = item;

        Rect bounds = new Rect();
        view.getDrawingRect(bounds);
        // Converts the cell's own drawing rect into DragLayer coordinates, the same space as the
        // last touch and the onDragMove points.
        mDragLayer.offsetDescendantRectToMyCoords(view, bounds);
        float touchX = mDragLayer.getLastTouchX();
        float touchY = mDragLayer.getLastTouchY();
        // The offset keeps the grabbed spot under the finger. For a cell at left 100, top 200
        // touched at (130, 250), the offset is (30, 50), and a move to (400, 600) draws the image
        // at (370, 550). A touch outside the cell centres the image on the finger.
        if (bounds.contains((int) touchX, (int) touchY)) {
            mTouchOffsetX = touchX - bounds.left;
            mTouchOffsetY = touchY - bounds.top;
        } else {
            mTouchOffsetX = bounds.width() / 2f;
            mTouchOffsetY = bounds.height() / 2f;
        }
        Bitmap bitmap = ViewBitmapUtils.captureView(dragItemView);
        dragItemView.onDragStart();
        // The image first appears exactly over the cell's old place, before any move.
        mDragLayer.showDragBitmap(bitmap, bounds.left, bounds.top);

        mActivity.getDragHandler().sendEmptyMessage(HomeActivity.MSG_DRAG_STARTED);
    }

    void onDragMove(float x, float y) {
        if (!mDragging) {
            return;
        }
        mDragLayer.moveDragBitmap(x - mTouchOffsetX, y - mTouchOffsetY);
    }

    void onDrop(float x, float y) {
        if (!mDragging) {
            return;
        }
        View target = findTarget(x, y);
        int action = HomeActivity.ACTION_NONE;
        if (target != null) {
            // The delete area maps to removal; any other hit, which findTarget can only return as
            // the shortcut target, maps to creating a shortcut.
            action = target.getId() == R.id.layout_delete
                    ? HomeActivity.ACTION_REMOVE_PLUGIN : HomeActivity.ACTION_CREATE_SHORTCUT;
        }
        // A drop counts as a success exactly when a target was hit, so a miss sends false with
        // ACTION_NONE.
        endDrag(action != HomeActivity.ACTION_NONE, action);
    }

    void cancelDrag() {
        if (mDragging) {
            endDrag(false, HomeActivity.ACTION_NONE);
        }
    }

    private void endDrag(boolean success, int action) {
        // Clearing the flag first makes later moves or drops from the same gesture return early.
        mDragging = false;
        mDragLayer.clearDragBitmap();
        // mDragItem is read here and in the bundle before being nulled at the end.
        LogUtils2.log(TAG, "drop " + mDragItem.mPkgName + " result=" + success + " action=" + action);

        Bundle data = new Bundle();
        data.putString(HomeActivity.KEY_PACKAGE_NAME, mDragItem.mPkgName);
        data.putBoolean(HomeActivity.KEY_DROP_RESULT, success);
        data.putInt(HomeActivity.KEY_DROP_ACTION, action);
        Handler handler = mActivity.getDragHandler();
        Message msg = handler.obtainMessage(HomeActivity.MSG_DRAG_ENDED);
        msg.setData(data);
        handler.sendMessage(msg);
        mDragItem = null;
    }

    /** The drop target under the point (DragLayer coordinates), or null. */
    private View findTarget(float x, float y) {
        // Only DRAG_MODE_APP has targets, so a drag in any other mode always ends with
        // ACTION_NONE.
        if (mDragMode != DRAG_MODE_APP) {
            return null;
        }
        ShortcutDropTarget shortcutTarget = (ShortcutDropTarget) mActivity.findViewById(R.id.layout_add_shortcut);
        // The shortcut target is tested before the delete area, so if both cover the point the
        // shortcut wins. A target that is not shown never matches.
        if (shortcutTarget != null && shortcutTarget.isDropEnabled() && hit(shortcutTarget, x, y)) {
            return shortcutTarget;
        }
        View deleteTarget = mActivity.findViewById(R.id.layout_delete);
        if (deleteTarget != null && deleteTarget.isShown() && hit(deleteTarget, x, y)) {
            return deleteTarget;
        }
        return null;
    }

    private boolean hit(View target, float x, float y) {
        Rect rect = new Rect();
        target.getDrawingRect(rect);
        mDragLayer.offsetDescendantRectToMyCoords(target, rect);
        // The float point is truncated to int before the containment test.
        return rect.contains((int) x, (int) y);
    }
}
