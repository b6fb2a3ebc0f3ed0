package com.altatix.agent.runtime

import com.altatix.client.response.AgentChangeResponse
import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import java.nio.file.Files
import java.nio.file.Path

// Diff model: path + kind + capped diff lines. change() builds a unified diff
// from two snapshots; fromAgent() takes one the agent already computed.
internal object FileDiff {
    const val MAX_LINES = 1500
    /**
     * Size cap in bytes. Files above it are not read, and read() returns null.
     */
    const val MAX_KEPT = 2_000_000

    @Suppress("TooGenericExceptionCaught")
    fun read(file: Path): String? = try {
        if (Files.isRegularFile(file) && Files.size(file) <= MAX_KEPT) {
            val bytes = Files.readAllBytes(file)
            // A NUL byte within the first 8000 bytes marks the file as binary. CRLF is folded to
            // LF, so line-ending changes alone do not show up as edits.
            val binary = bytes.take(8000).any { it.toInt() == 0 }
            if (binary) null else String(bytes, Charsets.UTF_8).replace("\r\n", "\n")
        } else {
            null
        }
    } catch (_: Throwable) {
        null
    }

    fun change(
        path: String,
        before: String?,
        after: String?,
        inside: Boolean,
        revertible: Boolean,
    ): AgentChangeResponse {
        val kind = when {
            // When both snapshots are null this is still "add", with an empty diff.
            before == null -> "add"
            after == null -> "delete"
            else -> "update"
        }
        val old = before?.let(::lines).orEmpty()
        val new = after?.let(::lines).orEmpty()
        val patch = DiffUtils.diff(old, new)
        // drop(2) strips the "--- a" and "+++ b" header lines; restore() puts them back before
        // parsing. Three lines of context are kept.
        val diff = UnifiedDiffUtils.generateUnifiedDiff("a", "b", old, patch, 3).drop(2)
        return AgentChangeResponse(
            path = path,
            kind = kind,
            added = patch.deltas.sumOf { it.target.size() },
            removed = patch.deltas.sumOf { it.source.size() },
            diff = diff.take(MAX_LINES),
            revertible = revertible,
            inside = inside,
        )
    }

    // Build a change straight from a unified diff the agent computed. `kind` is
    // the add/update/delete vocabulary the agent uses; counts are recomputed
    // here rather than trusted.
    fun fromAgent(path: String, kind: String, diff: String, inside: Boolean): AgentChangeResponse {
        // For add and delete, the agent's text is the whole file body, and each line is prefixed
        // with + or -.
        val body = when (kind) {
            "add" -> lines(diff).map { "+$it" }
            "delete" -> lines(diff).map { "-$it" }
            else -> diff.removeSuffix("\n").split('\n').let { all ->
                // File headers come before the first hunk only; inside a hunk, a removed "-- x"
                // line reads "--- x" and stays.
                val head = all.indexOfFirst { it.startsWith("@@") }.takeIf { it >= 0 } ?: all.size
                all.take(head).filter { l ->
                    !l.startsWith("--- ") && !l.startsWith("+++ ") &&
                        !l.startsWith("diff --git") && !l.startsWith("index ")
                } + all.drop(head)
            }
        }
        // Counted before the MAX_LINES cap. Hunk headers starting with @@ match neither prefix.
        val added = body.count { it.startsWith("+") }
        val removed = body.count { it.startsWith("-") }
        // A file created or removed outright has no @@ hunk of its own, so one
        // is synthesised to carry the line counts; otherwise the hunk headers
        // the agent already produced are kept as-is.
        val lines = when (kind) {
            "add" -> listOf("@@ -0,0 +1,$added @@") + body
            "delete" -> listOf("@@ -1,$removed +0,0 @@") + body
            else -> body
        }
        return AgentChangeResponse(
            path = path,
            kind = kind,
            added = added,
            removed = removed,
            diff = lines.take(MAX_LINES),
            revertible = false,
            inside = inside,
        )
    }

    // Rebuild the file as it was before the edit, or null when the diff no
    // longer applies cleanly to `after`.
    @Suppress("TooGenericExceptionCaught")
    fun restore(after: String, diff: List<String>): String? = try {
        // The parser expects file headers, which change() dropped, so placeholder ones are put
        // back here.
        val patch = UnifiedDiffUtils.parseUnifiedDiff(listOf("--- a", "+++ b") + diff)
        val before = patch.restore(lines(after))
        // Re-apply the patch to the restored file and demand `after` back, which
        // checks the hunk's own context lines.
        val round = DiffUtils.patch(before, patch)
        if (round != lines(after)) {
            null
        } else {
            // The trailing newline follows `after`: "x\n" restores to text ending in "\n".
            before.joinToString("\n") + if (after.endsWith("\n")) "\n" else ""
        }
    } catch (_: Throwable) {
        // A malformed diff is the same answer as an inapplicable one.
        null
    }

    // Splits text into lines, ignoring one trailing newline. An empty string has
    // no lines, while "\n" is a single empty line.
    fun lines(text: String): List<String> {
        val body = text.removeSuffix("\n")
        // Examples: "a\nb\n" gives [a, b], "" gives [], and "\n" gives [""].
        return if (body.isEmpty() && text.isEmpty()) emptyList() else body.split('\n')
    }
}
