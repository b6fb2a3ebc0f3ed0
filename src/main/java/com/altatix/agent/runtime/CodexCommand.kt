package com.altatix.agent.runtime

// Turns a Codex command into the command line to show. A `<shell> -lc 'script'`
// wrapper is peeled off and only its script is kept; anything else is joined
// or passed through as it is.
internal object CodexCommand {
    // Shells and flags recognised as a `<shell> <flag> <script>` wrapper.
    private val shells = setOf("/bin/sh", "/bin/bash", "/bin/zsh", "/usr/bin/sh", "/usr/bin/bash", "/usr/bin/zsh")
    private val flags = setOf("-lc", "-c")

    // Characters, besides letters and digits, accepted outside quotes.
    private const val bare = "_-./:=@+,%"

    // The script of a shell wrapper, else the words shell-quoted and joined.
    fun line(argv: List<String>): String = script(argv) ?: argv.joinToString(" ") { shellWord(it) }

    // A pre-quoted string. Returns the script when it is a shell call; falls back
    // to the string untouched when it is not one or its quoting is not understood.
    fun line(joined: String): String {
        // Only a string that parses cleanly and is exactly a shell wrapper is replaced by its
        // script; everything else is returned as given.
        words(joined)?.let { script(it)?.let { s -> return s } }
        return joined
    }

    // The script of a `<shell> <flag> <script>` call, or null when the argv is
    // not that exact shell invocation.
    private fun script(argv: List<String>): String? =
        if (argv.size == 3 && argv[0] in shells && argv[1] in flags) argv[2] else null

    // Parse the pre-quoted string back into its argv, honouring shlex quoting.
    // Returns null on anything it does not recognise so the caller keeps the
    // original string instead of guessing. Unescaped $ and ` inside double
    // quotes are refused, since a shell would expand them.
    private fun words(joined: String): List<String>? {
        val out = ArrayList<String>()
        // Null means no word has started yet, so runs of spaces add nothing, while a quoted empty
        // string such as '' still yields one empty argument.
        var word: StringBuilder? = null
        var i = 0
        while (i < joined.length) {
            when (val c = joined[i]) {
                ' ' -> {
                    word?.let { out.add(it.toString()) }
                    word = null
                }
                '\'' -> {
                    // Single quotes take everything up to the next quote literally, with no
                    // escapes; an unclosed quote refuses the whole string.
                    val close = joined.indexOf('\'', i + 1)
                    if (close < 0) return null
                    word = (word ?: StringBuilder()).append(joined, i + 1, close)
                    // Left on the closing quote; the shared step at the end of the loop moves past
                    // it.
                    i = close
                }
                '"' -> {
                    val b = word ?: StringBuilder()
                    i += 1
                    // Exits with i on the closing quote, which the shared step below then skips.
                    while (true) {
                        val d = joined.getOrNull(i) ?: return null
                        if (d == '"') break
                        when (d) {
                            '$', '`' -> return null
                            '\\' -> {
                                val n = joined.getOrNull(i + 1) ?: return null
                                // Only these four escapes are accepted; any other backslash pair
                                // is refused rather than interpreted.
                                if (n == '$' || n == '`' || n == '"' || n == '\\') b.append(n) else return null
                                i += 2
                            }
                            else -> { b.append(d); i++ }
                        }
                    }
                    word = b
                }
                else -> {
                    // Tabs, bare backslashes, globs and other shell metacharacters outside quotes
                    // refuse the parse.
                    if (!c.isLetterOrDigit() && c !in bare) return null
                    word = (word ?: StringBuilder()).append(c)
                }
            }
            i += 1
        }
        word?.let { out.add(it.toString()) }
        return out
    }
}
