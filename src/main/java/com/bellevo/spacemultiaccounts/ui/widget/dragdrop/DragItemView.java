package com.bellevo.spacemultiaccounts.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

/**
 * A view that can be picked up by the DragController: it gives the image that follows the finger
 * and hides itself while that image stands in for it (the home screen shows it again when the drag
 * ends).
 */
public class DragItemView extends FrameLayout {

    public DragItemView(Context context) {
        super(context);
    }

    /** The view as it looks now, or null before it is laid out. */
    public Bitmap createDragBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public void onDragStart() {
        setVisibility(INVISIBLE);
    }
}
