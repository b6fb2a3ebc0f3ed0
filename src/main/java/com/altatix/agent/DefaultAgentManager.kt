/*
 * Runs agent sessions for whichever folder root() returns. Incoming messages and pictures are
 * checked, a session is created or loaded as an AgentSession, and its turns are started or
 * steered. Events from all sessions go into one AgentEvents that follow() reads by turn id. Live
 * sessions sit in a concurrent map, and their persisted rows in AgentStore; load() rebuilds a
 * session that is absent from the map, while revert() needs one that is still live. A background
 * loop closes idle runtimes. close() cancels that loop and stops and closes every live session.
 */
package com.altatix.agent

import com.altatix.agent.runtime.AgentRuntime
import com.altatix.agent.runtime.Decision
import com.altatix.ai.AiFailure
import com.altatix.ai.usage.UsageRecorder
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentImage
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.AgentApprovalResponse
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentHandoffResponse
import com.altatix.client.response.AgentHealthResponse
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.AgentLaunchResponse
import com.altatix.client.response.AgentMcpServerResponse
import com.altatix.client.response.AgentProviderResponse
import com.altatix.client.response.AgentRestartResponse
import com.altatix.client.response.AgentSessionDetailResponse
import com.altatix.client.response.AgentSessionResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.ChangeSetResult
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.codewriter.FileChange
import com.altatix.document.AgentAttachments
import com.altatix.document.DocumentFiles
import com.altatix.document.FileSystemDocumentFiles
import com.altatix.notification.Notifier
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/**
 * Runs agent sessions on the providers' CLIs, in the open folder.
 *
 *     send()    -> create or load the session, check the provider, start a turn
 *     follow()  -> the turn's events
 *     steer()   -> more input into the running turn
 *     decide()  -> answer an approval the agent is waiting on
 *     sweep()   -> close runtimes idle for longer than idleMs
 */
class DefaultAgentManager(
    private val root: () -> Path?,
    private val store: AgentStore,
    private val providers: AgentProviders,
    private val writer: CodeWriter,
    private val usage: UsageRecorder? = null,
    private val idleMs: Long = 20 * 60_000L,
    private val newRuntime: (String, Path) -> AgentRuntime = providers::runtime,
    private val notifier: Notifier = Notifier.NONE,
    private val documentFiles: DocumentFiles = FileSystemDocumentFiles(),
) : AgentManager {
    /**
     * Builds the prompt text that refers to a message's attachments, filed under the session id;
     * delete() later removes those files through the same documentFiles.
     */
    private val agentAttachments = AgentAttachments(documentFiles)

    /** The project's terminal sessions, asked whether a CLI session is open in one. */
    @Volatile
    var terminals: TerminalSessions = TerminalSessions.NONE

    /**
     * One AgentEvents is shared by every session this manager builds, so follow() and canFollow()
     * find a turn by its id alone, whatever session it belongs to.
     */
    private val events = AgentEvents()
    /**
     * Live sessions by id: create() and load() add them, delete() and close() remove them. sweep()
     * closes a session's runtime but leaves its entry here.
     */
    private val sessions = ConcurrentHashMap<String, AgentSession>()
    /**
     * SupervisorJob keeps one failing child, such as a turn or the sweeper, from cancelling the
     * others. The IO pool is capped at CONCURRENT_TURNS threads for work launched in this scope;
     * the withContext(Dispatchers.IO) calls below use the uncapped pool instead.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(CONCURRENT_TURNS),
    )

    /**
     * The sweeper runs until close() cancels the scope. Because delay comes first, the first sweep
     * happens one SWEEP_MS after construction.
     */
    init {
        scope.launch {
            while (true) {
                delay(SWEEP_MS)
                sweep()
            }
        }
    }

    /**
     * runInterruptible lets a cancelled caller interrupt the blocking read of launch commands.
     */
    override suspend fun launches(): List<AgentLaunchResponse> =
        runInterruptible(Dispatchers.IO) { providers.launches() }

    override suspend fun saveLaunch(request: AgentLaunchRequest): List<AgentLaunchResponse> =
        providers.save(request)

    /**
     * holding is passed in so each provider's health can report how many sessions keep its
     * subprocess alive.
     */
    override suspend fun health(): List<AgentHealthResponse> = providers.health(::holding)

    override suspend fun mcpServers(): List<AgentMcpServerResponse> =
        runInterruptible(Dispatchers.IO) { providers.mcpServers(root()) }

    /**
     * Sessions that hold no process are left alone, and the reply counts only those restarted. For
     * example, if three of five sessions of a provider hold a process, the reply is sessions = 3.
     */
    override suspend fun restart(provider: String): AgentRestartResponse {
        providers.of(provider) // unknown provider is a caller error, not an empty reply
        // The held list is taken before any restart, so the count matches the sessions that were
        // restarted.
        val held = sessions.values.filter { it.stored.provider == provider && it.holdsProcess }
        held.forEach { it.restart() }
        return AgentRestartResponse(sessions = held.size)
    }

    /** How many sessions of this provider hold a live subprocess right now. */
    internal fun holding(provider: String): Int =
        sessions.values.count { it.stored.provider == provider && it.holdsProcess }

    override suspend fun providers(fresh: Boolean): List<AgentProviderResponse> =
        runInterruptible(Dispatchers.IO) { providers.list(root(), fresh) }

    override val catalogRevisions: StateFlow<Long> get() = providers.revision

    /**
     * With no folder open the list is empty rather than an error. Live sessions describe
     * themselves, and the rest are described by idle() from their stored row.
     */
    override suspend fun sessions(): List<AgentSessionResponse> = runInterruptible(Dispatchers.IO) {
        val path = root() ?: return@runInterruptible emptyList()
        store.list(path.toString()).map { stored ->
            placed(sessions[stored.id]?.response() ?: idle(stored), stored)
        }
    }

    /** Adds whether an idle session is open in a terminal, and its terminal recording. */
    private fun placed(response: AgentSessionResponse, stored: StoredSession): AgentSessionResponse {
        // Without a CLI session id there is nothing to look up in the terminals, so the response
        // goes back as it is.
        val cliSessionId = stored.cliSessionId ?: return response
        // Only an idle session can be reported as in a terminal. A lookup that throws counts as
        // not in a terminal, and as no recording below.
        val inTerminal = response.state == "idle"
                && runCatching { terminals.inTerminal(stored.provider, cliSessionId) }.getOrDefault(false)
        val recording = runCatching { terminals.recordingOf(stored.provider, cliSessionId) }.getOrNull()
        return response.copy(inTerminal = inTerminal, recording = recording)
    }

    override suspend fun session(id: String): AgentSessionDetailResponse =
        runInterruptible(Dispatchers.IO) {
            // The live session's stored row is preferred over the database. If neither has the id,
            // the call fails with AGENT_NOT_FOUND.
            val session = sessions[id]
            val stored = session?.stored ?: store.byId(id) ?: notFound()
            val transcript = store.items(id).map { item ->
                // Only changes this process still keeps can be put back from here.
                if (item.changes.any { it.revertible } && session?.hasKept(item.id) != true) {
                    item.copy(changes = item.changes.map { change -> change.copy(revertible = false) })
                } else {
                    item
                }
            }
            // Pending approvals exist only on a live session; a stored-only session has none.
            AgentSessionDetailResponse(
                session = placed(session?.response() ?: idle(stored), stored),
                transcript = transcript,
                pendingApprovals = session?.approvals() ?: emptyList(),
            )
        }

    /**
     * The session leaves the map first so no concurrent call finds it. Its turn is then stopped
     * and its runtime closed before the stored rows and attachment files are deleted.
     */
    override suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        sessions.remove(id)?.let { live -> live.stop(); live.close() }
        store.delete(id)
        // The pictures and files relayed with this session go with it.
        documentFiles.delete(id)
    }

    override suspend fun send(
        request: AgentSendRequest,
        skills: List<Path>,
        trusted: List<String>,
        origin: String?,
    ): Pair<String, String> = withContext(Dispatchers.IO) {
        // Checks run in a fixed order: folder, attachments, text, length, provider, CLI presence,
        // terminal, pictures. A new session is stored only after all of them pass.
        val folder = root()
            ?: throw AiFailure("AI_NO_WORKSPACE", "Open a folder first: the agent works in it.")
        val attachments = media(request.images, request.attachments)
        // For example, blank text with one attached PDF becomes the stock request, while blank
        // text with nothing attached stays empty and is refused below.
        val text = request.text.trim().ifEmpty {
            if (attachments.isNotEmpty()) "Please examine the attached files." else ""
        }
        if (text.isEmpty()) throw AiFailure("AGENT_EMPTY", "Write what the agent should do.")
        // The limit applies to the trimmed text; the message's figure matches MAX_CHARS.
        if (text.length > MAX_CHARS) {
            throw AiFailure("AGENT_TOO_LONG", "That message is longer than 100,000 characters.")
        }

        // An unknown session id fails in load() with AGENT_NOT_FOUND. A known one enters the live
        // map here, even if a later check refuses the message.
        val existing = request.sessionId?.let { load(it) }
        // An existing session keeps its own provider and ignores request.provider. A new session
        // needs a provider that providers knows, or the error lists every label, as in "Pick A or
        // B.".
        val provider = existing?.stored?.provider
            ?: request.provider?.takeIf(providers::known)
            ?: throw AiFailure(
                "AGENT_BAD_PROVIDER",
                "Pick " + providers.all.joinToString(" or ") { it.label } + ".",
            )
        // A null path means the provider's CLI is not installed, and the reply adds the provider's
        // install hint.
        if (providers.path(provider) == null) {
            throw AiFailure(
                "AI_OFF",
                "${providers.label(provider)} was not found on this machine. " +
                    "${providers.of(provider).install}"
            )
        }

        // A CLI session open in a terminal is not driven from here at the same time.
        existing?.stored?.cliSessionId?.let { cli ->
            if (runCatching { terminals.inTerminal(provider, cli) }.getOrDefault(false)) {
                throw AiFailure(
                    "AGENT_IN_TERMINAL",
                    "${providers.label(provider)} has this session open in a terminal. " +
                        "Quit it there (/exit) to continue here.",
                )
            }
        }

        // Pictures are checked before a new session is stored or an existing one changed.
        checkImages(request.images)
        // create() stores the new row and registers the session in the live map.
        val session = existing ?: create(folder, provider, request, text, origin)
        // An empty skill list keeps the skills the session already has.
        if (skills.isNotEmpty()) session.skills = skills
        // Trusted entries are replaced on every send, even with an empty list, unlike skills.
        session.trusted = trusted
        // Only an existing session is synced; a newly created one has nothing to catch up.
        existing?.sync()
        // A new session already took model, effort and mode in create(), so only an existing one
        // is reconfigured, and only when the request names at least one of them.
        if (existing != null && (request.model != null || request.effort != null || request.mode != null)) {
            session.configure(request.model, request.effort, request.mode)
        }

        // Each send makes a fresh turn id and returns it with the session id, so the caller can
        // follow that turn.
        val turnId = UUID.randomUUID().toString()
        // The first turn of a new project is sent with the new-project brief.
        val told = if (request.newProject && existing == null) {
            // The brief changes only the prompt handed to the runtime; session.start still gets
            // the plain text as well.
            NewProjectBrief.message(text)
        } else {
            text
        }
        // Pictures of a natively supported type also go to the runtime as images, while every
        // attachment is described in the prompted text.
        val nativeImages = nativeImages(attachments)
        val prompted = agentAttachments.prompt(session.id, told, attachments)
        session.start(turnId, text, nativeImages, attachments, prompted)
        session.id to turnId
    }

    /**
     * A null after starts from 0. An unknown turn gives an empty flow, not an error. Each event
     * carries its seq, so a caller can resume with after.
     */
    override fun follow(turnId: String, after: Int?): Flow<Pair<Int, AgentEvent>> =
        events.follow(turnId, after ?: 0)?.map { it.seq to it.event } ?: emptyFlow()

    override fun canFollow(turnId: String) = events.known(turnId)

    /**
     * Steering adds input to a live turn; it never creates or loads a session.
     */
    override suspend fun steer(request: AgentSteerRequest) = withContext(Dispatchers.IO) {
        // Composed as in send().
        val attachments = media(request.images, request.attachments)
        val text = request.text.trim().ifEmpty {
            if (attachments.isNotEmpty()) "Please examine the attached files." else ""
        }
        // Refused when there is neither text nor any picture to add.
        if (text.isEmpty() && request.images.isEmpty()) {
            throw AiFailure("AGENT_EMPTY", "Write what the agent should also do.")
        }
        checkImages(request.images)
        // Only a session in the live map can be steered, so a session known only to the store gets
        // AGENT_IDLE.
        val session = sessions[request.sessionId]
            ?: throw AiFailure("AGENT_IDLE", "The agent is not working: send it as a new message.")
        val nativeImages = nativeImages(attachments)
        val prompted = agentAttachments.prompt(session.id, text, attachments)
        session.steer(text, nativeImages, attachments, prompted)
    }

    /**
     * Pictures come after files and are named by position. For example, one file and two pictures
     * give [file, Picture 1, Picture 2]. problem() returns a message when the combined list is not
     * acceptable.
     */
    private fun media(images: List<AgentImage>, files: List<MediaAttachment>): List<MediaAttachment> {
        val all = files + images.mapIndexed { index, image ->
            MediaAttachment("Picture ${index + 1}", image.mediaType, image.data)
        }
        MediaAttachment.problem(all)?.let { throw AiFailure("AGENT_BAD_ATTACHMENT", it) }
        return all
    }

    /**
     * Keeps only attachments whose media type the runtime takes as an image, whether they came as
     * files or as pictures.
     */
    private fun nativeImages(files: List<MediaAttachment>): List<AgentImage> =
        files
            .filter { it.mediaType in AgentAttachments.NATIVE_IMAGES }
            .map { AgentImage(it.mediaType, it.data) }

    /**
     * These limits apply to request.images only; files sent as attachments are judged by
     * MediaAttachment.problem instead.
     */
    private fun checkImages(images: List<AgentImage>) {
        if (images.size > MAX_IMAGES) {
            throw AiFailure("AGENT_TOO_MANY_IMAGES", "At most $MAX_IMAGES pictures go with one message.")
        }
        // The first picture that fails a check stops the whole message.
        images.forEach { image ->
            if (image.mediaType !in IMAGE_TYPES) {
                throw AiFailure("AGENT_BAD_IMAGE", "Pictures go as PNG, JPEG, GIF or WebP.")
            }
            // Base64 expands by a third: about 7,000,000 characters carry 5 MB.
            if (image.data.length > 7_000_000) {
                throw AiFailure("AGENT_BAD_IMAGE", "A picture is larger than 5 MB.")
            }
        }
    }

    /**
     * With no live session there is nothing to stop, so the call does nothing.
     */
    override suspend fun stop(sessionId: String) = withContext<Unit>(Dispatchers.IO) {
        sessions[sessionId]?.stop()
    }

    /**
     * Only the decision word is checked here; the message, answers and mode go to the session as
     * given.
     */
    override suspend fun decide(request: AgentDecisionRequest): AgentApprovalResponse =
        withContext(Dispatchers.IO) {
            val session = sessions[request.sessionId]
                ?: throw AiFailure("AGENT_APPROVAL_GONE", "That session is not running.")
            when (request.decision) {
                "allow", "allow_session", "deny" -> Unit
                else ->
                    throw AiFailure("AGENT_BAD_DECISION", "A decision is allow, allow_session or deny.")
            }
            session.decide(
                request.approvalId,
                Decision(request.decision, request.message, request.answers, request.mode),
            )
        }

    /**
     * load() makes the session live if it was not already. A null mode skips the mode check, and
     * model and effort are not checked here.
     */
    override suspend fun settings(request: AgentSettingsRequest): AgentSessionResponse =
        withContext(Dispatchers.IO) {
            val session = load(request.sessionId)
            // Only a mode the provider offers is accepted.
            val modes = providers.modes(session.stored.provider).map { it.id }
            request.mode?.let { mode ->
                if (mode !in modes) {
                    throw AiFailure(
                        "AGENT_BAD_MODE",
                        "$mode is not a mode of ${providers.label(session.stored.provider)}.",
                    )
                }
            }
            session.configure(request.model, request.effort, request.mode)
            session.response()
        }

    /**
     * A handoff needs the provider's CLI on this machine. The reply pairs the session's handoff
     * with the folder it works in.
     */
    override suspend fun handoff(sessionId: String): AgentHandoffResponse =
        withContext(Dispatchers.IO) {
            val session = load(sessionId)
            if (providers.path(session.stored.provider) == null) {
                throw AiFailure(
                    "AI_OFF",
                    "${providers.label(session.stored.provider)} was not found on this machine.",
                )
            }
            AgentHandoffResponse(session.handoff(), session.root.toString())
        }

    /**
     * Links a CLI session that was run elsewhere to a stored session in the open folder, and
     * copies its steps into the transcript.
     */
    override suspend fun connect(
        provider: String,
        cliSessionId: String,
        title: String,
        model: String?,
        steps: List<AgentItemResponse>,
    ): AgentSessionResponse = withContext(Dispatchers.IO) {
        val folder = root()
            ?: throw AiFailure("AI_NO_WORKSPACE", "Open a folder first: the agent works in it.")
        providers.of(provider) // unknown provider is a caller error, not an empty reply

        // A CLI session already linked in this folder is reused, not stored twice.
        val stored = store.byCliSession(folder.toString(), provider, cliSessionId) ?: run {
            // A new link takes the provider's default effort and mode. Its model is the given one
            // unless blank, while actualModel keeps the given value as it is.
            val (defaultModel, effort, mode) = providers.defaults(provider)
            val now = System.currentTimeMillis()
            StoredSession(
                id = UUID.randomUUID().toString(),
                workspace = folder.toString(),
                provider = provider,
                title = title(title),
                model = model?.ifBlank { null } ?: defaultModel,
                effort = effort,
                mode = mode,
                cliSessionId = cliSessionId,
                actualModel = model,
                usage = null,
                createdAt = steps.minOfOrNull { it.startedAt } ?: now,
                updatedAt = now,
            ).also { created -> store.create(created) }
        }
        // load() makes the linked session live so absorb can add the steps to it.
        val session = load(stored.id)
        session.absorb(steps)
        placed(session.response(), session.stored)
    }

    /**
     * Returns false, creating nothing, when no folder is open or the CLI session is not linked
     * there.
     */
    override suspend fun absorb(
        provider: String,
        cliSessionId: String,
        steps: List<AgentItemResponse>,
    ): Boolean = withContext(Dispatchers.IO) {
        val folder = root() ?: return@withContext false
        val stored = store.byCliSession(folder.toString(), provider, cliSessionId)
            ?: return@withContext false
        load(stored.id).absorb(steps)
        true
    }

    /**
     * Gives the id of the session linked to this CLI session in the open folder, or null when no
     * folder is open or no link exists.
     */
    override fun linked(provider: String, cliSessionId: String): String? =
        root()?.let { store.byCliSession(it.toString(), provider, cliSessionId)?.id }

    override fun origin(sessionId: String): String? = store.byId(sessionId)?.origin

    /**
     * Syncs the session and then rereads its full detail, so the reply shows what the sync brought
     * in.
     */
    override suspend fun sync(sessionId: String): AgentSessionDetailResponse =
        withContext(Dispatchers.IO) {
            load(sessionId).sync()
            session(sessionId)
        }

    override suspend fun revert(request: AgentRevertRequest): AgentItemResponse =
        withContext(Dispatchers.IO) {
            // The content from before each step is held only by a live session, so a session known
            // only to the store cannot be reverted.
            val session = sessions[request.sessionId]
                ?: throw AiFailure(
                    "AGENT_REVERT_GONE",
                    "What that step replaced is no longer kept: it is kept only while the app " +
                        "that saw the step runs.",
                )
            val folder = root()
                ?: throw AiFailure("AI_NO_WORKSPACE", "Open the folder the agent worked in first.")
            // The kept changes are relative to the session's own folder.
            if (folder != session.root) {
                throw AiFailure(
                    "AGENT_OTHER_FOLDER",
                    "This session works in ${session.root}. Open that folder to put its changes back.",
                )
            }
            val item = store.items(session.id).firstOrNull { it.id == request.itemId }
                ?: notFound("That step is not in the session.")
            // A null path reverts every kept file of the step. Otherwise only the file whose path,
            // relative to the folder, equals request.path is reverted.
            val kept = session.kept(item.id).filter { change ->
                request.path == null || folder.relativize(change.file).toString() == request.path
            }
            if (kept.isEmpty()) {
                throw AiFailure(
                    "AGENT_REVERT_GONE",
                    "What that step replaced is no longer kept.",
                )
            }
            // Files the step already put back are skipped.
            val reverted = item.changes.filter { it.reverted }.map { it.path }.toSet()
            // Each change asks to write back the content from before the step, giving the step's
            // own result as the expected content. Paths are made relative to the folder after
            // normalising.
            val changes = kept
                .map {
                    FileChange(
                        path = folder.relativize(it.file.toAbsolutePath().normalize()).toString(),
                        content = it.before,
                        expected = it.after,
                    )
                }
                .filterNot { it.path in reverted }
            if (changes.isEmpty()) {
                throw AiFailure("AGENT_REVERT_DONE", "That step is already put back.")
            }
            // A writer that refuses the whole set surfaces as AGENT_REVERT_REFUSED, carrying the
            // writer's message.
            val result = try {
                writer.apply(changes, Author.USER)
            } catch (e: CodeWriterException) {
                throw AiFailure("AGENT_REVERT_REFUSED", "That step could not be put back: ${e.message}")
            }
            // Only the files the writer actually applied are marked reverted and no longer
            // revertible; the others keep their flags.
            val resolved = result.applied.toSet()
            val revised = item.copy(
                changes = item.changes.map { change ->
                    if (change.path in resolved) {
                        change.copy(revertible = false, reverted = true)
                    } else {
                        change
                    }
                },
            )
            // Saved so the transcript shows what was put back.
            if (resolved.isNotEmpty()) store.save(session.id, seq = 0L, revised)
            // Partial outcome is a finding the user can act on (a file changed since), not a 500.
            if (!result.complete) {
                // The revised item has already been saved, so the files that were put back stay
                // marked even though this call reports a failure.
                throw AiFailure("AGENT_REVERT_STALE", stale(result))
            }
            revised
        }

    /** Says what happened to each file: what came back, what was left alone, and why that is. */
    private fun stale(result: ChangeSetResult): String {
        val blocked = result.conflicts.first()
        val because = if (blocked.missing) {
            "${blocked.path} was deleted after that step."
        } else {
            "${blocked.path} changed after that step. Put back the later steps first, or " +
                "change it by hand."
        }
        val others = result.conflicts.drop(1).map { it.path } + result.untouched
        val done = result.applied.takeIf { it.isNotEmpty() }?.let {
            "Put back ${it.joinToString()}."
        }
        val left = others.takeIf { it.isNotEmpty() }?.let {
            "Left as they are: ${it.joinToString()}."
        }
        return listOfNotNull(done, because, left).joinToString(" ")
    }

    override fun close() {
        // Cancelling the scope first ends the sweeper and work launched in it, before the
        // providers close and each session is stopped and closed. A failure in one session does
        // not keep the others from closing.
        scope.cancel()
        providers.close()
        sessions.values.forEach { runCatching { it.stop(); it.close() } }
        sessions.clear()
    }

    // --- internals ---

    private fun create(
        folder: Path,
        provider: String,
        request: AgentSendRequest,
        text: String,
        origin: String?,
    ): AgentSession {
        // Request values override the provider's defaults. A blank model falls back to the
        // default, as does an effort that is blank or "default". A mode the provider does not
        // offer silently gives way to the default, where settings() would refuse it.
        val (model, effort, mode) = providers.defaults(provider)
        val now = System.currentTimeMillis()
        val stored = StoredSession(
            id = UUID.randomUUID().toString(),
            workspace = folder.toString(),
            provider = provider,
            title = title(text),
            model = request.model?.ifBlank { null } ?: model,
            effort = request.effort?.ifBlank { null }?.takeIf { it != "default" } ?: effort,
            mode = request.mode?.takeIf { candidate ->
                providers.modes(provider).any { it.id == candidate }
            } ?: mode,
            cliSessionId = null,
            actualModel = null,
            usage = null,
            createdAt = now,
            updatedAt = now,
            origin = origin,
        )
        store.create(stored)
        return AgentSession(
            stored,
            store,
            events,
            newRuntime,
            providers.of(stored.provider),
            usage,
            notifier,
            scope,
        ).also { sessions[stored.id] = it }
    }

    /**
     * computeIfAbsent builds at most one session per id, even when calls race. If the id is not
     * stored, notFound throws and nothing is added to the map.
     */
    private fun load(id: String): AgentSession = sessions.computeIfAbsent(id) {
        val stored = store.byId(id) ?: notFound()
        AgentSession(
            stored,
            store,
            events,
            newRuntime,
            providers.of(stored.provider),
            usage,
            notifier,
            scope,
        )
    }

    /**
     * Describes a session with no live runtime from its stored row alone; handedOff is true once a
     * handoff has been recorded.
     */
    private fun idle(stored: StoredSession) = AgentSessionResponse(
        id = stored.id,
        provider = stored.provider,
        title = stored.title,
        model = stored.model,
        effort = stored.effort,
        mode = stored.mode,
        state = "idle",
        createdAt = stored.createdAt,
        updatedAt = stored.updatedAt,
        actualModel = stored.actualModel,
        usage = stored.usage,
        handedOff = stored.handoff != null,
    )

    private fun sweep() {
        // Closes a runtime only when its session is between turns and was last used before the
        // cutoff. For example, with idleMs at 20 minutes, a session last used 25 minutes ago is
        // closed. A failure in one close does not stop the rest.
        val cutoff = System.currentTimeMillis() - idleMs
        sessions.values
            .filter { it.turnId == null && it.runtime != null && it.lastUsed < cutoff }
            .forEach { runCatching { it.close() } } // only an idle subprocess may close
    }

    /**
     * Nothing as return type lets callers use notFound() after an elvis operator.
     */
    private fun notFound(message: String = "That agent session no longer exists."): Nothing =
        throw AiFailure("AGENT_NOT_FOUND", message)

    companion object {
        /** Parallelism of the IO pool the sessions run on. */
        private const val CONCURRENT_TURNS = 16

        /** How often an idle runtime is offered to the sweeper. */
        private const val SWEEP_MS = 60_000L

        /** A session's title is its first line, bounded: it labels a row, it is not the prompt. */
        fun title(text: String): String {
            // Uses the first non-blank line, trimmed, or "Agent session" for blank text. Lines of
            // up to 70 characters stay whole; longer ones are cut to 68 characters, trailing
            // spaces removed, plus an ellipsis, so a title is at most 69 characters.
            val first = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "Agent session"
            return if (first.length <= 70) first else first.take(68).trimEnd() + "…"
        }

        /**
         * Builds a manager that keeps its store, scratch folder, launch commands and relayed
         * attachments in [dataDir].
         */
        fun create(
            dataDir: Path,
            root: () -> Path?,
            writer: CodeWriter,
            usage: UsageRecorder?,
            notifier: Notifier = Notifier.NONE,
        ): DefaultAgentManager {
            // The database, the launch command file, the scratch folder and the attachments folder
            // all live under dataDir; the idle limit keeps its default.
            val store = AgentStore.open(dataDir.resolve("agent.db"))
            val commandFile = dataDir.resolve("agent-commands.json")
            return DefaultAgentManager(
                root = root,
                store = store,
                providers = AgentProviders(
                    scratch = dataDir.resolve("agent-scratch"),
                    launches = AgentLaunchStore(commandFile),
                ),
                writer = writer,
                usage = usage,
                notifier = notifier,
                documentFiles = FileSystemDocumentFiles(dataDir.resolve("attachments")),
            )
        }

        /** Pictures one message can carry. */
        private const val MAX_IMAGES = 8
        // The longest message a turn takes.
        private const val MAX_CHARS = 100_000

        // Types a picture may have in a request; which of them the runtime also takes natively is
        // decided separately by NATIVE_IMAGES.
        private val IMAGE_TYPES = setOf("image/png", "image/jpeg", "image/gif", "image/webp")
    }
}
