/*
 * Lays out its children in one column beneath a triangular arrow, and paints a rounded-rectangle
 * background, the arrow and an optional blurred shadow behind them. The constructor reads sizes
 * and colors from XML into fields. onMeasure and onLayout both start the children below
 * arrowHeight and leave shadowRadius free at the right and bottom. dispatchDraw paints the shape
 * and then lets the children draw on top.
 */
package com.bellevo.spacemultiaccounts.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bellevo.spacemultiaccounts.res.Styleables;

public class ArrowRectangleView extends ViewGroup {
    /**
     * Pixel defaults, kept when the XML or style leaves an attribute out.
     */
    private int arrowWidth = 40;
    private int arrowHeight = 20;
    private int cornerRadius = 18;
    private int backgroundColor = Color.WHITE;
    private int arrowOffset = 0;
    private int shadowColor = Color.BLACK;
    private int shadowRadius = 0;

    public ArrowRectangleView(Context context) {
        this(context, null);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowRectangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                Styleables.ArrowRectangleView, defStyleAttr, 0);
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            // Each case number is the attribute's position in Styleables.ArrowRectangleView, as
            // getIndex returns it. Only attributes actually set are visited, so the rest keep
            // their field defaults.
            switch (attr) {
                case 0:
                    arrowWidth = a.getDimensionPixelSize(attr, arrowWidth);
                    break;
                case 1:
                    arrowHeight = a.getDimensionPixelSize(attr, arrowHeight);
                    break;
                case 2:
                    arrowOffset = a.getDimensionPixelSize(attr, arrowOffset);
                    break;
                case 3:
                    cornerRadius = a.getDimensionPixelSize(attr, cornerRadius);
                    break;
                case 4:
                    backgroundColor = a.getColor(attr, backgroundColor);
                    break;
                case 5:
                    shadowColor = a.getColor(attr, shadowColor);
                    break;
                case 6:
                    shadowRadius = a.getDimensionPixelSize(attr, shadowRadius);
                    break;
                default:
                    break;
            }
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childNum = getChildCount();
        int width = 0;
        // Height starts with room for the arrow and one corner radius. For example, with the
        // defaults and one 100-pixel child with no margins, padding or shadow, the measured height
        // is 20 + 18 + 100 = 138.
        int height = arrowHeight + cornerRadius;
        for (int i = 0; i < childNum; i++) {
            View child = getChildAt(i);
            // The cast needs every child to carry MarginLayoutParams, which generateLayoutParams
            // supplies for children inflated from XML and generateDefaultLayoutParams for the rest.
            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                width = Math.max(width, child.getMeasuredWidth() + layoutParams.leftMargin
                        + layoutParams.rightMargin);
                height += child.getMeasuredHeight() + layoutParams.topMargin
                        + layoutParams.bottomMargin;
            }
        }
        // The shadow is reserved once, at the right and bottom, to match the rectangles in
        // dispatchDraw that stop shadowRadius short of those edges.
        width += getPaddingLeft() + getPaddingRight() + shadowRadius;
        height += getPaddingTop() + getPaddingBottom() + shadowRadius;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        // The first child starts below the arrow and half a corner radius, in this view's own
        // coordinates. With the defaults that is 20 + 9. Visible children follow one another with
        // their vertical margins, as onMeasure adds them up.
        int childTop = arrowHeight + cornerRadius / 2;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
            childTop += layoutParams.topMargin;
            int childBottom = childTop + child.getMeasuredHeight();
            // Each child spans from the left edge to the width minus half a corner radius and the
            // shadow. A 200-pixel view with defaults and no shadow gives a right edge of 200 - 9 =
            // 191.
            child.layout(0, childTop, r - l - cornerRadius / 2 - shadowRadius, childBottom);
            childTop = childBottom + layoutParams.bottomMargin;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Software rendering is forced because hardware-accelerated canvases do not draw
        // BlurMaskFilter, which the shadow uses.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        // DST_OVER paints only beneath what the layer already holds, so the shape lands behind
        // anything drawn there first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(
                new RectF(
                        0,
                        arrowHeight,
                        getMeasuredWidth() - shadowRadius,
                        getMeasuredHeight() - shadowRadius
                ),
                cornerRadius, cornerRadius, paint
        );

        Path path = new Path();
        // The triangle's base lies on the body's top edge, starting arrowOffset pixels left of the
        // right edge and running arrowWidth to the right, with the apex at y = 0 midway along it.
        // Width 300, offset 60 and width 40 give a base from x 240 to 280 and an apex at (260, 0).
        path.moveTo(getMeasuredWidth() - arrowOffset, arrowHeight);
        path.lineTo(getMeasuredWidth() - arrowOffset + arrowWidth, arrowHeight);
        path.lineTo(getMeasuredWidth() - arrowOffset + arrowWidth / 2, 0);
        path.close();
        canvas.drawPath(path, paint);

        // The shadow reuses the same paint and so keeps DST_OVER. The OUTER blur draws only the
        // halo outside a rectangle inset by shadowRadius at the left and top.
        if (shadowRadius > 0) {
            paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER));
            paint.setColor(shadowColor);
            canvas.drawRoundRect(
                    new RectF(
                            shadowRadius,
                            arrowHeight + shadowRadius,
                            getMeasuredWidth() - shadowRadius,
                            getMeasuredHeight() - shadowRadius
                    ),
                    cornerRadius, cornerRadius, paint
            );
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Makes children added in code without params carry MarginLayoutParams too.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
