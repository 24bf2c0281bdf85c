package io.legado.app.help.tv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.SeekBar

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import io.legado.app.lib.theme.getAccentColor
import io.legado.app.utils.activity

import splitties.systemservices.getSystemService

/**
 * 电视横屏下焦点必显的可见反馈。
 *
 * 系统默认的 focus indicator 在很多主题下肉眼看不见，遥控器操作容易"找不到焦点在哪"。
 * 这个工具挂一个全局 OnGlobalFocusChangeListener，焦点真正变化后给新焦点控件叠一层
 *   1) 一个 20% 透明度的白色填充
 *   2) 一圈 5 dp 的主色描边和一圈细白色内描边
 * 并提升 elevation、放大，失焦时还原。仅在 Context 是电视时才生效。
 */

private const val BORDER_WIDTH_DP = 5f
private const val INNER_BORDER_WIDTH_DP = 2f
private const val FOCUS_SCALE = 1.08f
private const val FOCUS_ELEVATION_DP = 10f
private const val ANIM_DURATION = 90L

// 用 INTERNAL key id 区分，与项目其它 setTag 区间错开。
private const val TAG_SAVED_BACKGROUND = -1597440001
/**
 * All three tags are written together in applyFocusHighlight and cleared together in
 * clearFocusHighlight.
 */
private const val TAG_SAVED_PADDING = -1597440002
private const val TAG_SAVED_ELEVATION = -1597440003

//   - false：强制全程禁用焦点框特效
//   - true（默认）：由下面 isEnabled(context) 按 Context.isTv() 判定
var enabled: Boolean = true

/**
 * 原本没有 background 时存入 tag 的占位标记。
 */
private val NO_BACKGROUND = Any()

/**
 * 焦点高亮是否生效：总开关打开且 Context 是电视。
 */
fun isEnabled(context: Context?): Boolean {
    return enabled && context != null && context.isTelevisionUiMode()
}

/**
 * 仅电视设备上的 Window/Root view 调用即可覆盖整个 activity 的可见焦点。
 */
fun Activity.installTvFocusHighlight() {
    // Only views in this window's tree are covered; a Dialog has its own window.
    window.decorView.installTvFocusHighlight()
}

/**
 * 给 view 子树挂焦点高亮监听。建议在 `Activity.onCreate` 拿到 root view 后调用一次。
 */
fun View.installTvFocusHighlight() {
    if (!isEnabled(context)) return
    val root = this
    val listener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        runCatching {
            // Focus events that arrive after the root left its window are ignored.
            if (!root.isAttachedToWindow) return@runCatching
            // The old view is restored before the new one is decorated.
            oldFocus?.clearFocusHighlight()
            newFocus?.applyFocusHighlight()
        }
    }
    // OnGlobalFocusChangeListener 必须在 ViewTreeObserver alive 状态下注册。
    // 注册失败时 runCatching 兜底——失败只是失去焦点高亮这一项增强 UX，不影响功能。
    val registered = runCatching {
        root.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
    }
    // Without a registered listener there is nothing to remove on detach.
    if (registered.isFailure) return

    root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        // Re-attaching does not register the listener again.
        override fun onViewAttachedToWindow(v: View) { /* no-op */ }
        override fun onViewDetachedFromWindow(v: View) {
            // 防 ViewTreeObserver 状态异常抛异常。
            runCatching {
                val observer = v.viewTreeObserver
                if (observer.isAlive) {
                    observer.removeOnGlobalFocusChangeListener(listener)
                }
            }
        }
    })
}

/**
 * 让指定 view（通常是 [EditText]）在电视上弹出输入法。
 *
 * 步骤：
 * 1. `isFocusableInTouchMode = true`：让 View 能直接被 `requestFocus` 成功。
 * 2. 清理 `FLAG_ALT_FOCUSABLE_IM`：防止窗口标志导致 IME 不关联到当前窗口。
 * 3. `view.post { view.requestFocus() + showSoftInput }`：延迟一帧再请求焦点并弹出输入法，
 *    失败时稍后重试一次。
 *
 * 任何一步抛异常都吃掉。
 */
fun View.showSoftInputForTv() {
    isFocusableInTouchMode = true
    // [FLAG_ALT_FOCUSABLE_IM] 会让 Window 避免成为输入法目标窗口，显式清掉。
    runCatching {
        this.activity?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
    }
    requestFocus()
    // Focus is requested again one frame later, after layout, in case the first request was
    // rejected.
    post {
        requestFocus()
        val ok = runCatching {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
            imm.showSoftInput(this, InputMethodManager.SHOW_FORCED)
        }.getOrDefault(false)
        if (!ok) {
            // 第一次没弹出时，150ms 后重试一次。
            postDelayed({
                // The retry's result is ignored; there is no third attempt.
                runCatching {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                    imm.showSoftInput(this, InputMethodManager.SHOW_FORCED)
                }
            }, 150L)
        }
    }
}

/**
 * 清掉 Dialog 窗口的 `FLAG_ALT_FOCUSABLE_IM`，再把焦点交给 [editText] 并弹出 IME。
 */
fun Dialog.focusAndShowInput(editText: View) {
    runCatching {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }
    // 用 View.showSoftInputForTv 处理（它自身已经做了 post + retry）。
    editText.showSoftInputForTv()
}

/**
 * 让 View 可被遥控器聚焦并可点击。
 */
fun View.makeFocusable() {
    isFocusable = true
    isClickable = true
    isFocusableInTouchMode = false  // 触屏时不受触摸唤醒焦点，避免弹键盘
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
}

/**
 * 焦点进入时调用：根据控件类型应用不同的可见反馈。
 *   - SeekBar：只放大 1.08x（滑块本身就有焦点态，不再叠背景）
 *   - 可点击 / 有非纯色背景 / RecyclerView item 本体：描边 + 阴影 + 缩放
 *   - 其余无视觉承载的：跳过
 *   - EditText：跳过
 */
fun View.applyFocusHighlight() {
    if (!enabled || !context.isTelevisionUiMode()) return
    if (this is EditText) return
    if (!isAttachedToWindow) return
    // SeekBar 只做缩放，不改背景和 elevation。
    if (this is SeekBar) {
        // A SeekBar never gets the saved tags, so clearing it only resets the scale.
        runCatching { scaleTo(FOCUS_SCALE) }
        return
    }
    // 没给到背景 / 自身不可点击的纯装饰 view 不要套焦点框。
    if (!isWorthHighlighting()) return
    // TAG_SAVED_BACKGROUND doubles as the "applied" marker. It is never null while a highlight is
    // on, because a missing background is stored as NO_BACKGROUND, so a second focus event cannot
    // save the highlight drawable as the original.
    if (getTag(TAG_SAVED_BACKGROUND) != null) return  // 已应用，幂等
    runCatching {
        val original = this.background
        setTag(TAG_SAVED_BACKGROUND, original ?: NO_BACKGROUND)
        setTag(TAG_SAVED_PADDING, intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom))
        setTag(TAG_SAVED_ELEVATION, ViewCompat.getElevation(this))
        // Assigning a background makes the view take on the drawable's padding, which is why the
        // original padding is saved above and restored on clear.
        background = buildHighlightDrawable(this.background)
        ViewCompat.setElevation(this, FOCUS_ELEVATION_DP * resources.displayMetrics.density)
        scaleTo(FOCUS_SCALE)
        // 焦点 view 在 RecyclerView 里且超出可见高度时，平滑滚回可见区域。
        ensureVisibleInRecyclerView()
    }
}

/**
 * 焦点离开时调用：还原原背景 + padding + elevation + 缩放。
 * SeekBar 跳过背景还原（它本身就没改动过），只重置 scale。
 */
fun View.clearFocusHighlight() {
    if (!enabled || !context.isTelevisionUiMode()) return
    if (this is EditText) return
    if (!isAttachedToWindow) return
    if (this is SeekBar) {
        runCatching { scaleTo(1f) }
        return
    }
    // A view without the marker was skipped by applyFocusHighlight or is already restored, so
    // there is nothing to undo.
    val saved = getTag(TAG_SAVED_BACKGROUND) ?: return
    runCatching {
        // The background goes back first and the padding after, because setting the background can
        // overwrite the padding that is restored next.
        background = when (saved) {
            NO_BACKGROUND -> null
            is Drawable -> saved
            else -> null
        }
        // Clearing the marker lets the next focus on this view build a fresh highlight.
        setTag(TAG_SAVED_BACKGROUND, null)
        (getTag(TAG_SAVED_PADDING) as? IntArray)?.let {
            setPadding(it[0], it[1], it[2], it[3])
        }
        setTag(TAG_SAVED_PADDING, null)
        (getTag(TAG_SAVED_ELEVATION) as? Float)?.let {
            ViewCompat.setElevation(this, it)
        }
        setTag(TAG_SAVED_ELEVATION, null)
        scaleTo(1f)
    }
}

/** 仅当 view 真的是"可交互 / 有背景载体"目标才值得高亮——避免给文本标签套框。 */
private fun View.isWorthHighlighting(): Boolean {
    if (!isFocusable) return false
    if (this.isClickable) return true
    if (background != null && background !is ColorDrawable) return true
    // RecyclerView 子项直接拿自身 layoutParams 是 LayoutParams——一般代表正规列表项，值得高亮。
    if (layoutParams is RecyclerView.LayoutParams) return true
    return false
}

/** 组合一个粗描边 + 淡色填充 + 细白色内描边的 LayerDrawable，保留原有背景。 */
private fun View.buildHighlightDrawable(original: Drawable?): Drawable {
    val accent = context.getAccentColor()
    val density = resources.displayMetrics.density
    // Example: at density 0.75, 5 dp gives 3.75, which truncates to 3 px. The floor of 2 px keeps
    // the accent ring visible at very low density; the inner ring keeps at least 1 px.
    val borderPx = (BORDER_WIDTH_DP * density).toInt().coerceAtLeast(2)
    val innerPx = (INNER_BORDER_WIDTH_DP * density).toInt().coerceAtLeast(1)

    // 1) 外层：20% 透明度白色填充
    val fill = GradientDrawable().apply {
        setColor(0x33FFFFFF)
        cornerRadius = 6f * density
        setStroke(borderPx, accent)   // 粗实线主色描边
    }
    // 2) 内层：细白色描边
    val innerStroke = GradientDrawable().apply {
        setColor(Color.TRANSPARENT)
        cornerRadius = 6f * density
        // 0xCCFFFFFF is a Long literal because it exceeds Int range, so toInt() is needed. Alpha
        // 0xCC is 204/255, about 80%. The 0x33 fill above is 51/255, about 20%.
        setStroke(innerPx, 0xCCFFFFFF.toInt())  // 80% 白色细描边
    }
    // 3) 底层：原始背景
    val base: Drawable = original ?: ColorDrawable(Color.TRANSPARENT)

    return LayerDrawable(arrayOf(base, fill, innerStroke)).apply {
        setPaddingMode(LayerDrawable.PADDING_MODE_STACK)
    }
}

/** 通过 scaleX/scaleY 做缩放，用 animate 缓动。 */
private fun View.scaleTo(scale: Float) {
    // A new call cancels any unfinished scale animation, so rapid focus moves settle on the last
    // target.
    animate().scaleX(scale).scaleY(scale).setDuration(ANIM_DURATION).start()
}

/**
 * 焦点进入一个 RecyclerView 子项时：
 * 若子项的 top/bottom 落在列表可见高度之外，就平滑滚动到该位置。
 */
private fun View.ensureVisibleInRecyclerView() {
    val rv = findParentRecyclerView() ?: return
    val item = rv.findContainingItemView(this) ?: return
    val position = rv.getChildAdapterPosition(item)
    if (position == RecyclerView.NO_POSITION) return
    // The item root is a direct child of the RecyclerView, so its top and bottom are in the
    // list's coordinates even when focus sits on a view nested inside it.
    if (item.top < 0 || item.bottom > rv.height) {
        rv.smoothScrollToPosition(position)
    }
}

private fun View.findParentRecyclerView(): RecyclerView? {
    var p: ViewParent? = parent
    while (p != null) {
        if (p is RecyclerView) return p
        p = p.parent
    }
    return null
}

/**
 * 把焦点给到第一个可 focusable 子 View（EditText 除外）。
 * [force] 为 false 时，只有当前窗口还没有焦点才请求。
 * 不影响手机（isTv 不命中直接放过）。
 */
fun View.requestFirstFocus(force: Boolean = false) {
    if (!isEnabled(context)) return
    val target = findFirstFocusable(this) ?: return
    if (force) {
        target.requestFocus()
    } else if (!target.isFocused && rootView.findFocus() == null) {
        target.requestFocus()
    }
}

fun findFirstFocusable(view: View): View? {
    // Returning null moves the search on to siblings, so initial focus never lands on an EditText.
    if (view is EditText) return null

    // A focusable ViewGroup is returned before any of its children.
    if (view.isFocusable && view.isShown && view.visibility == View.VISIBLE) {
        return view
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            val result = findFirstFocusable(child)
            if (result != null) return result
        }
    }
    return null
}

fun Context.isTvDevice(): Boolean {
    return isTelevisionUiMode()
}

/**
 * 检查当前 Context 的 UI 模式类型是否为电视。
 */
fun Context.isTelevisionUiMode(): Boolean {
    return (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
}
