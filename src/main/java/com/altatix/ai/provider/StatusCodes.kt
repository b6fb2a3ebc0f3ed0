package com.altatix.ai.provider

/** Finds HTTP status codes in error texts. */
object StatusCodes {
    /** Whether [text] names [code] as a number of its own, not as part of a longer one. */
    fun mentions(text: String, code: Int): Boolean = Regex("""(?<!\d)$code(?!\d)""").containsMatchIn(text)
}
