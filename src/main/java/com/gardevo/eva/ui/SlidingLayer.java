/*
 * Moves the whole layer with view translation and alpha instead of changing its layout, so where
 * it sits depends only on the open, previewing and offset fields and its current size.
 * setLayerState flips the target state at once, tells the listener, then animates or jumps to the
 * position that targetX, targetY and targetAlpha compute, and applyPosition sets that same
 * position again when the change ends. onLayout reapplies the position after each layout, except
 * while an animation runs. Touch handling toggles the state on release and drives the preview.
 */
package com.gardevo.eva.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telrinix.evalarm.prod.R;

/**
 * Side panel that slides in from the edge it sticks to and back out. Closed, only offsetDistance of
 * it stays on screen (none by default, and then it is hidden); while a closed layer with
 * changeStateOnTap is pressed, it peeks out by previewOffsetDistance, and the tap toggles it.
 * stickTo "auto" follows the layout params: aligned or gravitated left means left, else right.
 * The shadow is drawn shadowSize wide along the edge that faces the content.
 */
public class SlidingLayer extends FrameLayout {

    /**
     * Values read from the stickTo attribute; STICK_TO_AUTO is also the default when the attribute
     * is absent.
     */
    public static final int STICK_TO_AUTO = -1;
    public static final int STICK_TO_RIGHT = -2;
    public static final int STICK_TO_LEFT = -3;
    public static final int STICK_TO_MIDDLE = -4;
    public static final int STICK_TO_TOP = -5;
    public static final int STICK_TO_BOTTOM = -6;

    public static final int ANIMATION_DURATION = 300;

    /**
     * onOpen and onClose come when a change starts, onOpened and onClosed when it has ended.
     */
    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    /**
     * mOpened is the target state and is set as soon as a change starts, not when its animation
     * ends; mPreviewing only has an effect while closed and is cleared by every state change.
     */
    public OnInteractListener mListener;
    public boolean mOpened = false;
    public boolean mPreviewing = false;
    /**
     * Set only while an animated change runs, so that onLayout does not snap the layer to its end
     * position halfway through the slide.
     */
    public boolean mAnimating = false;
    public boolean mChangeStateOnTap = true;
    /**
     * Both offsets are pixels, read from dimension attributes.
     */
    public int mOffsetDistance;
    public int mPreviewOffsetDistance;
    public int mStickTo = STICK_TO_AUTO;
    public Drawable mShadowDrawable;
    public int mShadowSize;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingLayer);
        mChangeStateOnTap = a.getBoolean(R.styleable.SlidingLayer_changeStateOnTap, true);
        mOffsetDistance = a.getDimensionPixelOffset(R.styleable.SlidingLayer_offsetDistance, 0);
        mPreviewOffsetDistance = a.getDimensionPixelOffset(R.styleable.SlidingLayer_previewOffsetDistance, 0);
        mShadowDrawable = a.getDrawable(R.styleable.SlidingLayer_shadowDrawable);
        mShadowSize = a.getDimensionPixelSize(R.styleable.SlidingLayer_shadowSize, 0);
        mStickTo = a.getInt(R.styleable.SlidingLayer_stickTo, STICK_TO_AUTO);
        a.recycle();
        setWillNotDraw(false);
        setClickable(true);
        // A closed layer with no offset would have nothing on screen, so it starts invisible;
        // setLayerState makes it visible before it slides in.
        if (mOffsetDistance == 0) {
            setVisibility(INVISIBLE);
        }
    }

    public void setOnInteractListener(OnInteractListener listener) {
        mListener = listener;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void openLayer(boolean smoothAnim) {
        setLayerState(true, smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        setLayerState(false, smoothAnim);
    }

    public final void setLayerState(final boolean open, boolean smoothAnim) {
        // A call asking for the current state does nothing, so the listener hears of each change
        // once.
        if (open == mOpened) {
            return;
        }
        mOpened = open;
        mPreviewing = false;
        if (mListener != null) {
            if (open) mListener.onOpen();
            else mListener.onClose();
        }
        setVisibility(VISIBLE);
        // A change made mid-animation starts from wherever the layer is now; the cancelled
        // animation's end action does not run, so only the new change reports its end.
        animate().cancel();
        Runnable end = new Runnable() {
            @Override
            public void run() {
                mAnimating = false;
                applyPosition();
                if (mListener != null) {
                    if (open) mListener.onOpened();
                    else mListener.onClosed();
                }
            }
        };
        // Before the first layout the width is 0 and there is nothing to animate, so the end
        // position is applied at once.
        if (smoothAnim && getWidth() > 0) {
            mAnimating = true;
            animate().translationX(targetX()).translationY(targetY()).alpha(targetAlpha())
                    .setDuration(ANIMATION_DURATION).withEndAction(end);
        } else {
            end.run();
        }
    }

    /**
     * The edge the layer sticks to, with "auto" resolved from the current layout params.
     */
    public int resolvedStickTo() {
        if (mStickTo != STICK_TO_AUTO) {
            return mStickTo;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            int[] rules = ((RelativeLayout.LayoutParams) params).getRules();
            // Only left or start rules count; aligned right, centred or with no rule, the layer
            // falls through to right.
            if (rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0 || rules[RelativeLayout.ALIGN_PARENT_START] != 0) {
                return STICK_TO_LEFT;
            }
        } else if (params instanceof FrameLayout.LayoutParams) {
            // Absolute gravity turns start and end into left and right for the layout direction,
            // so START in a left-to-right layout counts as left.
            int gravity = Gravity.getAbsoluteGravity(((FrameLayout.LayoutParams) params).gravity, getLayoutDirection());
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                return STICK_TO_LEFT;
            }
        }
        return STICK_TO_RIGHT;
    }

    /**
     * How far the layer is moved off its place: its size minus the part that stays visible.
     */
    public final int hiddenDistance(int size) {
        // Example: width 300 and offset 40 give 260 while closed, leaving 40 pixels in view;
        // previewing with a preview offset of 80 gives 220. An offset larger than the size clamps
        // the result to 0.
        if (mOpened) return 0;
        int visible = mPreviewing ? mPreviewOffsetDistance : mOffsetDistance;
        return Math.max(0, size - visible);
    }

    public float targetX() {
        // Only left and right move along x; top, bottom and middle keep x at 0, and targetY does
        // the same for the vertical edges.
        switch (resolvedStickTo()) {
            case STICK_TO_LEFT:
                return -hiddenDistance(getWidth());
            case STICK_TO_RIGHT:
                return hiddenDistance(getWidth());
            default:
                return 0;
        }
    }

    public float targetY() {
        switch (resolvedStickTo()) {
            case STICK_TO_TOP:
                return -hiddenDistance(getHeight());
            case STICK_TO_BOTTOM:
                return hiddenDistance(getHeight());
            default:
                return 0;
        }
    }

    /**
     * A middle layer has no edge to slide to, so it fades instead.
     */
    public float targetAlpha() {
        return resolvedStickTo() == STICK_TO_MIDDLE && !mOpened ? 0f : 1f;
    }

    public final void applyPosition() {
        setTranslationX(targetX());
        setTranslationY(targetY());
        setAlpha(targetAlpha());
        // With no open state, no preview and no resting offset, nothing of the layer would show,
        // so it is made invisible.
        boolean shown = mOpened || mPreviewing || mOffsetDistance > 0;
        setVisibility(shown ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new size changes how far the layer must move, so the translation is recomputed after
        // each layout.
        if (!mAnimating) {
            applyPosition();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mChangeStateOnTap) {
            // An open layer still keeps touches from reaching the views under it.
            return mOpened || super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Peeking only helps when the preview shows more than the resting offset;
                // otherwise the press changes nothing until release.
                if (!mOpened && mPreviewOffsetDistance > mOffsetDistance) {
                    mPreviewing = true;
                    applyPosition();
                }
                // Returning true on the press is what lets the view receive the release or cancel
                // of the same gesture.
                return true;
            case MotionEvent.ACTION_UP:
                mPreviewing = false;
                // Each release toggles the layer with animation, whether it was open or closed.
                setLayerState(!mOpened, true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only drops the peek and leaves the open state as it was.
                mPreviewing = false;
                applyPosition();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the shadow lies on top of them.
        if (mShadowDrawable == null || mShadowSize <= 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        switch (resolvedStickTo()) {
            case STICK_TO_LEFT:
                // Bounds are in the layer's own coordinates: a layer stuck left faces the content
                // with its right edge, so width 300 and shadowSize 10 give the strip from 290 to
                // 300.
                mShadowDrawable.setBounds(w - mShadowSize, 0, w, h);
                break;
            case STICK_TO_RIGHT:
                mShadowDrawable.setBounds(0, 0, mShadowSize, h);
                break;
            case STICK_TO_TOP:
                mShadowDrawable.setBounds(0, h - mShadowSize, w, h);
                break;
            case STICK_TO_BOTTOM:
                mShadowDrawable.setBounds(0, 0, w, mShadowSize);
                break;
            // Middle and any other value have no edge facing the content, so no shadow is drawn.
            default:
                return;
        }
        mShadowDrawable.draw(canvas);
    }
}
