/*
 * Builds a styled Spannable through a receiver block: each styling call records the builder
 * length, runs its block, then spans exactly the text appended meanwhile, so blocks nest. build
 * hands back the builder itself, not a copy.
 */
package it.valrebex.app.smartstoves.utils

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan

/**
 * Styled text: `+"text"` appends, and each styling block applies its span to the text appended
 * inside it.
 */
class Span {
    private val builder = SpannableStringBuilder()

    operator fun String.unaryPlus() {
        builder.append(this)
    }

    fun superscript(init: Span.() -> Unit) = styled(SuperscriptSpan(), init)

    fun relativeSize(proportion: Float, init: Span.() -> Unit) = styled(RelativeSizeSpan(proportion), init)

    private fun styled(what: Any, init: Span.() -> Unit) {
        val start = builder.length
        init()
        // For example, +"20" then superscript { +"°C" } spans 2 to 4; the exclusive flags keep
        // text appended later outside the span.
        builder.setSpan(what, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun build(): Spannable = builder
}

fun span(init: Span.() -> Unit) = Span().apply(init)
