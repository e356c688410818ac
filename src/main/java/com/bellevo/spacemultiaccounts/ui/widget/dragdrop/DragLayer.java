package com.bellevo.spacemultiaccounts.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.GridView;

/**
 * The home screen's root layer (R.id.drag_layer). It remembers where the finger is, and while the
 * DragController drags an app it takes the touch stream from its children, hands the moves and the
 * drop to the controller and draws the dragged image above everything.
 */
public class DragLayer extends FrameLayout {
    private DragController mDragController;
    private GridView mGridView;
    private float mLastTouchX = -1f;
    private float mLastTouchY = -1f;
    private boolean mChildrenCancelled;
    private Bitmap mDragBitmap;
    private float mDragLeft;
    private float mDragTop;
    private final Paint mDragPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    /** The grid whose cells are dragged; it is redrawn when a drag ends. */
    public void setGridView(GridView gridView) {
        mGridView = gridView;
    }

    float getLastTouchX() {
        return mLastTouchX;
    }

    float getLastTouchY() {
        return mLastTouchY;
    }

    void showDragBitmap(Bitmap bitmap, float left, float top) {
        mDragBitmap = bitmap;
        mChildrenCancelled = false;
        moveDragBitmap(left, top);
    }

    void moveDragBitmap(float left, float top) {
        mDragLeft = left;
        mDragTop = top;
        invalidate();
    }

    void clearDragBitmap() {
        mDragBitmap = null;
        if (mGridView != null) {
            mGridView.invalidateViews();
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mLastTouchX = ev.getX();
        mLastTouchY = ev.getY();
        if (mDragController == null || !mDragController.isDragging()) {
            return super.dispatchTouchEvent(ev);
        }
        if (!mChildrenCancelled) {
            // the grid that saw the long press gets a cancel and no more of this gesture
            mChildrenCancelled = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragController.onDragMove(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                mDragController.onDrop(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragController.cancelDrag();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mDragLeft, mDragTop, mDragPaint);
        }
    }
}
