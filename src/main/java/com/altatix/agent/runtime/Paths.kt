package com.altatix.agent.runtime

import java.nio.file.Path

/**
 * Paths, measured against the folder the agent is working in.
 *
 * A path may come back absolute or relative, and the same place may have two spellings,
 * such as when the folder runs through a link; both spellings count as inside.
 */
class Paths(val root: Path) {

  // The folder with links resolved; falls back to the normalized absolute path when it
  // cannot be resolved, e.g. because it does not exist yet.
  private val real: Path = runCatching { root.toRealPath() }.getOrElse { root.toAbsolutePath().normalize() }

  /** Resolved against the folder. */
  fun absolute(path: String): Path = root.resolve(path).normalize()

  /** Somewhere inside the folder, yes or no. */
  fun inside(file: Path): Boolean {
    val given = file.toAbsolutePath().normalize()
    // Path.startsWith compares whole name elements, so /w/bc is not inside /w/b. Either spelling
    // of the folder counts.
    return given.startsWith(root.toAbsolutePath().normalize()) || given.startsWith(real)
  }

  /**
   * As the chat should see it: the folder knocked off. Tries `root` then `real`.
   * Paths under neither are returned as given.
   */
  fun show(path: String?): String? {
    if (path == null || path.isBlank()) {
      return path
    }
    // Made absolute again because root itself may be relative.
    val given = absolute(path).toAbsolutePath().normalize()
    return when {
      // The folder itself shows as "."; with root /w, /w/src/A.kt shows as src/A.kt.
      given.startsWith(root.toAbsolutePath().normalize()) ->
        root.toAbsolutePath().normalize().relativize(given).toString().ifEmpty { "." }
      given.startsWith(real) -> real.relativize(given).toString().ifEmpty { "." }
      else -> path
    }
  }
}
