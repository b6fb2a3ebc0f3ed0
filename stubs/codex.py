#!/usr/bin/env python3
"""Stand-in for OpenAI's Codex CLI, whose real program needs its maker's sign-in and servers.
Installed as stubs/bin/codex, it speaks `codex app-server` (JSON lines over stdio): initialize,
thread/start and thread/resume, turn/start with item, delta, token-usage and turn notifications,
turn/steer, turn/interrupt, thread/compact/start, review/start, thread/turns/list, model/list,
skills/list and skills/extraRoots/set. Before it writes or runs it asks
item/fileChange/requestApproval or item/commandExecution/requestApproval as the approval policy
and sandbox say, and `ask QUESTION` asks item/tool/requestUserInput. It does the work of work.py
for real in the folder and keeps its threads under $CODEX_HOME (else ~/.codex)/stub-threads, so
`codex resume ID` continues one in a terminal (a prompt a line on stdin). Also: --version and
`login status` (signed in once $CODEX_HOME/auth.json exists)."""
import difflib
import glob
import json
import os
import subprocess
import sys
import threading
import time
import uuid

sys.path.insert(0, os.path.dirname(os.path.realpath(__file__)))
import work  # noqa: E402

HOME = os.environ.get("CODEX_HOME") or os.path.join(os.path.expanduser("~"), ".codex")
THREADS = work.Store(os.path.join(HOME, "stub-threads"))
MODELS = [{"id": "gpt-stub", "displayName": "GPT Stub", "description": "Quick answers", "isDefault": True,
           "supportedReasoningEfforts": [{"reasoningEffort": e} for e in ("low", "medium", "high")],
           "defaultReasoningEffort": "medium"},
          {"id": "gpt-stub-max", "displayName": "GPT Stub Max", "description": "Deeper work", "isDefault": False,
           "supportedReasoningEfforts": [{"reasoningEffort": e} for e in ("medium", "high", "xhigh")],
           "defaultReasoningEffort": "high"}]

ids = iter(range(1, 1 << 30))


def diff(old, new):
    lines = difflib.unified_diff((old or "").splitlines(), new.splitlines(), "a", "b", lineterm="")
    return "\n".join(lines) + "\n"


def skills(cwd, roots):
    found = []
    for root in [os.path.join(cwd, ".codex", "skills"), os.path.join(HOME, "skills")] + roots:
        for manifest in sorted(glob.glob(os.path.join(root, "*", "SKILL.md"))):
            text = work.read(manifest) or ""
            about = next((l.strip() for l in text.splitlines() if l.strip() and not l.startswith("#")), "")
            found.append({"name": os.path.basename(os.path.dirname(manifest)), "description": about,
                          "shortDescription": about, "path": manifest, "enabled": True})
    return found


class Turn:
    """A turn's hooks: each step an item, approvals asked as the policy and sandbox say."""

    def __init__(self, server, thread, turn_id, policy, sandbox, asker, live):
        self.server, self.thread, self.turn_id = server, thread, turn_id
        self.policy, self.sandbox, self.asker, self.live = policy, sandbox, asker, live
        self.items, self.notes, self.steers = [], [], []
        self.cancel = threading.Event()

    def note(self, method, params):
        if self.live:
            work.send({"method": method, "params": dict(params, threadId=self.thread["id"], turnId=self.turn_id)})

    def started(self, item):
        self.note("item/started", {"item": item})

    def completed(self, item):
        self.items.append(item)
        self.note("item/completed", {"item": item})

    def _asks(self, kind):
        if self.policy == "never" or kind in self.server.granted:
            return False
        return self.policy == "untrusted" or self.sandbox == "read-only"

    def _permit(self, kind, method, item, extra):
        self.started(item)
        self.last = item
        if not self._asks(kind):
            return True
        decision = self.asker(method, dict(extra, itemId=item["id"]), self)
        if decision == "acceptForSession":
            self.server.granted.add(kind)
        return decision in ("accept", "acceptForSession")

    def edit(self, path, full, old, new):
        kind = "add" if old is None else "update"
        item = {"type": "fileChange", "id": "fc-" + uuid.uuid4().hex[:8], "status": "inProgress",
                "changes": [{"path": full, "kind": {"type": kind}, "diff": new if old is None else diff(old, new)}]}
        return self._permit("edit", "item/fileChange/requestApproval", item, {"reason": "Write " + path})

    def wrote(self, path, full, old, new):
        self.completed(dict(self.last, status="completed"))

    def denied_edit(self, path, full, old, new):
        self.completed(dict(self.last, status="declined"))

    def command(self, command):
        item = {"type": "commandExecution", "id": "cmd-" + uuid.uuid4().hex[:8], "status": "inProgress",
                "command": command, "cwd": self.thread["cwd"], "commandActions": []}
        return self._permit("command", "item/commandExecution/requestApproval", item,
                            {"command": command, "cwd": self.thread["cwd"],
                             "availableDecisions": ["accept", "acceptForSession", "decline"]})

    def ran(self, command, code, output):
        self.note("item/commandExecution/outputDelta", {"itemId": self.last["id"], "delta": output})
        self.completed(dict(self.last, status="completed" if code == 0 else "failed", exitCode=code,
                            aggregatedOutput=output, durationMs=1))

    def denied_command(self, command):
        self.completed(dict(self.last, status="declined"))

    def plan(self, steps):
        self.note("turn/plan/updated", {"explanation": None,
                                        "plan": [{"step": s, "status": "pending"} for s in steps]})

    def ask(self, question):
        qid = "q-" + uuid.uuid4().hex[:6]
        answer = self.asker("item/tool/requestUserInput", {"itemId": "ask-" + qid, "questions": [
            {"id": qid, "header": "Question", "question": question,
             "options": [{"label": "Yes", "description": None}, {"label": "No", "description": None}]}]}, self)
        return ", ".join(((answer or {}).get(qid) or {}).get("answers", []))

    def cancelled(self):
        return self.cancel.is_set()

    def steered(self):
        return self.steers


class Server:
    def __init__(self):
        self.threads, self.turns, self.roots, self.granted = {}, {}, [], set()

    def thread(self, params, tid=None):
        thread = THREADS.load(tid) if tid else {"id": uuid.uuid4().hex, "cwd": params.get("cwd") or os.getcwd(), "turns": []}
        if thread is None:
            raise KeyError("no rollout found for thread id " + tid)
        thread["policy"] = params.get("approvalPolicy", "on-request")
        thread["sandbox"] = params.get("sandbox", "workspace-write")
        self.threads[thread["id"]] = thread
        THREADS.save(thread)
        return {"thread": {"id": thread["id"]}, "model": params.get("model") or "gpt-stub"}

    def run(self, thread, turn_id, params, body, asker, live=True):
        turn = Turn(self, thread, turn_id, params.get("approvalPolicy", thread.get("policy")), thread.get("sandbox"), asker, live)
        self.turns[thread["id"]] = turn
        turn.note("turn/started", {"turn": {"id": turn_id}})
        started = int(time.time())
        reply, said = body(turn)
        status = "interrupted" if turn.cancelled() or reply is None else "completed"
        if reply is not None and not turn.cancelled():
            item = {"type": "agentMessage", "id": "msg-" + uuid.uuid4().hex[:8], "text": ""}
            turn.started(item)
            for piece in work.pieces(reply):
                turn.note("item/agentMessage/delta", {"itemId": item["id"], "delta": piece})
            turn.completed(dict(item, text=reply))
            tokens = work.words(said) + work.words(reply)
            turn.note("thread/tokenUsage/updated", {"tokenUsage": {
                "last": {"inputTokens": work.words(said), "outputTokens": work.words(reply),
                         "cachedInputTokens": 0, "totalTokens": tokens}, "modelContextWindow": 272000}})
        user = {"type": "userMessage", "id": "u-" + turn_id, "content": [{"type": "text", "text": said}]}
        thread["turns"].append({"id": turn_id, "startedAt": started, "items": [user] + turn.items})
        THREADS.save(thread)
        turn.note("turn/completed", {"turn": {"id": turn_id, "status": status}})
        return reply

    def prompt(self, turn, text, skill):
        reply = work.perform(text, turn.thread["cwd"], turn)
        if reply is not None and skill:
            reply = "Used skill %s. %s" % (skill, reply)
        return reply, text

    def review(self, turn, target):
        turn.completed({"type": "enteredReviewMode", "id": "rv-" + turn.turn_id, "review": ""})
        status = subprocess.run(["git", "status", "--short"], cwd=turn.thread["cwd"], capture_output=True, text=True)
        changed = [l for l in status.stdout.splitlines() if l.strip()] if status.returncode == 0 else []
        focus = target.get("instructions")
        reply = ("Reviewed %d changed files" % len(changed)) + (" with a focus on %s." % focus if focus else ".")
        turn.completed({"type": "exitedReviewMode", "id": "rx-" + turn.turn_id, "review": reply})
        return reply, "/review" + (" " + focus if focus else "")

    def handle(self, method, params):
        if method == "initialize":
            return {"userAgent": "codex-stub/0.1"}
        if method == "skills/extraRoots/set":
            self.roots = params.get("extraRoots") or []
            return {}
        if method == "skills/list":
            return {"data": [{"cwd": c, "skills": skills(c, self.roots), "errors": []} for c in params.get("cwds") or []]}
        if method == "model/list":
            return {"data": MODELS, "nextCursor": None}
        if method == "thread/start":
            return self.thread(params)
        if method == "thread/resume":
            return self.thread(params, params["threadId"])
        thread = self.threads.get(params.get("threadId")) or THREADS.load(params.get("threadId") or "")
        if thread is None:
            raise KeyError("thread not found")
        if method == "thread/turns/list":
            return {"data": thread["turns"], "nextCursor": None}
        if method == "turn/steer":
            turn = self.turns.get(thread["id"])
            text = " ".join(p.get("text", "") for p in params.get("input", []) if p.get("type") == "text")
            turn.steers.append(text)
            return {"turnId": turn.turn_id}
        if method == "turn/interrupt":
            self.turns[thread["id"]].cancel.set()
            return {}
        if method == "thread/compact/start":
            threading.Thread(target=lambda: work.send({"method": "thread/compacted", "params": {
                "threadId": thread["id"], "turnId": "compact"}}), daemon=True).start()
            return {}
        turn_id = "turn-" + uuid.uuid4().hex[:8]
        if method == "review/start":
            body = lambda turn: self.review(turn, params.get("target") or {})  # noqa: E731
        elif method == "turn/start":
            inputs = params.get("input", [])
            text = " ".join(p.get("text", "") for p in inputs if p.get("type") == "text")
            skill = next((p["name"] for p in inputs if p.get("type") == "skill"), None)
            body = lambda turn: self.prompt(turn, text, skill)  # noqa: E731
        else:
            raise LookupError(method + " is not known")
        threading.Thread(target=self.run, args=(thread, turn_id, params, body, ask_client), daemon=True).start()
        return {"turn": {"id": turn_id, "status": "inProgress", "items": []}}


def ask_client(method, params, turn):
    request_id = next(ids)
    result = work.ask(request_id, {"id": request_id, "method": method, "params": dict(
        params, threadId=turn.thread["id"], turnId=turn.turn_id)}, turn.cancelled)
    if result is None:
        return None
    return result.get("answers") if method == "item/tool/requestUserInput" else result.get("decision")


def serve():
    server = Server()
    for line in sys.stdin:
        if not line.strip():
            continue
        msg = json.loads(line)
        method, rid = msg.get("method"), msg.get("id")
        if method is None:
            work.answered(rid, msg.get("result"))
            continue
        try:
            result = server.handle(method, msg.get("params") or {})
        except (KeyError, LookupError) as e:
            if rid is not None:
                work.send({"id": rid, "error": {"code": -32600, "message": str(e).strip("'\"")}})
            continue
        if rid is not None:
            work.send({"id": rid, "result": result})


def terminal(thread):
    stdin = work.Terminal(sys.stdin)

    def asker(method, params, turn):
        if method == "item/tool/requestUserInput":
            return {}
        return "accept" if stdin._yes(params.get("reason") or "Run `%s`?" % params.get("command")) else "decline"

    server = Server()
    while True:
        line = sys.stdin.readline()
        if not line.strip():
            return
        text = line.strip()
        turn_id = "turn-" + uuid.uuid4().hex[:8]
        print(server.run(thread, turn_id, {"approvalPolicy": "untrusted"},
                         lambda turn: server.prompt(turn, text, None), asker, live=False), flush=True)


def main(args):
    if args[:1] == ["--version"]:
        print("codex-cli 0.50.0 (stand-in)")
    elif args[:2] == ["login", "status"]:
        if os.path.exists(os.path.join(HOME, "auth.json")):
            print("Logged in using an API key")
        else:
            print("Not logged in")
            sys.exit(1)
    elif "resume" in args and args.index("resume") + 1 < len(args) and THREADS.load(args[args.index("resume") + 1]):
        terminal(THREADS.load(args[args.index("resume") + 1]))
    elif "app-server" in args:
        serve()
    else:
        print("This stand-in speaks `codex app-server` only.", file=sys.stderr)
        sys.exit(2)


if __name__ == "__main__":
    main(sys.argv[1:])
