package io.legado.app.help.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import splitties.init.injectAsAppCtx

/** 电视配置下的六项功能。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvFocusTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // 设备上由 App Startup 注入 appCtx；Robolectric 不启动 provider，这里代劳。
        RuntimeEnvironment.getApplication().injectAsAppCtx()
        activity = launch()
    }

    @Test
    fun highlightFollowsFocus() {
        val first = Button(activity).apply { setPadding(1, 2, 3, 4) }
        val second = Button(activity)
        val firstBackground = first.background
        val secondBackground = second.background
        show(activity, first, second)
        val firstElevation = first.elevation
        activity.installTvFocusHighlight()
        first.requestFocus()
        second.requestFocus()
        settle()

        val highlight = second.background as LayerDrawable
        assertEquals(LayerDrawable::class.java, highlight.javaClass)
        assertEquals(3, highlight.numberOfLayers)
        assertSame(secondBackground, highlight.getDrawable(0))
        val ring = shadowOf(highlight.getDrawable(1) as GradientDrawable)
        val accent = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.colorAccent, it, true) }
        assertEquals(accent.data, ring.strokeColor)
        assertEquals(10 * activity.resources.displayMetrics.density, second.elevation, 0.01f)
        assertEquals(1.08f, second.scaleX, 0.001f)

        assertSame(firstBackground, first.background)
        assertEquals(listOf(1, 2, 3, 4), first.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
        assertEquals(firstElevation, first.elevation, 0.001f)
        assertEquals(1f, first.scaleX, 0.001f)
    }

    @Test
    fun highlightSkipsEditTextAndPlainDecoration() {
        val edit = EditText(activity)
        val label = View(activity).apply { isFocusable = true; background = ColorDrawable(Color.RED) }
        show(activity, edit, label)
        for (view in listOf(edit, label)) {
            val background = view.background
            view.applyFocusHighlight()
            settle()
            assertSame(background, view.background)
            assertEquals(1f, view.scaleX, 0.001f)
        }
    }

    @Test
    fun highlightOnlyScalesSeekBar() {
        val seekBar = SeekBar(activity)
        val background = seekBar.background
        show(activity, seekBar)
        seekBar.applyFocusHighlight()
        settle()
        assertSame(background, seekBar.background)
        assertEquals(1.08f, seekBar.scaleX, 0.001f)
        seekBar.clearFocusHighlight()
        settle()
        assertEquals(1f, seekBar.scaleX, 0.001f)
    }

    @Test
    fun highlightAppliedTwiceRestoresOriginal() {
        val button = Button(activity)
        val background = button.background
        show(activity, button)
        button.applyFocusHighlight()
        button.applyFocusHighlight()
        button.clearFocusHighlight()
        assertSame(background, button.background)
    }

    @Test
    fun highlightSwitchedOff() {
        val button = Button(activity)
        val background = button.background
        show(activity, button)
        enabled = false
        try {
            assertFalse(isEnabled(activity))
            button.applyFocusHighlight()
            assertSame(background, button.background)
        } finally {
            enabled = true
        }
    }

    @Test
    fun highlightScrollsRecyclerViewItemIntoView() {
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 5
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(activity).apply {
                        isFocusable = true
                        layoutParams = RecyclerView.LayoutParams(100, 80)
                    }) {}
            }
        }
        activity.setContentView(list, ViewGroup.LayoutParams(100, 100))
        settle()
        val item = list.getChildAt(1)
        assertTrue(item.bottom > list.height)
        item.applyFocusHighlight()
        settle()
        assertTrue(item.bottom <= list.height)
    }

    @Test
    fun softInputShownOnTv() {
        val edit = EditText(ContextThemeWrapper(activity, 0))
        show(activity, edit)
        activity.window.addFlags(FLAG_ALT_FOCUSABLE_IM)
        edit.showSoftInputForTv()
        settle()
        assertEquals(0, activity.window.attributes.flags and FLAG_ALT_FOCUSABLE_IM)
        assertTrue(edit.isFocused)
        assertTrue(keyboardShown())
    }

    @Test
    fun dialogInputShowsKeyboard() {
        val dialog = Dialog(activity)
        val edit = EditText(dialog.context)
        dialog.setContentView(edit)
        dialog.show()
        dialog.window!!.addFlags(FLAG_ALT_FOCUSABLE_IM)
        dialog.focusAndShowInput(edit)
        settle()
        assertEquals(0, dialog.window!!.attributes.flags and FLAG_ALT_FOCUSABLE_IM)
        assertTrue(edit.isFocused)
        assertTrue(keyboardShown())
    }

    @Test
    fun makeFocusableForRemote() {
        val view = View(activity).apply { isFocusableInTouchMode = true }
        view.makeFocusable()
        assertTrue(view.isFocusable)
        assertTrue(view.isClickable)
        assertFalse(view.isFocusableInTouchMode)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, view.importantForAccessibility)
    }

    @Test
    fun firstFocusSkipsEditText() {
        val content = show(activity, EditText(activity), Button(activity), Button(activity))
        content.requestFirstFocus()
        assertTrue(content.getChildAt(1).isFocused)
    }

    @Test
    fun firstFocusKeepsFocusUnlessForced() {
        val content = show(activity, Button(activity), Button(activity))
        val second = content.getChildAt(1)
        second.requestFocus()
        content.requestFirstFocus()
        assertTrue(second.isFocused)
        content.requestFirstFocus(force = true)
        assertTrue(content.getChildAt(0).isFocused)
    }

    @Test
    fun detectsTelevision() {
        assertTrue(isEnabled(activity))
        assertTrue(activity.isTvDevice())
        assertTrue(activity.isTelevisionUiMode())
    }

    private fun keyboardShown() =
        shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible
}

/** 手机配置下一切保持原样。 */
@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val activity = launch()

    @Test
    fun phoneIsLeftAlone() {
        val first = Button(activity)
        val second = Button(activity)
        val background = second.background
        val content = show(activity, first, second)
        activity.installTvFocusHighlight()
        content.requestFirstFocus()
        assertFalse(first.isFocused)
        second.requestFocus()
        second.applyFocusHighlight()
        settle()
        assertSame(background, second.background)
        assertEquals(1f, second.scaleX, 0.001f)
    }

    @Test
    fun detectsPhone() {
        assertFalse(isEnabled(activity))
        assertFalse(isEnabled(null))
        assertFalse(activity.isTvDevice())
        assertFalse(activity.isTelevisionUiMode())
    }
}

private fun launch(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

private fun show(activity: Activity, vararg views: View): LinearLayout {
    val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    views.forEach(content::addView)
    activity.setContentView(content)
    settle()
    return content
}

private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
