package de.dallatix.gps.mde.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import de.dallatix.gps.mde.R;

/**
 * Round button that draws a filled circle with an image on top and flashes a translucent ring
 * while pressed; touches outside the drawn pixels are swallowed.
 */
public class CircleButton extends ImageView {

    /** Default ring size constant */
    private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 4;
    /** Alpha value for pressed ring */
    private static final int PRESSED_RING_ALPHA = 75;
    /** How much to lighten the background of each button when pressed */
    private static final int PRESSED_COLOR_LIGHTUP = 10;
    /** Animation time for ring flash after press */
    private static final int ANIMATION_TIME_ID = android.R.integer.config_shortAnimTime;
    /** Radius of the pressed ring before it is animated */
    private int pressedRingRadius;
    /** Width of the pressed ring */
    private int pressedRingWidth;
    /** Horizontal center of the view in pixels */
    private int centerX;
    /** Vertical center of the view in pixels */
    private int centerY;
    /** Radius of the whole view to the outside of the pressed ring */
    private int outerRadius;
    /** Paint object used for drawing the inner circle */
    private Paint circlePaint;
    /** Color of the inner circle */
    private int defaultColor = Color.BLACK;
    /** Color of the inner circle while pressed */
    private int pressedColor;
    /** Paint object used for drawing the pressed ring */
    private Paint focusPaint;
    /** Animate the pressed state */
    private ObjectAnimator pressedAnimator;
    /** Current growth of the pressed ring */
    private float animationProgress;

    public CircleButton(Context context) {
        super(context);
        init(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // circlePaint is null until init has run.
        if (circlePaint != null) {
            circlePaint.setColor(pressed ? pressedColor : defaultColor);
        }
        if (pressed) {
            showPressedRing();
        } else {
            hidePressedRing();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        circlePaint.setColor(enabled ? defaultColor : Color.GRAY);
    }

    /**
     * The ring is drawn before the inner circle, so at rest the circle covers it and only the part
     * pushed out by animationProgress shows.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the ring
        canvas.drawCircle(centerX, centerY, pressedRingRadius + animationProgress, focusPaint);

        // Draw the inner circle
        canvas.drawCircle(centerX, centerY, outerRadius - pressedRingWidth, circlePaint);

        // Draw the image over the button
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Measurement and placement
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;
        // Example: outerRadius 50 and ring width 8 give radius 38. The stroke spans 34 to 42,
        // hidden under the inner circle of radius 42. At full progress 8 it spans 42 to 50 and
        // reaches the view edge.
        pressedRingRadius = outerRadius - pressedRingWidth - pressedRingWidth / 2;
    }

    /**
     * The ObjectAnimator finds this getter and setter by the property name "animationProgress", so
     * renaming them breaks the animation.
     */
    public float getAnimationProgress() {
        return animationProgress;
    }

    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        // Redraws on every animator step.
        invalidate();
    }

    public void setColor(int color) {
        this.defaultColor = color;
        // Lightens each RGB channel by 10, capped at 255, e.g. (250, 100, 0) becomes (255, 110,
        // 10).
        pressedColor = getHighlightColor(defaultColor, PRESSED_COLOR_LIGHTUP);
        circlePaint.setColor(this.isEnabled() ? this.defaultColor : Color.GRAY);
        focusPaint.setColor(defaultColor);
        // Ring alpha 75 of 255 is set after the color, because setColor would otherwise leave the
        // base color's alpha.
        focusPaint.setAlpha(PRESSED_RING_ALPHA);
        invalidate();
    }

    /**
     * Animate the button out of the pressed state
     */
    private void hidePressedRing() {
        // Always shrinks from full width to zero, regardless of where a show animation stopped.
        pressedAnimator.setFloatValues(pressedRingWidth, 0);
        pressedAnimator.start();
    }

    /**
     * Animate the button into the pressed state
     */
    private void showPressedRing() {
        // Starts from the current progress, so a press during the release animation grows on from
        // there without a jump.
        pressedAnimator.setFloatValues(animationProgress, pressedRingWidth);
        pressedAnimator.start();
    }

    /**
     * Common initialization logic among all constructors
     */
    private void init(Context context, AttributeSet attrs) {
        // Make sure we have focus for clicking
        setFocusable(true);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // onTouchEvent needs the drawing cache to test touched pixels.
        setDrawingCacheEnabled(true);
        setClickable(true);

        // Allocate paint objects
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.STROKE);

        // Initialize with fallbacks
        pressedRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_PRESSED_RING_WIDTH_DIP,
                getResources().getDisplayMetrics());
        int defaultPressedColor = Color.BLACK;

        if (attrs != null) {
            // Load attributes: color at index 0, ring width at index 1
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            // Attribute index 0 is the color and index 1 the ring width; both fall back to the
            // values above.
            defaultColor = a.getColor(0, defaultPressedColor);
            pressedRingWidth = (int) a.getDimension(1, pressedRingWidth);
            a.recycle();
        }
        // Must follow paint allocation, since setColor writes to both paints.
        setColor(defaultColor);
        focusPaint.setStrokeWidth(pressedRingWidth);

        // Animation
        long animTime = getResources().getInteger(ANIMATION_TIME_ID);
        // Start and end values are replaced on every press and release.
        pressedAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);
        pressedAnimator.setDuration(animTime);
    }

    /**
     * Utility method to create a higher shade of the current color for a given amount
     */
    private int getHighlightColor(int color, int amount) {
        return Color.argb(Math.min(255, Color.alpha(color)),
                Math.min(255, Color.red(color) + amount),
                Math.min(255, Color.green(color) + amount),
                Math.min(255, Color.blue(color) + amount));
    }

    /**
     * Constrain touch motions to circular area.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches on a non-transparent pixel of the drawing cache are handled
        boolean touched = false;
        try {
            // A pixel value of 0 counts as outside the button; coordinates off the bitmap or a
            // missing cache throw and are treated the same way.
            touched = (getDrawingCache().getPixel((int) event.getX(), (int) event.getY()) != 0);
        }
        catch (Exception e) {
            touched = false;
        }

        // Missed touches return true, so they are consumed without reaching click handling.
        return touched ? super.onTouchEvent(event) : true;
    }
}
