/*
 * Builds the opening prompt for an agent working in a newly made, empty project folder. The prompt
 * is a fixed Markdown brief on scaffolding, version pinning, testing and Bazel setup, followed by
 * the person's request under its own heading.
 */
package com.altatix.agent

object NewProjectBrief {
    /**
     * trimIndent removes the shared leading indentation and the blank first and last lines, so the
     * text starts at the heading and ends with no trailing newline.
     */
    val BRIEF =
        """
        # A new project

        This folder was just made, empty, for a new project. Create it here as the person asks below.

        - Work only inside this folder.
        - Use the stack's official generator when there is one (`gradle init`, `mvn archetype:generate`, `npm create vite`,
          `go mod init`, `uv init`, `cargo new`), then shape what it made. Use the build's wrapper where it has one
          (`gradlew`, `mvnw`), and put it in the project.
        - Pin versions: a lockfile, a version catalog, `.nvmrc`, `.bazelversion`, as the stack does it.
        - Write a `.gitignore`, and a short README that says how to build, test and run it.
        - Write one small test. Build, and run the tests, until they pass. If one cannot pass, say why.
        - Do not commit: the person reviews the files first.
        - When asked for a choice you can default sensibly, default it and say what you picked.
        - Finish by saying how to build, test and run the project, as commands.

        When the person asks for Bazel:
        - Use Bzlmod: a `MODULE.bazel` with dependencies from the Bazel Central Registry, and no `WORKSPACE` file.
        - Pin Bazel in `.bazelversion` (a current LTS release) and run it through Bazelisk (`bazel` or `bazelisk`). If
          neither is installed, ask to install Bazelisk (`brew install bazelisk`, or `npm install -g @bazel/bazelisk`).
        - Use each language's standard rules: `rules_java` with `rules_jvm_external` for Maven dependencies, `rules_kotlin`,
          `aspect_rules_js` and `aspect_rules_ts` with pnpm, `rules_go` with `gazelle`, `rules_python`, `rules_rust`.
        - Write a `.bazelrc`, and put `bazel-*` and `user.bazelrc` in `.gitignore`.
        - Give each package a `BUILD.bazel` with its binary or library target and a test target.
        - It is done when `bazel build //...` and `bazel test //...` pass.
        """.trimIndent()

    /**
     * The request is trimmed and set off by blank lines, so "  add a CLI " ends the message with
     * the heading, a blank line, then "add a CLI". A blank request leaves the heading followed by
     * two newlines.
     */
    fun message(words: String): String = BRIEF + "\n\n# What the person asked for\n\n" + words.trim()
}
