"""Stand-in for the Gmail REST API v1 (www.googleapis.com/gmail/v1/users/me) as network/gmail/GMailApi calls it: one
mailbox kept in memory. Serves labels (GET, with counts), threads (GET list with paging, GET one with its
messages), messages (GET list with q=rfc822msgid:<id>, GET one as full or raw, POST .../modify, DELETE, POST insert
with a base64url "raw" body and labelIds), drafts/<message id> (a message labelled DRAFT), history (changes after
startHistoryId, with paging) and settings/sendAs. Every change is recorded as a history entry with a rising id, as
the service does. The access token is not checked; the sendAs address is the user the sign-in stand-in gave it to.
"""
import base64
import email
import email.policy
import itertools
import time

import server

HOSTS = ["www.googleapis.com", "gmail.googleapis.com"]

PREFIX = "/gmail/v1/users/me"
SYSTEM_LABELS = ["INBOX", "SENT", "TRASH", "SPAM", "DRAFT", "STARRED", "UNREAD", "IMPORTANT"]

labels = {name: {"id": name, "name": name, "type": "system"} for name in SYSTEM_LABELS}
messages = {}   # id -> {"id", "threadId", "labelIds", "raw" (bytes), "internalDate", "historyId"}
history = []    # [{"id", "messagesAdded"|"messagesDeleted"|"labelsAdded"|"labelsRemoved": [...]}]
_history_ids = itertools.count(1000)
_message_ids = itertools.count(1)
current_history = [next(_history_ids)]


def _b64(data):
    return base64.urlsafe_b64encode(data).decode().rstrip("=")


def _unb64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def _record(kind, message, label_ids=None):
    hid = next(_history_ids)
    current_history[0] = hid
    entry = {"message": {"id": message["id"], "threadId": message["threadId"], "labelIds": list(message["labelIds"])}}
    if label_ids is not None:
        entry["labelIds"] = label_ids
    history.append({"id": str(hid), kind: [entry]})
    message["historyId"] = str(hid)


def _parsed(message):
    return email.message_from_bytes(message["raw"], policy=email.policy.default)


def _text(parsed):
    part = parsed.get_body(preferencelist=("plain", "html"))
    return part.get_content() if part is not None else ""


def _full(message, fmt="full"):
    parsed = _parsed(message)
    result = {"id": message["id"], "threadId": message["threadId"], "labelIds": list(message["labelIds"]),
              "snippet": " ".join(_text(parsed).split())[:100], "historyId": message["historyId"],
              "internalDate": str(message["internalDate"]), "sizeEstimate": len(message["raw"])}
    if fmt == "raw":
        result["raw"] = _b64(message["raw"])
    else:
        body = _text(parsed).encode()
        result["payload"] = {"mimeType": parsed.get_content_type(),
                             "headers": [{"name": k, "value": str(v)} for k, v in parsed.items()],
                             "body": {"size": len(body), "data": _b64(body)}}
    return result


def _thread_of(parsed):
    refs = " ".join(str(parsed.get(h, "")) for h in ("In-Reply-To", "References")).split()
    for m in messages.values():
        if str(_parsed(m).get("Message-ID", "")) in refs:
            return m["threadId"]
    return None


def _threads():
    by_thread = {}
    for m in messages.values():
        by_thread.setdefault(m["threadId"], []).append(m)
    return sorted(by_thread.items(), key=lambda t: -max(m["internalDate"] for m in t[1]))


def _page(items, query, size_default):
    size = int(query.get("maxResults", [size_default])[0])
    start = int(query.get("pageToken", ["0"])[0])
    nxt = str(start + size) if start + size < len(items) else None
    return items[start:start + size], nxt


def _label(label):
    inside = [m for m in messages.values() if label["id"] in m["labelIds"]]
    unread = [m for m in inside if "UNREAD" in m["labelIds"]]
    threads = {m["threadId"] for m in inside}
    return dict(label, messagesTotal=len(inside), messagesUnread=len(unread), threadsTotal=len(threads),
                threadsUnread=len({m["threadId"] for m in unread}), messageListVisibility="show",
                labelListVisibility="labelShow")


def _user(req):
    from hosts import signin
    token = (req.headers.get("Authorization") or "").replace("Bearer ", "")
    return signin.access.get(token, signin.DEFAULT_USER)


def handle(req):
    if not req.path.startswith(PREFIX):
        return None
    path = req.path[len(PREFIX):].strip("/").split("/")
    q = req.query
    if path == ["labels"] and req.method == "GET":
        return server.reply(200, {"labels": [_label(l) for l in labels.values()]})
    if path == ["threads"] and req.method == "GET":
        page, nxt = _page(_threads(), q, 100)
        out = {"threads": [{"id": tid, "historyId": max(m["historyId"] for m in ms),
                            "snippet": _full(ms[-1])["snippet"]} for tid, ms in page]}
        if nxt:
            out["nextPageToken"] = nxt
        return server.reply(200, out)
    if len(path) == 2 and path[0] == "threads" and req.method == "GET":
        ms = sorted((m for m in messages.values() if m["threadId"] == path[1]), key=lambda m: m["internalDate"])
        if not ms:
            return server.reply(404, {"error": {"code": 404, "message": "Not Found"}})
        return server.reply(200, {"id": path[1], "historyId": max(m["historyId"] for m in ms),
                                  "messages": [_full(m) for m in ms]})
    if path == ["messages"] and req.method == "GET":
        wanted = q.get("q", [""])[0]
        found = list(messages.values())
        if wanted.startswith("rfc822msgid:"):
            mid = wanted[len("rfc822msgid:"):].strip("<>")
            found = [m for m in found if str(_parsed(m).get("Message-ID", "")).strip("<>") == mid]
        page, nxt = _page(found, q, 100)
        out = {"messages": [{"id": m["id"], "threadId": m["threadId"]} for m in page], "resultSizeEstimate": len(found)}
        if nxt:
            out["nextPageToken"] = nxt
        return server.reply(200, out)
    if path == ["messages"] and req.method == "POST":
        body = req.json()
        raw = _unb64(body["raw"])
        mid = format(next(_message_ids) + 0x18000000000, "x")
        message = {"id": mid, "threadId": _thread_of(email.message_from_bytes(raw, policy=email.policy.default)) or mid,
                   "labelIds": list(body.get("labelIds") or ["INBOX", "UNREAD"]), "raw": raw,
                   "internalDate": int(time.time() * 1000)}
        messages[mid] = message
        _record("messagesAdded", message)
        return server.reply(200, {"id": mid, "threadId": message["threadId"], "labelIds": message["labelIds"]})
    if len(path) >= 2 and path[0] in ("messages", "drafts"):
        message = messages.get(path[1])
        if message is None or (path[0] == "drafts" and "DRAFT" not in message["labelIds"]):
            return server.reply(404, {"error": {"code": 404, "message": "Not Found"}})
        if len(path) == 2 and req.method == "GET":
            return server.reply(200, _full(message, q.get("format", ["full"])[0]))
        if len(path) == 2 and req.method == "DELETE" and path[0] == "messages":
            del messages[message["id"]]
            _record("messagesDeleted", message)
            return server.reply(204, b"")
        if path[2:] == ["modify"] and req.method == "POST":
            body = req.json() or {}
            added = [l for l in body.get("addLabelIds", []) if l in labels and l not in message["labelIds"]]
            removed = [l for l in body.get("removeLabelIds", []) if l in message["labelIds"]]
            message["labelIds"] = [l for l in message["labelIds"] if l not in removed] + added
            if added:
                _record("labelsAdded", message, added)
            if removed:
                _record("labelsRemoved", message, removed)
            return server.reply(200, {"id": message["id"], "threadId": message["threadId"], "labelIds": message["labelIds"]})
    if path == ["history"] and req.method == "GET":
        start = int(q.get("startHistoryId", ["0"])[0])
        page, nxt = _page([h for h in history if int(h["id"]) > start], q, 100)
        out = {"history": page, "historyId": str(current_history[0])}
        if nxt:
            out["nextPageToken"] = nxt
        return server.reply(200, out)
    if path == ["settings", "sendAs"] and req.method == "GET":
        user = _user(req)
        return server.reply(200, {"sendAs": [{"sendAsEmail": user, "displayName": user.split("@")[0],
                                              "replyToAddress": "", "signature": "", "isPrimary": True,
                                              "isDefault": True, "treatAsAlias": False,
                                              "verificationStatus": "accepted"}]})
    return None
