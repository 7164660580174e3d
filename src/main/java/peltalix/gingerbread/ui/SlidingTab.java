/*
 * Builds both sliders in code: each Slider owns a bar, a target and a tab, added to this group in
 * that order. A down event on a visible tab grabs it, hides the other side, widens its bar to the
 * full width and tells the listener. Move events set the tab's offset from its own edge and place
 * only the tab again; once the tab's centre reaches two thirds of the width, onTrigger fires once
 * and later moves are ignored. Up or cancel slides an untriggered tab back with an animation,
 * while a triggered tab stays where it is until reset.
 */
package peltalix.gingerbread.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import peltalix.gingerbread.R;

/**
 * The answer/decline slider of the incoming call screen. A tab sits at each edge on its bar
 * with the hint text. Grabbing a tab shows its target; dragging the tab past the target
 * (two thirds of the way across) triggers it; letting go earlier slides it back.
 */
public class SlidingTab extends ViewGroup {
    /**
     * These are the values passed to the listener; NO_HANDLE reports that nothing is grabbed any
     * more.
     */
    public static final int NO_HANDLE = 0;
    public static final int LEFT_HANDLE = 1;
    public static final int RIGHT_HANDLE = 2;

    /**
     * The left target sits at 2/3 of the width and the right one at 1/3, each two thirds of the
     * way from its own tab's edge.
     */
    private static final float TRIGGER_FRACTION = 2f / 3f;
    private static final int ANIMATION_MS = 250;

    public interface OnTriggerListener {
        void onTrigger(View v, int whichHandle);
        void onGrabbedStateChange(View v, int grabbedState);
    }

    private class Slider {
        final int handle;
        final TextView bar;
        final ImageView target;
        final ImageView tab;
        int offset;  // how far the tab has been dragged from its edge, in px

        Slider(Context context, int handle) {
            this.handle = handle;
            // Sizes are given in dp and turned into pixels; at density 1.5 the 72 dp minimum tab
            // width becomes 108 px.
            float d = getResources().getDisplayMetrics().density;
            bar = new TextView(context);
            bar.setGravity(Gravity.CENTER);
            bar.setSingleLine(true);
            bar.setMinHeight((int) (40 * d));
            bar.setTextAppearance(context, R.style.TextAppearance_SlidingTabNormal);
            target = new ImageView(context);
            target.setMinimumWidth((int) (48 * d));
            target.setMinimumHeight((int) (48 * d));
            // The target is shown only while its tab is grabbed.
            target.setVisibility(View.INVISIBLE);
            tab = new ImageView(context);
            tab.setScaleType(ImageView.ScaleType.CENTER);
            tab.setMinimumWidth((int) (72 * d));
            tab.setMinimumHeight((int) (56 * d));
            // Later children draw above earlier ones, so the tab covers its bar and its target.
            addView(bar);
            addView(target);
            addView(tab);
        }

        void setResources(int iconId, int targetId, int barId, int tabId) {
            tab.setImageResource(iconId);
            tab.setBackgroundResource(tabId);
            target.setImageResource(targetId);
            bar.setBackgroundResource(barId);
            // New drawables can change the measured sizes, so a new layout is requested.
            requestLayout();
        }

        /** Tab centre as a distance from the slider's own edge. */
        boolean pastTrigger() {
            // With a width of 480 and a 72 px tab, 36 + offset must reach 320, so an offset of 284
            // triggers. For the right slider the offset counts from the right edge, so the same
            // test fits its target at one third.
            return offset + tab.getMeasuredWidth() / 2 >= getWidth() * TRIGGER_FRACTION;
        }
    }

    private final Slider left;
    private final Slider right;
    private OnTriggerListener listener;
    /**
     * The slider being dragged, or null.
     */
    private Slider grabbed;
    /**
     * Set once the grabbed tab passes its target; it stops further drags, so onTrigger fires only
     * once per grab.
     */
    private boolean triggered;
    /**
     * The touch x at grab time; drags are measured from it.
     */
    private float downX;

    public SlidingTab(Context context) {
        this(context, null);
    }

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        left = new Slider(context, LEFT_HANDLE);
        right = new Slider(context, RIGHT_HANDLE);
    }

    public void setLeftTabResources(int iconId, int targetId, int barId, int tabId) {
        left.setResources(iconId, targetId, barId, tabId);
    }

    public void setRightTabResources(int iconId, int targetId, int barId, int tabId) {
        right.setResources(iconId, targetId, barId, tabId);
    }

    public void setLeftHintText(int resId) {
        left.bar.setText(resId);
    }

    public void setRightHintText(int resId) {
        right.bar.setText(resId);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        this.listener = listener;
    }

    /** Back to both tabs at their edges, nothing grabbed. */
    public void reset(boolean animate) {
        resetSlider(left, animate);
        resetSlider(right, animate);
        grabbed = null;
        triggered = false;
        requestLayout();
    }

    private void resetSlider(Slider s, boolean animate) {
        if (animate && s.offset != 0) {
            // The tab is laid out back at its edge right away; the animation starts at its old
            // displacement, positive for the left tab and negative for the right, and runs to
            // zero, so the tab seems to slide home.
            int from = s.handle == LEFT_HANDLE ? s.offset : -s.offset;
            TranslateAnimation a = new TranslateAnimation(from, 0, 0, 0);
            a.setDuration(ANIMATION_MS);
            s.tab.startAnimation(a);
        }
        s.offset = 0;
        s.tab.setPressed(false);
        s.tab.setVisibility(View.VISIBLE);
        s.bar.setVisibility(View.VISIBLE);
        // Brings back the normal hint style that grab switched to active.
        s.bar.setTextAppearance(getContext(), R.style.TextAppearance_SlidingTabNormal);
        s.target.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = 0;
        int tabsWidth = 0;
        for (Slider s : new Slider[]{ left, right }) {
            s.tab.measure(unspecified, unspecified);
            s.target.measure(unspecified, unspecified);
            tabsWidth += s.tab.getMeasuredWidth();
            h = Math.max(h, Math.max(s.tab.getMeasuredHeight(), s.target.getMeasuredHeight()));
        }
        // With no width limit the view asks for three times the two tab widths, for example 3 ×
        // (72 + 72) = 432 px.
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? tabsWidth * 3 : MeasureSpec.getSize(widthMeasureSpec);
        for (Slider s : new Slider[]{ left, right }) {
            // A grabbed tab's bar spans the whole width, otherwise each bar takes half.
            int barWidth = grabbed == s ? w : w / 2;
            // Each bar is padded on its tab's side by the tab width so its hint text stays clear
            // of the tab.
            s.bar.setPadding(s == left ? s.tab.getMeasuredWidth() : 0, 0,
                    s == right ? s.tab.getMeasuredWidth() : 0, 0);
            s.bar.measure(MeasureSpec.makeMeasureSpec(barWidth, MeasureSpec.EXACTLY), unspecified);
            h = Math.max(h, s.bar.getMeasuredHeight());
        }
        // The height is the tallest of the tabs, targets and bars, then fitted to the parent's
        // spec.
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeSlider(left);
        placeSlider(right);
    }

    private void placeSlider(Slider s) {
        int w = getWidth();
        int h = getHeight();
        int bw = s.bar.getMeasuredWidth();
        int bh = s.bar.getMeasuredHeight();
        // The left bar starts at 0 and the right bar ends at the right edge; a grabbed bar is full
        // width, so it starts at 0 either way.
        int bx = s == left ? 0 : w - bw;
        s.bar.layout(bx, (h - bh) / 2, bx + bw, (h + bh) / 2);
        int gw = s.target.getMeasuredWidth();
        int gh = s.target.getMeasuredHeight();
        // Target centre x: with a width of 480 this is 320 for the left slider and 160 for the
        // right.
        int gc = (int) (s == left ? w * TRIGGER_FRACTION : w * (1 - TRIGGER_FRACTION));
        s.target.layout(gc - gw / 2, (h - gh) / 2, gc + gw / 2, (h + gh) / 2);
        placeTab(s);
    }

    private void placeTab(Slider s) {
        int tw = s.tab.getMeasuredWidth();
        int th = s.tab.getMeasuredHeight();
        // The right tab's offset moves it leftward from the right edge.
        int x = s == left ? s.offset : getWidth() - tw - s.offset;
        int y = (getHeight() - th) / 2;
        s.tab.layout(x, y, x + tw, y + th);
    }

    private boolean hits(Slider s, float x, float y) {
        View v = s.tab;
        // Hidden tabs cannot be grabbed, so while one side is grabbed only that tab responds.
        return v.getVisibility() == View.VISIBLE
                && x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                Slider s = hits(left, x, event.getY()) ? left
                        : hits(right, x, event.getY()) ? right : null;
                // Returning false on a miss leaves the gesture to other views; returning true on a
                // hit keeps the following events coming here.
                if (s == null) return false;
                grab(s);
                downX = x;
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (grabbed == null) return false;
                // After a trigger the tab stays where it is, but the gesture is still consumed.
                if (!triggered) drag(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (grabbed == null) return false;
                if (!triggered) {
                    // reset also clears grabbed; a triggered tab is left in place with the other
                    // side still hidden until reset is called from outside.
                    reset(true);
                }
                grabbed = null;
                // The listener hears NO_HANDLE on every release, triggered or not.
                if (listener != null) listener.onGrabbedStateChange(this, NO_HANDLE);
                return true;
        }
        return false;
    }

    private void grab(Slider s) {
        Slider other = s == left ? right : left;
        grabbed = s;
        triggered = false;
        other.tab.setVisibility(View.INVISIBLE);
        other.bar.setVisibility(View.INVISIBLE);
        s.target.setVisibility(View.VISIBLE);
        s.bar.setTextAppearance(getContext(), R.style.TextAppearance_SlidingTabActive);
        s.tab.setPressed(true);
        // This keeps a scrolling parent from taking over the horizontal drag.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        // The grabbed bar is measured at full width on the next pass, so layout has to run again.
        requestLayout();
        if (listener != null) listener.onGrabbedStateChange(this, s.handle);
    }

    private void drag(float x) {
        Slider s = grabbed;
        // The left tab follows a rightward drag and the right tab a leftward one; movement the
        // other way gives a negative value, which clamps to 0.
        float moved = s == left ? x - downX : downX - x;
        // The offset is clamped so the tab stays inside the view, from 0 to the width minus the
        // tab width, for example 0 to 408 for a width of 480 and a 72 px tab.
        s.offset = (int) Math.max(0, Math.min(moved, getWidth() - s.tab.getMeasuredWidth()));
        // Only the tab is placed again; the bar and the target keep their layout.
        placeTab(s);
        invalidate();
        if (s.pastTrigger()) {
            triggered = true;
            if (listener != null) listener.onTrigger(this, s.handle);
        }
    }
}
