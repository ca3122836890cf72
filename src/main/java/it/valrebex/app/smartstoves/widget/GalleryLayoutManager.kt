package it.valrebex.app.smartstoves.widget

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A carousel: items in one row (orientation 0, horizontal) or column (1, vertical), the first and
 * last able to reach the centre, scrolls snapping an item to the centre. The centred item is the
 * selected one, reported when the scroll settles (or while it moves when callbackInFling is set).
 * Kotlin, not Java: kotlinc 1.2 cannot read android.view.View in Java sources' signatures here.
 */
class GalleryLayoutManager(orientation: Int) : LinearLayoutManager(null, orientation, false) {

    /** fraction: the item's distance from the centre in item sizes, -1 to 1, 0 when centred. */
    class ItemTransformer(val transformItem: (layoutManager: GalleryLayoutManager, item: View, fraction: Float) -> Unit)

    private var recyclerView: RecyclerView? = null
    private var itemTransformer: ItemTransformer? = null
    private var onItemSelected: ((recyclerView: RecyclerView, item: View, position: Int) -> Unit)? = null
    private var callbackInFling = false
    private var selectedPosition = RecyclerView.NO_POSITION
    private var endItemSize = 0

    fun attach(recyclerView: RecyclerView, selectedPosition: Int = 0) {
        this.recyclerView = recyclerView
        recyclerView.layoutManager = this
        LinearSnapHelper().attachToRecyclerView(recyclerView)
        scrollToPositionWithOffset(Math.max(0, selectedPosition), 0)
    }

    fun setCallbackInFling(callbackInFling: Boolean) {
        this.callbackInFling = callbackInFling
    }

    fun setItemTransformer(itemTransformer: ItemTransformer) {
        this.itemTransformer = itemTransformer
    }

    fun setItemTransformer(transformItem: (GalleryLayoutManager, View, Float) -> Unit) = setItemTransformer(ItemTransformer(transformItem))

    fun setOnItemSelectedListener(onItemSelected: (recyclerView: RecyclerView, item: View, position: Int) -> Unit) {
        this.onItemSelected = onItemSelected
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (!state.isPreLayout) {
            endItemSize = 0
            if (state.itemCount > 0) {
                detachAndScrapAttachedViews(recycler)
                val first = measureItem(recycler, 0)
                endItemSize = Math.min(first, measureItem(recycler, state.itemCount - 1))
            }
        }
        super.onLayoutChildren(recycler, state)
    }

    /** The item's size along the scroll axis; the view goes back to the scrap. */
    private fun measureItem(recycler: RecyclerView.Recycler, position: Int): Int {
        val view = recycler.getViewForPosition(position)
        addView(view)
        measureChildWithMargins(view, 0, 0)
        val size = if (orientation == HORIZONTAL) getDecoratedMeasuredWidth(view) else getDecoratedMeasuredHeight(view)
        detachAndScrapView(view, recycler)
        return size
    }

    /** The same room before the first and after the last item, so that each can sit in the centre. */
    private fun centringPadding(size: Int, padding: Int) = if (endItemSize == 0) padding else Math.max(padding, (size - endItemSize) / 2)

    override fun getPaddingLeft() = if (orientation == HORIZONTAL) centringPadding(width, super.getPaddingLeft()) else super.getPaddingLeft()

    override fun getPaddingRight() = if (orientation == HORIZONTAL) centringPadding(width, super.getPaddingRight()) else super.getPaddingRight()

    override fun getPaddingTop() = if (orientation == VERTICAL) centringPadding(height, super.getPaddingTop()) else super.getPaddingTop()

    override fun getPaddingBottom() = if (orientation == VERTICAL) centringPadding(height, super.getPaddingBottom()) else super.getPaddingBottom()

    override fun onLayoutCompleted(state: RecyclerView.State) {
        super.onLayoutCompleted(state)
        transformItems()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
            super.scrollHorizontallyBy(dx, recycler, state).also { onScrolled() }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
            super.scrollVerticallyBy(dy, recycler, state).also { onScrolled() }

    private fun onScrolled() {
        transformItems()
        if (callbackInFling) selectCentredItem()
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) selectCentredItem()
    }

    /**
     * Scrolls until the item at position sits in the centre. Before the first layout there is no
     * item to scroll by (a smooth scroll would stop at once): that layout centres it instead.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        if (childCount == 0) return scrollToPositionWithOffset(position, 0)
        // The item in the centre is selected already: no scroll follows, so it is reported now.
        val centred = centredItem()
        if (centred != null && getPosition(centred) == position) return select(centred)
        startSmoothScroll(object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int) =
                    (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2
        }.apply { targetPosition = position })
    }

    private fun distanceFromCentre(child: View) = if (orientation == HORIZONTAL)
        (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - width / 2f
    else
        (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f - height / 2f

    private fun transformItems() {
        val transformer = itemTransformer ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)!!
            val size = if (orientation == HORIZONTAL) getDecoratedMeasuredWidth(child) else getDecoratedMeasuredHeight(child)
            val fraction = if (size == 0) 0f else distanceFromCentre(child) / size
            transformer.transformItem(this, child, Math.max(-1f, Math.min(1f, fraction)))
        }
    }

    private fun centredItem() = (0 until childCount).map { getChildAt(it)!! }.minBy { Math.abs(distanceFromCentre(it)) }

    private fun selectCentredItem() {
        val centred = centredItem() ?: return
        if (getPosition(centred) != selectedPosition) select(centred)
    }

    private fun select(item: View) {
        selectedPosition = getPosition(item)
        onItemSelected?.invoke(recyclerView!!, item, selectedPosition)
    }
}
