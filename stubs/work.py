"""The work every agent stand-in does for real, whatever protocol it speaks.

A prompt's first line says what to do:
  write PATH: TEXT   asks permission for an edit, then writes TEXT to PATH
  run COMMAND        asks permission, then runs COMMAND with sh in the folder
  plan A; B; C       reports a plan of those steps
  wait N             works N seconds (stoppable), then replies
  ask QUESTION       asks the user a question where the protocol can (Codex)
  anything else      replies "Heard: <text>" with the whole prompt, streamed in pieces
Each stand-in gives hooks that speak its own protocol; this module does the work.
"""
import json
import os
import subprocess
import sys
import threading
import time

_out = threading.Lock()


def send(message):
    """One JSON message a line on stdout, whole even when threads send at once."""
    with _out:
        sys.stdout.write(json.dumps(message) + "\n")
        sys.stdout.flush()


_waiting = {}


def ask(request_id, message, cancelled):
    """Sends a request to the client and waits for its answer; None when the turn stops first."""
    done = _waiting[request_id] = threading.Event()
    send(message)
    while not done.wait(0.1):
        if cancelled():
            _waiting.pop(request_id, None)
            return None
    return getattr(done, "result", None) or {}


def answered(request_id, result):
    """The client's answer to a request sent with ask."""
    done = _waiting.pop(request_id, None)
    if done is not None:
        done.result = result
        done.set()


class Store:
    """Records kept as JSON files in a folder, one a record, by their "id"."""

    def __init__(self, folder):
        self.folder = folder

    def load(self, record_id):
        try:
            with open(os.path.join(self.folder, os.path.basename(record_id) + ".json")) as f:
                return json.load(f)
        except (OSError, ValueError):
            return None

    def save(self, record):
        os.makedirs(self.folder, exist_ok=True)
        with open(os.path.join(self.folder, os.path.basename(record["id"]) + ".json"), "w") as f:
            json.dump(record, f)


def words(text):
    """Token usage is counted from the words in and out."""
    return len(text.split())


def read(path):
    try:
        with open(path, encoding="utf-8") as f:
            return f.read()
    except OSError:
        return None


def first_line(text):
    return text.strip().split("\n", 1)[0].strip()


def perform(text, cwd, hooks):
    """Does what the prompt says through hooks; returns the reply text."""
    line = first_line(text)
    verb, _, rest = line.partition(" ")
    if verb == "write" and ":" in rest:
        path, _, body = rest.partition(":")
        path = path.strip()
        body = body[1:] if body.startswith(" ") else body
        full = os.path.join(cwd, path)
        old = read(full)
        if not hooks.edit(path, full, old, body):
            hooks.denied_edit(path, full, old, body)
            return "I did not write %s: permission was refused." % path
        parent = os.path.dirname(full)
        if parent:
            os.makedirs(parent, exist_ok=True)
        with open(full, "w", encoding="utf-8") as f:
            f.write(body)
        hooks.wrote(path, full, old, body)
        return "Wrote %s." % path
    if verb == "run" and rest.strip():
        command = rest.strip()
        if not hooks.command(command):
            hooks.denied_command(command)
            return "I did not run `%s`: permission was refused." % command
        done = subprocess.run(["sh", "-c", command], cwd=cwd, capture_output=True, text=True)
        output = done.stdout + done.stderr
        hooks.ran(command, done.returncode, output)
        return "`%s` exited with %d." % (command, done.returncode)
    if verb == "plan" and rest.strip():
        steps = [s.strip() for s in rest.split(";") if s.strip()]
        hooks.plan(steps)
        return "Planned %d steps." % len(steps)
    if verb == "wait" and rest.strip().isdigit():
        seconds = int(rest.strip())
        end = time.time() + seconds
        while time.time() < end:
            if hooks.cancelled():
                return None
            time.sleep(0.1)
        heard = hooks.steered()
        return "Waited %d seconds." % seconds + ("".join(" Heard: %s" % h for h in heard))
    if verb == "ask" and rest.strip() and hasattr(hooks, "ask"):
        answer = hooks.ask(rest.strip())
        return "You answered: %s" % answer
    return "Heard: %s" % text.strip()


def pieces(text, size=8):
    """A reply streamed in pieces of a few characters."""
    return [text[i:i + size] for i in range(0, len(text), size)] or [""]


class Terminal:
    """Hooks for a turn taken in a terminal: permission asked on stdin as y or n."""

    def __init__(self, stream):
        self.stream = stream

    def _yes(self, question):
        print(question + " [y/N]", flush=True)
        answer = self.stream.readline()
        return answer.strip().lower() in ("y", "yes")

    def edit(self, path, full, old, new):
        return self._yes("Write %s?" % path)

    def command(self, command):
        return self._yes("Run `%s`?" % command)

    def cancelled(self):
        return False

    def steered(self):
        return []
