/*
 * Stand-in for the sliding Panel library's Panel, written from the app's callers: a LinearLayout
 * with a handle view and a content view (the children with the ids panelHandle and panelContent)
 * whose content opens and closes, at a tap on the handle or through setOpen, growing from the
 * handle's side. It reads the Panel styleable: animationDuration (ms), closedHandle and
 * openedHandle (the handle's background per state), linearFlying (a linear rather than
 * decelerating animation) and position (top, bottom, left, right: the side the panel opens from).
 */
package org.panel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.gardevo.eva.slidingdrawer.R;

public class Panel extends LinearLayout {

    public interface OnPanelListener {
        void onPanelClosed(Panel panel);

        void onPanelOpened(Panel panel);
    }

    private static final int TOP = 0;
    private static final int LEFT = 2;

    private final int duration;
    private final Drawable closedHandle;
    private final Drawable openedHandle;
    private final boolean linearFlying;
    private final int position;
    private View handle;
    private View content;
    private boolean open;
    private OnPanelListener listener;

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
        duration = a.getInteger(R.styleable.Panel_animationDuration, 750);
        closedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
        openedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
        linearFlying = a.getBoolean(R.styleable.Panel_linearFlying, false);
        position = a.getInt(R.styleable.Panel_position, TOP);
        a.recycle();
        setOrientation(position < LEFT ? VERTICAL : HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(com.gardevo.eva.slidingdrawer.R.id.panelHandle);
        content = findViewById(com.gardevo.eva.slidingdrawer.R.id.panelContent);
        if (handle != null) {
            handle.setOnClickListener(v -> setOpen(!open, true));
        }
        show(false);
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    /** Opens or closes the panel; returns false when it already was in that state. */
    public boolean setOpen(boolean open, boolean animate) {
        if (this.open == open) {
            return false;
        }
        this.open = open;
        if (!animate || content == null || duration <= 0) {
            show(open);
            return true;
        }
        // The content grows from, or shrinks to, its edge next to the handle.
        boolean vertical = getOrientation() == VERTICAL;
        float pivot = position == TOP || position == LEFT ? 1f : 0f;
        float from = open ? 0f : 1f;
        float to = open ? 1f : 0f;
        ScaleAnimation animation = new ScaleAnimation(vertical ? 1f : from, vertical ? 1f : to, vertical ? from : 1f,
                vertical ? to : 1f, Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, pivot);
        animation.setDuration(duration);
        animation.setInterpolator(linearFlying ? new LinearInterpolator() : new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                show(open);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        content.setVisibility(VISIBLE);
        content.startAnimation(animation);
        return true;
    }

    private void show(boolean open) {
        if (content != null) {
            content.setVisibility(open ? VISIBLE : GONE);
        }
        Drawable background = open ? openedHandle : closedHandle;
        if (handle != null && background != null) {
            handle.setBackground(background);
        }
        if (listener != null) {
            if (open) {
                listener.onPanelOpened(this);
            } else {
                listener.onPanelClosed(this);
            }
        }
    }
}
