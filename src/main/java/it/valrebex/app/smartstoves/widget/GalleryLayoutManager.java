package it.valrebex.app.smartstoves.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A carousel: items in one row (orientation 0, horizontal) or column (1, vertical), the first and
 * last able to reach the centre, scrolls snapping an item to the centre. The centred item is the
 * selected one, reported when the scroll settles (or while it moves when callbackInFling is set).
 */
public class GalleryLayoutManager extends LinearLayoutManager {

    public interface ItemTransformer {
        /** fraction: the item's distance from the centre in item sizes, -1 to 1, 0 when centred. */
        void transformItem(GalleryLayoutManager layoutManager, View item, float fraction);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(RecyclerView recyclerView, View item, int position);
    }

    private RecyclerView recyclerView;
    private ItemTransformer itemTransformer;
    private OnItemSelectedListener onItemSelectedListener;
    private boolean callbackInFling;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private int endItemSize;

    public GalleryLayoutManager(int orientation) {
        super(null, orientation, false);
    }

    public void attach(RecyclerView recyclerView) {
        attach(recyclerView, 0);
    }

    public void attach(RecyclerView recyclerView, int selectedPosition) {
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(this);
        new LinearSnapHelper().attachToRecyclerView(recyclerView);
        scrollToPositionWithOffset(Math.max(0, selectedPosition), 0);
    }

    public void setCallbackInFling(boolean callbackInFling) {
        this.callbackInFling = callbackInFling;
    }

    public void setItemTransformer(ItemTransformer itemTransformer) {
        this.itemTransformer = itemTransformer;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!state.isPreLayout()) {
            endItemSize = 0;
            if (state.getItemCount() > 0) {
                detachAndScrapAttachedViews(recycler);
                int first = measureItem(recycler, 0);
                endItemSize = Math.min(first, measureItem(recycler, state.getItemCount() - 1));
            }
        }
        super.onLayoutChildren(recycler, state);
    }

    /** The item's size along the scroll axis; the view goes back to the scrap. */
    private int measureItem(RecyclerView.Recycler recycler, int position) {
        View view = recycler.getViewForPosition(position);
        addView(view);
        measureChildWithMargins(view, 0, 0);
        int size = getOrientation() == HORIZONTAL ? getDecoratedMeasuredWidth(view) : getDecoratedMeasuredHeight(view);
        detachAndScrapView(view, recycler);
        return size;
    }

    /** The same room before the first and after the last item, so that each can sit in the centre. */
    private int centringPadding(int size, int padding) {
        return endItemSize == 0 ? padding : Math.max(padding, (size - endItemSize) / 2);
    }

    @Override
    public int getPaddingLeft() {
        return getOrientation() == HORIZONTAL ? centringPadding(getWidth(), super.getPaddingLeft()) : super.getPaddingLeft();
    }

    @Override
    public int getPaddingRight() {
        return getOrientation() == HORIZONTAL ? centringPadding(getWidth(), super.getPaddingRight()) : super.getPaddingRight();
    }

    @Override
    public int getPaddingTop() {
        return getOrientation() == VERTICAL ? centringPadding(getHeight(), super.getPaddingTop()) : super.getPaddingTop();
    }

    @Override
    public int getPaddingBottom() {
        return getOrientation() == VERTICAL ? centringPadding(getHeight(), super.getPaddingBottom()) : super.getPaddingBottom();
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        transformItems();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        onScrolled();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        onScrolled();
        return scrolled;
    }

    private void onScrolled() {
        transformItems();
        if (callbackInFling) selectCentredItem();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) selectCentredItem();
    }

    /** Scrolls until the item at position sits in the centre. */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private float distanceFromCentre(View child) {
        return getOrientation() == HORIZONTAL
                ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - getWidth() / 2f
                : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f - getHeight() / 2f;
    }

    private void transformItems() {
        if (itemTransformer == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float size = getOrientation() == HORIZONTAL ? getDecoratedMeasuredWidth(child) : getDecoratedMeasuredHeight(child);
            float fraction = size == 0 ? 0 : distanceFromCentre(child) / size;
            itemTransformer.transformItem(this, child, Math.max(-1f, Math.min(1f, fraction)));
        }
    }

    private void selectCentredItem() {
        View centred = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (centred == null || Math.abs(distanceFromCentre(child)) < Math.abs(distanceFromCentre(centred))) centred = child;
        }
        if (centred == null || getPosition(centred) == selectedPosition) return;
        selectedPosition = getPosition(centred);
        if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(recyclerView, centred, selectedPosition);
    }
}
