#!/usr/bin/env python3
"""Stand-in for Anthropic's Claude Code CLI, whose real program needs its maker's sign-in and
servers. Installed as stubs/bin/claude, it speaks the print mode's stream-json over stdio: user
messages in, system/init, stream_event deltas, assistant messages with text and tool_use blocks,
tool results and a result with usage and cost out, and control requests both ways (initialize,
set_permission_mode, set_model and interrupt in; can_use_tool permission prompts out, as the
permission mode says). It does the work of work.py for real in the folder and writes each
session's transcript where Claude Code keeps it, $CLAUDE_CONFIG_DIR (else ~/.claude)/projects/
<folder>/<session>.jsonl, so `claude --resume ID` continues it in a terminal (a prompt a line on
stdin). Also: --version and `auth status` (signed in once .credentials.json exists there)."""
import json
import os
import queue
import re
import sys
import threading
import time
import uuid

sys.path.insert(0, os.path.dirname(os.path.realpath(__file__)))
import work  # noqa: E402

HOME = os.environ.get("CLAUDE_CONFIG_DIR") or os.path.join(os.path.expanduser("~"), ".claude")
MODELS = [{"value": "default", "displayName": "Default", "description": "The recommended model"},
          {"value": "stub-opus", "displayName": "Stub Opus", "description": "For deep work"},
          {"value": "stub-haiku", "displayName": "Stub Haiku", "description": "For quick answers"}]
COMMANDS = [{"name": "compact", "description": "Clear the history but keep a summary", "argumentHint": "[instructions]"},
            {"name": "review", "description": "Review a pull request", "argumentHint": ""}]


def option(args, name, default=None):
    return args[args.index(name) + 1] if name in args and args.index(name) + 1 < len(args) else default


def transcript(session_id):
    folder = os.path.join(HOME, "projects", re.sub("[^A-Za-z0-9]", "-", os.getcwd()))
    return os.path.join(folder, session_id + ".jsonl")


class Session:
    def __init__(self, session_id, mode, model, live):
        self.id, self.mode, self.model, self.live = session_id, mode, model, live
        self.allowed, self.turn = set(), None

    def record(self, kind, message):
        path = transcript(self.id)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "a") as f:
            f.write(json.dumps({"type": kind, "message": message, "uuid": uuid.uuid4().hex, "sessionId": self.id,
                                "cwd": os.getcwd(),
                                "timestamp": time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime())}) + "\n")

    def out(self, kind, message):
        """A message for the transcript and, in print mode, for stdout."""
        self.record(kind, message)
        if self.live:
            work.send({"type": kind, "message": message, "parent_tool_use_id": None, "session_id": self.id})


class Turn:
    """A turn's hooks: tool_use blocks, permission prompts as the mode says, tool results."""

    def __init__(self, session, asker):
        self.session, self.asker = session, asker
        self.cancel, self.steers = threading.Event(), []

    def _use(self, name, tool_input, asks):
        self.last = "toolu_" + uuid.uuid4().hex[:12]
        self.session.out("assistant", {"id": "msg_" + uuid.uuid4().hex[:12], "role": "assistant",
                                       "content": [{"type": "tool_use", "id": self.last, "name": name, "input": tool_input}]})
        mode = self.session.mode
        if mode == "plan":
            return False
        if mode == "bypassPermissions" or not asks or name in self.session.allowed:
            return True
        return self.asker(name, tool_input, self)

    def _result(self, text, error=False):
        self.session.out("user", {"role": "user", "content": [
            {"type": "tool_result", "tool_use_id": self.last, "content": text, "is_error": error}]})

    def edit(self, path, full, old, new):
        return self._use("Write", {"file_path": full, "content": new}, self.session.mode != "acceptEdits")

    def wrote(self, path, full, old, new):
        self._result("File written: " + full)

    def denied_edit(self, path, full, old, new):
        self._result("The user refused this.", True)

    def command(self, command):
        return self._use("Bash", {"command": command, "description": "Run " + command}, True)

    def ran(self, command, code, output):
        self._result(output, code != 0)

    def denied_command(self, command):
        self.denied_edit(None, None, None, None)

    def plan(self, steps):
        self._use("TodoWrite", {"todos": [{"content": s, "status": "pending", "activeForm": s} for s in steps]}, False)
        self._result("Todos updated.")

    def cancelled(self):
        return self.cancel.is_set()

    def steered(self):
        return self.steers


def ask_client(name, tool_input, turn):
    request_id = "perm-" + uuid.uuid4().hex[:8]
    answer = work.ask(request_id, {"type": "control_request", "request_id": request_id, "request": {
        "subtype": "can_use_tool", "tool_name": name, "input": tool_input, "tool_use_id": turn.last}}, turn.cancelled)
    if answer is None:
        return False
    if any(r.get("destination") == "session" for r in answer.get("updatedPermissions", [])):
        turn.session.allowed.add(name)
    return answer.get("behavior") == "allow"


def turn(session, text, asker, current=None):
    session.record("user", {"role": "user", "content": text})
    session.turn = current = current or Turn(session, asker)
    started = time.time()
    reply = work.perform(text, os.getcwd(), current)
    session.turn = None
    stopped = reply is None or current.cancelled()
    if not stopped:
        message_id = "msg_" + uuid.uuid4().hex[:12]
        if session.live:
            work.send({"type": "stream_event", "session_id": session.id, "event": {"type": "message_start"}})
            work.send({"type": "stream_event", "session_id": session.id, "event": {
                "type": "content_block_start", "index": 0, "content_block": {"type": "text", "text": ""}}})
            for piece in work.pieces(reply):
                work.send({"type": "stream_event", "session_id": session.id, "event": {
                    "type": "content_block_delta", "index": 0, "delta": {"type": "text_delta", "text": piece}}})
        session.out("assistant", {"id": message_id, "role": "assistant", "model": session.model,
                                  "content": [{"type": "text", "text": reply}],
                                  "usage": {"input_tokens": work.words(text), "output_tokens": work.words(reply)}})
    used_in, used_out = work.words(text), work.words(reply or "")
    if session.live:
        work.send({"type": "result", "subtype": "error_during_execution" if stopped else "success", "is_error": stopped,
              "result": reply or "", "session_id": session.id, "duration_ms": int((time.time() - started) * 1000),
              "num_turns": 1, "total_cost_usd": (used_in * 3 + used_out * 15) / 1_000_000,
              "usage": {"input_tokens": used_in, "output_tokens": used_out, "cache_read_input_tokens": 0}})
    return reply


def serve(args):
    resumed = option(args, "--resume")
    session = Session(resumed or str(uuid.uuid4()), option(args, "--permission-mode", "default"),
                      option(args, "--model", "default"), True)
    prompts = queue.Queue()
    initialized = threading.Event()

    def work_loop():
        while True:
            queued = prompts.get()
            if queued is None:
                return
            text, current = queued
            if not initialized.is_set():
                initialized.set()
                work.send({"type": "system", "subtype": "init", "session_id": session.id, "model": session.model,
                      "cwd": os.getcwd(), "permissionMode": session.mode, "tools": ["Bash", "Write", "TodoWrite"],
                      "slash_commands": [c["name"] for c in COMMANDS]})
            turn(session, text, ask_client, current)

    worker = threading.Thread(target=work_loop, daemon=True)
    worker.start()
    for line in sys.stdin:
        if not line.strip():
            continue
        msg = json.loads(line)
        if msg.get("type") == "user":
            content = msg["message"]["content"]
            text = content if isinstance(content, str) else " ".join(
                b.get("text", "") for b in content if b.get("type") == "text")
            running = session.turn
            if running is not None:
                running.steers.append(text)
            else:
                session.turn = Turn(session, ask_client)
                prompts.put((text, session.turn))
        elif msg.get("type") == "control_response":
            response = msg.get("response", {})
            work.answered(response.get("request_id"), response.get("response"))
        elif msg.get("type") == "control_request":
            request, answer = msg.get("request", {}), {}
            subtype = request.get("subtype")
            if subtype == "initialize":
                answer = {"commands": COMMANDS, "models": MODELS, "account": {}}
            elif subtype == "set_permission_mode":
                session.mode = request.get("mode")
            elif subtype == "set_model":
                session.model = request.get("model") or "default"
            elif subtype == "interrupt" and session.turn is not None:
                session.turn.cancel.set()
            work.send({"type": "control_response", "response": {
                "subtype": "success", "request_id": msg.get("request_id"), "response": answer}})
    prompts.put(None)
    worker.join()


def terminal(session_id, args):
    session = Session(session_id, option(args, "--permission-mode", "default"), option(args, "--model", "default"), False)
    stdin = work.Terminal(sys.stdin)
    while True:
        line = sys.stdin.readline()
        if not line.strip():
            return
        print(turn(session, line.strip(), lambda name, tool_input, _: stdin._yes("Allow %s?" % name)), flush=True)


def main(args):
    if args[:1] == ["--version"]:
        print("2.0.0 (Claude Code) (stand-in)")
    elif args[:2] == ["auth", "status"]:
        print(json.dumps({"loggedIn": os.path.exists(os.path.join(HOME, ".credentials.json"))}))
    elif "-p" in args:
        serve(args)
    elif option(args, "--resume") and os.path.exists(transcript(option(args, "--resume"))):
        terminal(option(args, "--resume"), args)
    else:
        print("This stand-in speaks the print mode's stream-json only.", file=sys.stderr)
        sys.exit(2)


if __name__ == "__main__":
    main(sys.argv[1:])
