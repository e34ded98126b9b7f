/*
 * Stand-in for androidx.swiperefreshlayout (served only from Google's Maven repository, out of
 * reach here), written from AnaEtkinlik's calls: only the members it uses. A downward drag past
 * a threshold, while the child cannot scroll up, starts refreshing and calls the listener; while
 * refreshing, a small spinner shows at the top.
 */
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar

class SwipeRefreshLayout(context: Context) : FrameLayout(context) {

    fun interface OnRefreshListener {
        fun onRefresh()
    }

    fun interface OnChildScrollUpCallback {
        fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean
    }

    private val density = resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val threshold = 64 * density
    private val spinnerBackground = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    private val spinner = ProgressBar(context).apply {
        isIndeterminate = true
        visibility = View.GONE
        background = spinnerBackground
        elevation = 6 * density // drawn above the child
    }
    private var listener: OnRefreshListener? = null
    private var scrollUpCallback: OnChildScrollUpCallback? = null
    private var downY = 0f
    private var dragging = false

    var isRefreshing = false
        set(value) {
            field = value
            // The spinner shows only while refreshing is set here, while the real widget also
            // shows it following the finger during the drag.
            spinner.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        val size = (40 * density).toInt()
        addView(spinner, LayoutParams(size, size, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = (16 * density).toInt()
        })
    }

    fun setColorSchemeColors(vararg colors: Int) {
        // Only the first colour is used here, while the real widget cycles its spinner through all
        // the given colours.
        spinner.indeterminateTintList = ColorStateList.valueOf(colors[0])
    }

    fun setProgressBackgroundColorSchemeColor(color: Int) = spinnerBackground.setColor(color)

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    fun setOnChildScrollUpCallback(callback: OnChildScrollUpCallback?) {
        scrollUpCallback = callback
    }

    private fun canChildScrollUp(): Boolean {
        val child = (0 until childCount).map(::getChildAt).firstOrNull { it !== spinner }
        return scrollUpCallback?.canChildScrollUp(this, child) ?: (child?.canScrollVertically(-1) == true)
    }

    private fun track(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = e.y; dragging = false }
            MotionEvent.ACTION_MOVE -> if (!dragging && !isRefreshing && e.y - downY > touchSlop) {
                dragging = !canChildScrollUp()
            }
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        track(e)
        return dragging
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        track(e)
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (dragging && e.actionMasked == MotionEvent.ACTION_UP && e.y - downY > threshold) {
                isRefreshing = true
                listener?.onRefresh()
            }
            dragging = false
        }
        return true
    }
}
