package com.altatix.agent.runtime

/**
 * Which commands may run without asking first.
 *
 * A command is trusted only when it starts with one of the given prefixes and is a single
 * plain command: no pipes, redirects, substitutions, separators or unusual characters
 * outside quotes.
 */
internal object TrustedCommand {

  /**
   * Whether [command] is a single plain command that starts with one of [prefixes].
   *
   * A prefix matches only as whole words: after it the line must end or continue with a
   * space or tab.
   */
  fun allows(command: String, prefixes: List<String>): Boolean {
    val line = command.trim { blank(it) }
    if (line.isEmpty() || '\u0000' in line) return false
    return prefixes.any { rawPrefix ->
      val prefix = rawPrefix.trim { blank(it) }
      prefix.isNotEmpty() &&
        line.startsWith(prefix) &&
        (line.length == prefix.length || line[prefix.length] == ' ' || line[prefix.length] == '\t') &&
        plain(prefix, heredoc = false) // A prefix with an operator in it was never a single command to trust.
    } && plain(line, heredoc = true)
  }

  // One walk over the whole line, quote by quote. Outside quotes only letters, digits,
  // the characters in PLAIN and whitespace are accepted; anything else says no, except a
  // quoted here-document when [heredoc] allows it.

  private enum class State { GAP, WORD, SINGLE, DOUBLE }

  private const val PLAIN = "_-./:=@+,%"

  private fun blank(c: Char): Boolean = c == ' ' || c == '\t' || c == '\n'

  private fun plain(text: String, heredoc: Boolean): Boolean {
    var state = State.GAP
    var i = 0
    fun poised(): Boolean = state == State.GAP || state == State.WORD
    while (i < text.length) {
      val c = text[i]
      when (state) {
        State.GAP, State.WORD -> when {
          c == ' ' || c == '\t' -> state = State.GAP
          c == '\'' -> state = State.SINGLE
          c == '"' -> state = State.DOUBLE
          c.isLetterOrDigit() || c in PLAIN -> state = State.WORD
          // A here-document at the start of a word decides the whole line.
          c == '<' -> return heredoc && state == State.GAP && feedsStdin(text, i)
          else -> return false
        }
        State.SINGLE -> if (c == '\'') state = State.WORD
          // Inside single quotes nothing is special until the closing quote.
        State.DOUBLE -> when (c) {
          '"' -> state = State.WORD
          '\\' -> when (text.getOrNull(i + 1)) {
            // An escape at the end, or one before a newline, `$` or a backquote, is refused;
            // any other escaped character is skipped.
            null, '\n', '$', '`' -> return false
            else -> i++
          }
          '$', '`' -> return false
          else -> {}
        }
      }
      i++
    }
    return poised()
  }

  // `<<'EOF'` or `<<"EOF"`: a here-document whose delimiter is quoted, so its body is not
  // expanded. The delimiter must be letters, digits or underscores.
  private fun feedsStdin(text: String, at: Int): Boolean {
    if (!text.startsWith("<<", at)) return false
    val quote = text.getOrNull(at + 2)?.takeIf { it == '\'' || it == '"' } ?: return false
    val close = text.indexOf(quote, at + 3)
    if (close <= at + 3) return false
    val delimiter = text.substring(at + 3, close)
    if (delimiter.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '_' }) return false
    // Only spaces or tabs may follow the delimiter on its line.
    val newline = text.indexOf('\n', close + 1)
    if (newline < 0 || (close + 1 until newline).any { text[it] != ' ' && text[it] != '\t' }) return false
    // The first line equal to the delimiter must be the last line, so nothing follows the
    // here-document.
    val body = text.substring(newline + 1).split('\n')
    return body.indexOf(delimiter) == body.lastIndex
  }
}
