@file:JvmName("SpanKt")

package it.valrebex.app.smartstoves.utils

/**
 * Runs init with the new Span as its receiver.
 */
fun span(init: Span.() -> Unit) = Span().apply(init)
