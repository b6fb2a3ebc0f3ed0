package com.altatix.ai.provider.cli

/** Splits a command line into words as a POSIX shell quotes them. */
object CommandLine {
    /** The words of [text]; throws IllegalArgumentException on an unclosed quote or a trailing backslash. */
    fun split(text: String): List<String> {
        val words = ArrayList<String>()
        var word: StringBuilder? = null
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> {
                    word?.let { words.add(it.toString()) }
                    word = null
                }
                c == '\'' -> {
                    val close = text.indexOf('\'', i + 1)
                    require(close >= 0) { "a ' quote is not closed" }
                    word = (word ?: StringBuilder()).append(text, i + 1, close)
                    i = close
                }
                c == '"' -> {
                    val b = word ?: StringBuilder()
                    i++
                    while (true) {
                        require(i < text.length) { "a \" quote is not closed" }
                        val d = text[i]
                        if (d == '"') break
                        if (d == '\\' && i + 1 < text.length && text[i + 1] in "\"\\$`") i++
                        b.append(text[i])
                        i++
                    }
                    word = b
                }
                c == '\\' -> {
                    require(i + 1 < text.length) { "a \\ ends the line" }
                    word = (word ?: StringBuilder()).append(text[++i])
                }
                else -> word = (word ?: StringBuilder()).append(c)
            }
            i++
        }
        word?.let { words.add(it.toString()) }
        return words
    }
}
