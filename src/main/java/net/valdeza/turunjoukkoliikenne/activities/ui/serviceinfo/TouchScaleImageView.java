/*
 * Draws a bitmap that can be zoomed and panned by touch. It crops a viewport rectangle in image
 * pixels and stretches it to the view's width. Pinch gestures resize the viewport around its fixed
 * top-left corner, drag gestures move it, and onDraw maps it to the screen. The scaling flag keeps
 * drags from being handled while a pinch is in progress. The first draw after each new drawable
 * measures the bitmap and resets the viewport to the whole image.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchScaleImageView extends AppCompatImageView {

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Zoom factor. The viewport spans the original size divided by this value.
     */
    private float scale = 1.0f;
    /**
     * Bitmap size in pixels, recorded at the first draw and used as the unzoomed viewport size.
     */
    private float originalWidth, originalHeight;
    private final Matrix matrix = new Matrix();
    private boolean scaling = false;
    /**
     * False until onDraw has measured the current bitmap. setImageDrawable resets it.
     */
    private boolean initialized = false;

    /**
     * Screen-space target that onDraw stretches the viewport into.
     */
    private final RectF displayRect = new RectF();
    private final Rect imageBounds = new Rect();
    /**
     * Visible part of the bitmap, in image pixels. Pinches change its size and drags change its
     * position.
     */
    private final Rect viewport = new Rect();

    public TouchScaleImageView(Context context) {
        super(context);
        initDetectors(context);
    }

    public TouchScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors(context);
    }

    public TouchScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDetectors(context);
    }

    private void initDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * A new image (a loaded one after its placeholder) starts unzoomed and is measured again at its
     * first draw.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1.0f;
        initialized = false;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public float getCurrentZoom() {
        return scale;
    }

    /**
     * Shows 1/zoom of the image's width and height from the viewport's top left corner.
     */
    public void setZoom(float zoom) {
        scale = zoom;
        // Example: a 1000×600 image at zoom 2 yields a 500×300 viewport.
        viewport.set(viewport.left, viewport.top, viewport.left + (int) (originalWidth / scale), viewport.top + (int) (originalHeight / scale));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable must be a BitmapDrawable. Its bitmap is drawn directly, and the superclass
        // drawing is not used.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (!initialized) {
            initialized = true;
            imageBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            originalWidth = bitmap.getWidth();
            originalHeight = bitmap.getHeight();
            viewport.set(0, 0, (int) originalWidth, (int) originalHeight);
        }

        float viewPortW = viewport.width();
        // The source size is capped at the bitmap size, so zooming below 1 still shows the whole
        // image. For example, scale 0.9 on a width of 1000 gives 1111, which is capped to 1000.
        viewPortW = (viewPortW > originalWidth) ? originalWidth : viewPortW;
        float viewPortH = viewport.height();
        viewPortH = (viewPortH > originalHeight) ? originalHeight : viewPortH;

        float imageWidth = imageBounds.width();
        float imageHeight = imageBounds.height();

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // This local value, unlike the zoom field, fits the viewport width to the view width, and
        // the height keeps the same ratio. For example, a 500×300 viewport in a 1000 px wide view
        // is drawn 600 px high.
        float scale = viewWidth / viewPortW;
        float scaledVisibleHeight = viewPortH * scale;

        displayRect.set(0, 0, viewWidth, scaledVisibleHeight);
        canvas.drawBitmap(bitmap, viewport, displayRect, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event. The gesture detector is skipped during a pinch, so
        // a two-finger move does not also pan.
        scaleDetector.onTouchEvent(event);
        if (!scaling) {
            gestureDetector.onTouchEvent(event);
        }
        setScaleType(ScaleType.MATRIX);
        // Returning true claims the whole gesture, so later move events keep arriving.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // While unzoomed, the reference size is read again from the measured image bounds.
            if( scale == 1.0 ) {
                originalWidth = imageBounds.width();
                originalHeight = imageBounds.height();
            }
            scale *= detector.getScaleFactor();

            // Example: scale 1.2 times factor 1.5 gives 1.8, which is clamped to 1.4.
            scale = Math.max(0.9f, Math.min(scale, 1.4f)); // Clamp scale between 0.9x and 1.4x

            float viewportCenterX = viewport.centerX();
            float viewportCenterY = viewport.centerY();

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            if(displayRect.contains(focusX, focusY)){
                float screen2imageX = focusX;
                float screen2imageY = focusY;
            }

            // Example: originalWidth 1000 at scale 1.25 gives a viewport 800 wide. Left and top
            // are kept.
            float newWidth = originalWidth / scale;
            float newHeight = originalHeight / scale;

            viewport.set(viewport.left, viewport.top, viewport.left + (int) newWidth, viewport.top + (int) newHeight);

            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            super.onScaleEnd(detector);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scroll distances are the finger movement reversed, so offsetting by them moves the
            // viewport against the drag and the image follows the finger.
            viewport.offset( (int) distanceX, (int) distanceY );
            invalidate();
            return true;
        }
    }
}
