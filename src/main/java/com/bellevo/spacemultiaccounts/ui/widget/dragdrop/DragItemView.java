package com.bellevo.spacemultiaccounts.ui.widget.dragdrop;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view that can be picked up by the DragController: it hides itself while its image follows the
 * finger (the home screen shows it again when the drag ends).
 */
public class DragItemView extends FrameLayout {

    public DragItemView(Context context) {
        super(context);
    }

    public void onDragStart() {
        setVisibility(INVISIBLE);
    }
}
