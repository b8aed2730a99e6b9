/*
 * Turns vertical drags into refresh and load-more cycles by shifting its children rather than
 * scrolling them. Each touch move goes through startDragIfPulled, which picks a direction only
 * while the state is None and the content cannot scroll that way. While dragging, the offset is
 * kept in dragOffset; otherwise offset() derives it from the state, and onLayout applies it to the
 * content, header and footer together. Releasing past triggerDistance sets Refreshing or Loading
 * and calls the listener. Only the finish methods return the state to None, so no further pull
 * starts until one of them is called.
 */
package com.common.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.common.refresh.layout.api.RefreshLayout;
import com.common.refresh.layout.constants.RefreshState;
import com.common.refresh.layout.footer.ClassicsFooter;
import com.common.refresh.layout.header.MaterialHeader;
import com.common.refresh.layout.listener.OnLoadMoreListener;
import com.common.refresh.layout.listener.OnRefreshListener;

/**
 * Holds one content view, with an optional MaterialHeader above it and ClassicsFooter below it.
 * Pulling the content down from its top past the trigger distance refreshes; pulling it up from
 * its end, or a RecyclerView content scrolled to its end, loads more. The header (footer) stays
 * shown until finishRefresh (finishLoadMore). After finishLoadMoreWithNoMoreData nothing loads
 * until the next refresh ends.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /**
     * The last MaterialHeader child added, or null.
     */
    private View header;
    private View footer;
    /**
     * The first child that is neither header nor footer; any later such child is measured but
     * never laid out.
     */
    private View content;
    private RefreshState state = RefreshState.None;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private boolean noMoreData;
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    private final int touchSlop;
    /**
     * 56dp in pixels, compared with the content offset rather than with the finger's travel; at
     * density 2.0 this is 112 px.
     */
    private final int triggerDistance;
    /**
     * Every move is measured from the last ACTION_DOWN, not from the point where the drag
     * direction was chosen.
     */
    private float downY;
    /** 1 while pulling down, -1 while pulling up, 0 otherwise. */
    private int dragging;
    private int dragOffset;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (56 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof MaterialHeader) {
            header = child;
        } else if (child instanceof ClassicsFooter) {
            footer = child;
        } else if (content == null) {
            content = child;
            // A RecyclerView content can also start loading by scrolling itself to its end, with
            // no pull on this layout.
            if (child instanceof RecyclerView) {
                ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        // A positive dy with no further scroll toward the end means the end has
                        // been reached; canLoadMore stops this from firing again while Loading or
                        // after no-more-data.
                        if (dy > 0 && !recyclerView.canScrollVertically(1) && canLoadMore()) {
                            startLoadMore();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == header) header = null;
        if (child == footer) footer = null;
        if (child == content) content = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        // Every child is measured so that offset() and onLayout know the header and footer
        // heights, but only the content sets this layout's size.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (child == content) {
                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();
            }
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int offset = offset();
        if (content != null) content.layout(0, offset, width, offset + height);
        // The header sits just above the content: hidden at offset 0, and fully shown when the
        // offset equals its height.
        if (header != null) header.layout(0, offset - header.getMeasuredHeight(), width, offset);
        // The footer sits just below the content and comes into view as the offset turns negative.
        if (footer != null) footer.layout(0, height + offset, width, height + offset + footer.getMeasuredHeight());
    }

    /** How far the content is moved down (up when negative). */
    private int offset() {
        // An active drag takes priority over the state, although a drag can only begin while the
        // state is None.
        if (dragging != 0) return dragOffset;
        if (state == RefreshState.Refreshing) return header == null ? 0 : header.getMeasuredHeight();
        if (state == RefreshState.Loading) return footer == null ? 0 : -footer.getMeasuredHeight();
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfPulled(ev.getY() - downY);
        }
        // Once a direction is chosen, this returns true and the rest of the gesture goes to
        // onTouchEvent.
        return dragging != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                startDragIfPulled(dy);
                if (dragging != 0) {
                    // The content moves half the finger's travel and is clamped to the drag
                    // direction, so moving back past the start leaves it at 0; for example,
                    // pulling down with dy 300 gives 150, and dy -40 gives 0.
                    dragOffset = dragging > 0 ? Math.max(0, (int) (dy / 2)) : Math.min(0, (int) (dy / 2));
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The offset as a positive distance in the drag's direction: dragging -1 with
                // dragOffset -130 gives 130.
                int pulled = dragging * dragOffset;
                int direction = dragging;
                dragging = 0;
                dragOffset = 0;
                // A cancel never starts anything; at density 2.0 an up needs 224 px of finger
                // travel to reach the 112 px trigger.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= triggerDistance) {
                    if (direction > 0) startRefresh();
                    else startLoadMore();
                }
                requestLayout();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startDragIfPulled(float dy) {
        // Nothing new starts while refreshing or loading, and a gesture keeps the first direction
        // it picked.
        if (dragging != 0 || state != RefreshState.None) return;
        if (dy > touchSlop && enableRefresh && !canContentScroll(-1)) {
            dragging = 1;
        } else if (dy < -touchSlop && canLoadMore() && !canContentScroll(1)) {
            dragging = -1;
        }
    }

    private boolean canContentScroll(int direction) {
        // With no content, neither direction can scroll, so a pull can start on an empty layout.
        return content != null && content.canScrollVertically(direction);
    }

    private boolean canLoadMore() {
        return enableLoadMore && !noMoreData && state == RefreshState.None;
    }

    private void startRefresh() {
        // The state is set before the listener runs, so calling finishRefresh inside onRefresh
        // ends the cycle at once.
        state = RefreshState.Refreshing;
        requestLayout();
        if (onRefreshListener != null) onRefreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        state = RefreshState.Loading;
        setFooterText(ClassicsFooter.TEXT_LOADING);
        requestLayout();
        if (onLoadMoreListener != null) onLoadMoreListener.onLoadMore(this);
    }

    private void setFooterText(String text) {
        if (footer instanceof ClassicsFooter) ((ClassicsFooter) footer).setText(text);
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (!enableRefresh || state != RefreshState.None) return false;
        startRefresh();
        return true;
    }

    /** Ends a refresh; loading more is possible again. */
    @Override
    public RefreshLayout finishRefresh() {
        if (state == RefreshState.Refreshing) {
            state = RefreshState.None;
            noMoreData = false;
            setFooterText(ClassicsFooter.TEXT_PULL);
            requestLayout();
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        if (state == RefreshState.Loading) {
            state = RefreshState.None;
            setFooterText(ClassicsFooter.TEXT_PULL);
            requestLayout();
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        // The flag is set even when no load is running, so the call also takes effect outside a
        // load.
        noMoreData = true;
        finishLoadMore();
        // This runs after finishLoadMore, whose own text reset would otherwise overwrite it.
        setFooterText(ClassicsFooter.TEXT_NO_MORE);
        return this;
    }

    @Override
    public RefreshState getState() {
        return state;
    }
}
