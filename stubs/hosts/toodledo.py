"""Stand-in for the Toodledo API v3 (api.toodledo.com/3): the account, folders and tasks of one user, kept in
memory. Serves the calls of persistency/toodledo/ToodledoSync and persistency/tasks/ToodledoTasksManager:
account/authorize.php (a plain sign-in stand-in that checks no password), account/token.php (code or
refresh), account/get.php, folders/get|add|edit|delete.php and tasks/get|add|edit|delete.php
(form or multipart bodies; "tasks" is a JSON array). A request without access_token gets error code 2.
"""
import email.parser
import email.policy
import itertools
import json
import time
import urllib.parse
import uuid

import server

HOSTS = ["api.toodledo.com"]

folders = {}   # id -> {"id", "name", "private", "archived", "ord"}
tasks = {}     # id -> task dict
_ids = itertools.count(1000)
ACCOUNT = {"userid": "td1", "alias": "user", "email": "user@example.com"}
REDIRECT = "https://localhost:8080/"   # the redirect URI registered for the program's client id
codes = set()  # authorization codes handed out by authorize.php, each good for one token.php call
TASK_FIELDS = ("folder", "star", "priority", "duedate", "note", "parent", "tag", "repeat")


def _form(req):
    ctype = req.headers.get("Content-Type", "")
    if ctype.startswith("multipart/"):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + req.body)
        return {part.get_param("name", header="content-disposition"): part.get_content()
                for part in msg.iter_parts()}
    return req.form() if req.body else {}


def _task_json(t, fields):
    out = {k: t.get(k) for k in ("id", "title", "modified", "completed")}
    for f in fields:
        if f in TASK_FIELDS:
            out[f] = t.get(f, 0 if f in ("star", "priority", "duedate", "parent", "folder") else "")
    return out


def _folder_json(f):
    return dict(f)


def handle(req):
    if not req.path.startswith("/3/"):
        return None
    path = req.path[len("/3/"):]
    q = {k: v[0] for k, v in req.query.items()}

    if path == "account/authorize.php" and req.method == "GET":
        # Checks no password: sends the browser straight back to the redirect URI with a new code and the state.
        code = uuid.uuid4().hex
        codes.add(code)
        back = urllib.parse.urlencode({"code": code, "state": q.get("state", "")})
        return server.reply(302, b"", "text/plain", {"Location": q.get("redirect_uri", REDIRECT) + "?" + back})

    if path == "account/token.php" and req.method == "POST":
        form = _form(req)
        if form.get("grant_type") == "authorization_code":
            if form.get("code") not in codes:
                return server.reply(400, {"errorCode": 102, "errorDesc": "Invalid code"})
            codes.discard(form.get("code"))
        elif form.get("grant_type") != "refresh_token" or not form.get("refresh_token"):
            return server.reply(400, {"errorCode": 102, "errorDesc": "Invalid refresh token"})
        return server.reply(200, {"access_token": uuid.uuid4().hex, "expires_in": 7200, "token_type": "Bearer",
                           "refresh_token": uuid.uuid4().hex, "scope": "basic tasks write"})

    form = _form(req) if req.method == "POST" else {}
    if not (q.get("access_token") or form.get("access_token")):
        return server.reply(200, {"errorCode": 2, "errorDesc": "Unauthorized"})

    if path == "account/get.php":
        return server.reply(200, ACCOUNT)

    if path == "folders/get.php":
        return server.reply(200, [_folder_json(f) for f in folders.values()])
    if path == "folders/add.php":
        f = {"id": str(next(_ids)), "name": form.get("name", ""), "private": 0, "archived": 0, "ord": len(folders) + 1}
        folders[f["id"]] = f
        return server.reply(200, [_folder_json(f)])
    if path == "folders/edit.php":
        f = folders.get(form.get("id"))
        if f is None:
            return server.reply(200, {"errorCode": 8, "errorDesc": "Invalid folder id"})
        if "name" in form:
            f["name"] = form["name"]
        if "archived" in form:
            f["archived"] = int(form["archived"])
        return server.reply(200, [_folder_json(f)])
    if path == "folders/delete.php":
        if folders.pop(form.get("id"), None) is None:
            return server.reply(200, {"errorCode": 8, "errorDesc": "Invalid folder id"})
        for t in tasks.values():
            if t.get("folder") == form.get("id"):
                t["folder"] = 0
        return server.reply(200, {"deleted": form.get("id")})

    if path == "tasks/get.php":
        fields = [f for f in q.get("fields", "").split(",") if f]
        comp = int(q.get("comp", "-1"))
        items = [t for t in tasks.values()
                 if comp == -1 or (comp == 0 and not t["completed"]) or (comp == 1 and t["completed"])]
        start, num = int(q.get("start", "0")), int(q.get("num", "1000"))
        page = items[start:start + num]
        return server.reply(200, [{"num": len(page), "total": len(items)}] + [_task_json(t, fields) for t in page])

    if path in ("tasks/add.php", "tasks/edit.php", "tasks/delete.php"):
        entries = json.loads(form.get("tasks") or "[]")
        fields = [f for f in (form.get("fields") or "").split(",") if f]
        if path == "tasks/delete.php":
            deleted = [str(i) for i in entries if tasks.pop(str(i), None) is not None]
            return server.reply(200, deleted)
        result = []
        for entry in entries:
            if path == "tasks/add.php":
                t = {"id": str(next(_ids)), "completed": 0}
                tasks[t["id"]] = t
            else:
                t = tasks.get(str(entry.get("id")))
                if t is None:
                    result.append({"errorCode": 605, "errorDesc": "Invalid task id", "ref": entry.get("id")})
                    continue
            for key, value in entry.items():
                if key != "id":
                    t[key] = value
            t["modified"] = int(time.time())
            result.append(_task_json(t, fields))
        return server.reply(200, result)
    return None
