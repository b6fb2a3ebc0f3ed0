#!/usr/bin/env python3
"""Stand-in for the agents spoken to over the Agent Client Protocol (Antigravity, Copilot, Cursor,
Gemini, Goose, Grok, OpenCode, Pi, Qwen), whose real CLIs need their makers' sign-in and servers.
It is installed in stubs/bin under each agent's command name and speaks ACP over stdio: initialize,
session/new, session/load (replaying what was said and done), session/prompt with tool calls,
plans, permission requests (an "always" answer holds for that kind of call for the rest of the
session) and usage, session/cancel, session/set_mode and session/set_model. It does the work of
work.py for real in the folder it runs in and keeps its sessions under ~/.acp-stub/<command>/, so
a session goes on across processes and in a terminal (the resume arguments followed by a session
id, a prompt a line on stdin). Also: --version, `status`, and a model listing for the commands
that have one."""
import json
import os
import sys
import threading
import uuid

sys.path.insert(0, os.path.dirname(os.path.realpath(__file__)))
import work  # noqa: E402

NAME = os.path.basename(sys.argv[0])
HOME = os.path.join(os.path.expanduser("~"), ".acp-stub", NAME)
SESSIONS = work.Store(os.path.join(HOME, "sessions"))
MODES = [
    ("default", "Default", "Asks before edits and commands."),
    ("accept-edits", "Accept edits", "Edits without asking; asks before commands."),
    ("plan", "Plan", "Plans; changes nothing."),
    ("yolo", "YOLO", "Edits and runs anything without asking."),
]
MODELS = [("stub-fast", "Stub Fast"), ("stub-smart", "Stub Smart")]
LISTINGS = {"cursor-agent": ["--list-models"], "opencode": ["models"]}
COMMANDS = [{"name": "init", "description": "Write an AGENTS.md for this folder"},
            {"name": "review", "description": "Review the changes", "input": {"hint": "[focus]"}}]
OPTIONS = [{"optionId": "allow-once", "kind": "allow_once", "name": "Allow"},
           {"optionId": "allow-always", "kind": "allow_always", "name": "Always allow"},
           {"optionId": "reject-once", "kind": "reject_once", "name": "Reject"}]

ids = iter(range(1, 1 << 30))


def state(session):
    return {"sessionId": session["id"],
            "modes": {"currentModeId": session["mode"],
                      "availableModes": [{"id": i, "name": n, "description": d} for i, n, d in MODES]},
            "models": {"currentModelId": session["model"],
                       "availableModels": [{"modelId": i, "name": n} for i, n in MODELS]}}


class Turn:
    """Hooks that report each step as a session update and ask permission through [asker]."""

    def __init__(self, session, emit, asker):
        self.session, self.emit, self.asker = session, emit, asker
        self.cancel = threading.Event()

    def _call(self, kind, title, status, **fields):
        call_id = "call-" + uuid.uuid4().hex[:8]
        self.emit(dict({"sessionUpdate": "tool_call", "toolCallId": call_id, "title": title,
                        "kind": kind, "status": status}, **fields))
        return call_id

    def _permit(self, kind, title, fields):
        self.last = self._call(kind, title, "pending", **fields)
        mode = self.session["mode"]
        if mode == "plan":
            return False
        if mode == "yolo" or (mode == "accept-edits" and kind == "edit") or kind in self.session.get("always", []):
            return True
        return self.asker({"toolCallId": self.last, "kind": kind, "title": title}, self)

    def edit(self, path, full, old, new):
        return self._permit("edit", "Write " + path, {
            "locations": [{"path": full}], "rawInput": {"path": path, "content": new},
            "content": [{"type": "diff", "path": full, "oldText": old, "newText": new}]})

    def wrote(self, path, full, old, new):
        self.emit({"sessionUpdate": "tool_call_update", "toolCallId": self.last, "status": "completed"})

    def denied_edit(self, path, full, old, new):
        self.emit({"sessionUpdate": "tool_call_update", "toolCallId": self.last, "status": "failed"})

    def command(self, command):
        return self._permit("execute", command, {"rawInput": {"command": command}})

    def ran(self, command, code, output):
        self.emit({"sessionUpdate": "tool_call_update", "toolCallId": self.last,
                   "status": "completed" if code == 0 else "failed",
                   "content": [{"type": "content", "content": {"type": "text", "text": output}}],
                   "rawOutput": {"exitCode": code, "output": output}})

    def denied_command(self, command):
        self.denied_edit(None, None, None, None)

    def plan(self, steps):
        self.emit({"sessionUpdate": "plan", "entries": [
            {"content": s, "status": "pending", "priority": "medium"} for s in steps]})

    def cancelled(self):
        return self.cancel.is_set()

    def steered(self):
        return []


def run_turn(session, text, turn):
    turn.emit({"sessionUpdate": "user_message_chunk", "content": {"type": "text", "text": text}})
    reply = work.perform(text, os.getcwd(), turn)
    if reply is None or turn.cancelled():
        SESSIONS.save(session)
        return "cancelled", 0
    for piece in work.pieces(reply):
        turn.emit({"sessionUpdate": "agent_message_chunk", "content": {"type": "text", "text": piece}})
    session["used"] = session.get("used", 0) + work.words(text) + work.words(reply)
    turn.emit({"sessionUpdate": "usage_update", "used": session["used"], "size": 200000})
    SESSIONS.save(session)
    return "end_turn", work.words(reply)


def ask_client(tool_call, turn):
    request_id = next(ids)
    answer = work.ask(request_id, {"jsonrpc": "2.0", "id": request_id, "method": "session/request_permission", "params": {
        "sessionId": turn.session["id"], "toolCall": tool_call, "options": OPTIONS}}, turn.cancelled)
    outcome = (answer or {}).get("outcome", {})
    chosen = outcome.get("optionId", "") if outcome.get("outcome") == "selected" else ""
    if chosen == "allow-always":
        turn.session.setdefault("always", []).append(tool_call["kind"])
    return chosen.startswith("allow")


def serve():
    sessions, turns = {}, {}

    def live(session):
        def emit(update):
            session["updates"].append(update)
            if update["sessionUpdate"] != "user_message_chunk":
                work.send({"jsonrpc": "2.0", "method": "session/update",
                      "params": {"sessionId": session["id"], "update": update}})
        return emit

    def prompt(rid, session, params):
        text = [b.get("text", "") for b in params.get("prompt", []) if b.get("type") == "text"]
        said = text[-1] if text else ""
        turn = Turn(session, live(session), ask_client)
        turns[session["id"]] = turn
        reason, out = run_turn(session, said, turn)
        work.send({"jsonrpc": "2.0", "id": rid, "result": {
            "stopReason": reason, "usage": {"inputTokens": work.words(said), "outputTokens": out}}})

    for line in sys.stdin:
        if not line.strip():
            continue
        msg = json.loads(line)
        method, rid, params = msg.get("method"), msg.get("id"), msg.get("params") or {}
        if method is None:
            work.answered(rid, msg.get("result"))
            continue
        result = None
        if method == "initialize":
            result = {"protocolVersion": 1, "authMethods": [],
                      "agentCapabilities": {"loadSession": True, "promptCapabilities": {"image": True}}}
        elif method == "session/new":
            session = {"id": uuid.uuid4().hex, "mode": "default", "model": "stub-fast", "updates": []}
            sessions[session["id"]] = session
            SESSIONS.save(session)
            result = state(session)
        elif method == "session/load":
            session = SESSIONS.load(params.get("sessionId", ""))
            if session is None:
                work.send({"jsonrpc": "2.0", "id": rid, "error": {"code": -32002, "message": "No such session."}})
                continue
            sessions[session["id"]] = session
            for update in session["updates"]:
                work.send({"jsonrpc": "2.0", "method": "session/update",
                      "params": {"sessionId": session["id"], "update": update}})
            result = state(session)
        elif method in ("session/set_mode", "session/set_model"):
            session = sessions[params["sessionId"]]
            key = "mode" if method == "session/set_mode" else "model"
            session[key] = params["modeId" if key == "mode" else "modelId"]
            SESSIONS.save(session)
            result = {}
        elif method == "session/prompt":
            session = sessions[params["sessionId"]]
            threading.Thread(target=prompt, args=(rid, session, params), daemon=True).start()
            continue
        elif method == "session/cancel":
            turn = turns.get(params.get("sessionId"))
            if turn:
                turn.cancel.set()
            continue
        elif rid is not None:
            work.send({"jsonrpc": "2.0", "id": rid, "error": {"code": -32601, "message": method + " is not known."}})
            continue
        if rid is not None:
            work.send({"jsonrpc": "2.0", "id": rid, "result": result})
        if method == "session/new":
            work.send({"jsonrpc": "2.0", "method": "session/update", "params": {"sessionId": result["sessionId"],
                  "update": {"sessionUpdate": "available_commands_update", "availableCommands": COMMANDS}}})


def terminal(session):
    stdin = sys.stdin
    asker = work.Terminal(stdin)
    while True:
        line = stdin.readline()
        if not line.strip():
            return
        turn = Turn(session, session["updates"].append, lambda call, _: asker._yes(call["title"] + "?"))
        run_turn(session, line.strip(), turn)
        print("Done.", flush=True)


def main(args):
    if "--version" in args:
        print(NAME + " 1.4.2 (stand-in)")
    elif args == LISTINGS.get(NAME):
        for model_id, label in MODELS:
            print("%s - %s" % (model_id, label))
    elif args == ["status"]:
        print("Logged in" if os.path.exists(os.path.join(HOME, "login")) else "Not logged in")
    else:
        resumed = next((SESSIONS.load(a) for a in args if SESSIONS.load(a) is not None), None)
        if resumed is not None:
            terminal(resumed)
        else:
            serve()


if __name__ == "__main__":
    main(sys.argv[1:])
