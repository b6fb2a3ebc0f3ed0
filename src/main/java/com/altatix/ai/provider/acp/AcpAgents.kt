/*
 * Holds one fixed AcpAgentSpec per agent CLI driven over ACP: the program to start, the arguments
 * it is started with, how to install it and sign in, and how a saved session is resumed. The
 * values are plain data; nothing here starts a process or reads the environment. Only CURSOR and
 * OPENCODE set modelsArgs, so the others have no way to list models from their CLI, and only PI
 * sets a resumeCommand that differs from its command.
 */
package com.altatix.ai.provider.acp

/** The agents driven over the Agent Client Protocol. */
object AcpAgents {
    /**
     * The sign-in command is the bare program, so signing in means running the CLI itself once.
     */
    val ANTIGRAVITY = AcpAgentSpec(
        id = "antigravity", label = "Antigravity", command = "agy", acpArgs = listOf("--acp"),
        install = "Install the Antigravity CLI and sign in once.",
        installCommand = "curl -fsSL https://antigravity.google/cli/install.sh | bash",
        signInCommand = "agy", resumeArgs = "--conversation", site = "antigravity.google",
    )
    /**
     * ACP needs two flags here, and resumeArgs is one flag that the session id follows.
     */
    val COPILOT = AcpAgentSpec(
        id = "copilot", label = "Copilot", command = "copilot", acpArgs = listOf("--acp", "--stdio"),
        install = "Install the GitHub Copilot CLI and sign in once.",
        installCommand = "npm install -g @github/copilot",
        signInCommand = "copilot login", resumeArgs = "--resume", site = "github.com/features/copilot/cli",
    )
    /**
     * One of two specs with modelsArgs: running the command with --list-models should print a
     * model a line for ModelLines to read.
     */
    val CURSOR = AcpAgentSpec(
        id = "cursor", label = "Cursor", command = "cursor-agent", acpArgs = listOf("acp"),
        install = "Install the Cursor CLI and run `cursor-agent login` once.",
        installCommand = "curl https://cursor.com/install -fsS | bash",
        signInCommand = "cursor-agent login", resumeArgs = "--resume", site = "cursor.com/cli",
        modelsArgs = listOf("--list-models"),
    )
    val GEMINI = AcpAgentSpec(
        id = "gemini", label = "Gemini", command = "gemini", acpArgs = listOf("--acp"),
        install = "Install Gemini CLI and sign in once.",
        installCommand = "npm install -g @google/gemini-cli",
        signInCommand = "gemini", resumeArgs = "--resume", site = "geminicli.com",
    )
    /**
     * resumeArgs here is several words, and the session id goes after the last of them,
     * --session-id.
     */
    val GOOSE = AcpAgentSpec(
        id = "goose", label = "Goose", command = "goose", acpArgs = listOf("acp"),
        install = "Install Goose and run `goose configure` once.",
        installCommand = "curl -fsSL https://github.com/block/goose/releases/download/stable/download_cli.sh | bash",
        signInCommand = "goose configure", resumeArgs = "session --resume --session-id", site = "block.github.io/goose",
    )
    /**
     * ACP is reached through two subcommand words rather than a flag.
     */
    val GROK = AcpAgentSpec(
        id = "grok", label = "Grok", command = "grok", acpArgs = listOf("agent", "stdio"),
        install = "Install Grok Build and sign in once.",
        installCommand = "curl -fsSL https://x.ai/cli/install.sh | bash",
        signInCommand = "grok login", resumeArgs = "--resume", site = "x.ai/cli",
    )
    /**
     * The model listing is a subcommand, models, rather than a flag.
     */
    val OPENCODE = AcpAgentSpec(
        id = "opencode", label = "OpenCode", command = "opencode", acpArgs = listOf("acp"),
        install = "Install OpenCode and run `opencode auth login` once.",
        installCommand = "npm install -g opencode-ai",
        signInCommand = "opencode auth login", resumeArgs = "--session", site = "opencode.ai",
        modelsArgs = listOf("models"),
    )
    /**
     * acpArgs is empty because the adapter program speaks ACP by itself; a saved session opens
     * with pi, not with pi-acp.
     */
    val PI = AcpAgentSpec(
        id = "pi", label = "Pi", command = "pi-acp", acpArgs = emptyList(),
        install = "Install Pi and its ACP adapter, then sign in once.",
        installCommand = "npm install -g @mariozechner/pi-coding-agent pi-acp",
        signInCommand = "pi", resumeArgs = "--session", site = "shittycodingagent.ai",
        resumeCommand = "pi",
    )
    val QWEN = AcpAgentSpec(
        id = "qwen", label = "Qwen", command = "qwen", acpArgs = listOf("--acp"),
        install = "Install Qwen Code and sign in once.",
        installCommand = "npm install -g @qwen-code/qwen-code",
        signInCommand = "qwen", resumeArgs = "--resume", site = "qwenlm.github.io/qwen-code-docs",
    )
}
