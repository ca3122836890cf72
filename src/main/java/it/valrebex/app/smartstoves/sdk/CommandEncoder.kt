package it.valrebex.app.smartstoves.sdk

import android.util.Base64

/**
 * Transport encoding of a command's text payload (the chrono program in "SET JTMR <payload>" and the
 * TIMER value of the reply): its UTF-8 bytes in standard Base64 without line breaks, a token with no
 * spaces.
 */
object CommandEncoder {
    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    fun decode(text: String): String = String(Base64.decode(text, Base64.NO_WRAP), Charsets.UTF_8)
}
