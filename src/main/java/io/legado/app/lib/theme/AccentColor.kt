package io.legado.app.lib.theme

import android.content.Context

/**
 * 当前 Context 主题的强调色（android.R.attr.colorAccent）。
 */
fun Context.getAccentColor(): Int {
    val attrs = theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
    return try {
        attrs.getColor(0, 0)
    } finally {
        attrs.recycle()
    }
}
