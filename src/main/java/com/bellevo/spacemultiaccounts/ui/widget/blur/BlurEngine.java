package com.bellevo.spacemultiaccounts.ui.widget.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

/**
 * Paints a blurred picture (an app's icon) over the whole of a view, as the backdrop of the
 * account window. The picture is drawn small, blurred with a box blur, and scaled up to cover the
 * view.
 */
public class BlurEngine {

    // The blur works on a picture of this size; scaling it up smooths it further.
    private static final int SAMPLE_SIZE = 48;
    private static final int BLUR_RADIUS = 6;
    private static final int BLUR_PASSES = 3;
    private static final int DIM_COLOR = 0x66000000;

    private final View mView;

    private Paint mPaint;
    private Paint mDimPaint;
    private boolean mDimmed;

    private String mSourcePackage;
    private Bitmap mBlurred;
    private final RectF mDst = new RectF();

    public BlurEngine(Context context, View view) {
        mView = view;
    }

    public void init() {
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        mDimPaint = new Paint();
        mDimPaint.setColor(DIM_COLOR);
        // The view paints the picture in onDraw, which a layout skips unless told to draw.
        mView.setWillNotDraw(false);
    }

    /**
     * dimmed: a dark veil over the picture keeps text on it readable. A new picture always appears
     * at once (the caller passes false for fadeIn).
     */
    public void configure(boolean dimmed, boolean fadeIn) {
        mDimmed = dimmed;
    }

    /**
     * Blurs source (the icon of pkg). The same package again keeps the picture it has.
     */
    public void setSource(String pkg, Drawable source) {
        if (source == null || (mBlurred != null && TextUtils.equals(pkg, mSourcePackage))) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        source.setBounds(0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        source.draw(canvas);
        blur(bitmap);
        mBlurred = bitmap;
        mSourcePackage = pkg;
        mView.invalidate();
    }

    public void draw(Canvas canvas) {
        if (mBlurred == null) {
            return;
        }
        int width = mView.getWidth();
        int height = mView.getHeight();
        // Square picture, scaled to cover the view and centred.
        float side = Math.max(width, height);
        mDst.set((width - side) / 2f, (height - side) / 2f, (width + side) / 2f, (height + side) / 2f);
        canvas.drawBitmap(mBlurred, null, mDst, mPaint);
        if (mDimmed) {
            canvas.drawRect(0, 0, width, height, mDimPaint);
        }
    }

    public void release() {
        mBlurred = null;
        mSourcePackage = null;
    }

    /**
     * Repeated box blurs, each a horizontal and a vertical running average.
     */
    private static void blur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(pixels, temp, w, h, 1, w);
            boxBlur(temp, pixels, h, w, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Averages each line of in (lines of length len, count lines, step between pixels of a line,
     * lineStep between lines) over 2 * BLUR_RADIUS + 1 pixels, edges clamped, into out.
     */
    private static void boxBlur(int[] in, int[] out, int len, int count, int step, int lineStep) {
        int window = 2 * BLUR_RADIUS + 1;
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                int p = in[base + clamp(i, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int add = in[base + clamp(i + BLUR_RADIUS + 1, len) * step];
                int drop = in[base + clamp(i - BLUR_RADIUS, len) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
