"""Stand-in for the Google Tasks REST API v1 (www.googleapis.com/tasks/v1): task lists and their tasks, kept in
memory. Serves the calls of network/TasksApiClient and network/tasks/GoogleTasksSync: lists (GET, POST, PATCH,
DELETE), tasks (GET with showDeleted/showCompleted/showHidden and paging, POST with parent/previous, PATCH, DELETE),
move (parent/previous) and clear (hides the completed tasks). A list's "updated" stamp changes with every change
of its tasks, and each task's "position" orders it among its siblings. Sign-in is not checked here.
"""
import datetime
import itertools
import urllib.parse
import uuid

import server

HOSTS = ["www.googleapis.com", "tasks.googleapis.com"]

PREFIX = "/tasks/v1"
PAGE = 100

lists = {}   # list id -> {"id", "title", "updated"}
tasks = {}   # list id -> [task dict] in list order (siblings keep their relative order)
_clock = itertools.count()


def _now():
    # A strictly increasing stamp, so every change gives a new "updated" value.
    t = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(microseconds=next(_clock))
    return t.strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def _new_id():
    return uuid.uuid4().hex[:22]


def _touch(list_id):
    lists[list_id]["updated"] = _now()


def _list_json(l):
    return {"kind": "tasks#taskList", "id": l["id"], "title": l["title"], "updated": l["updated"],
            "selfLink": "https://www.googleapis.com/tasks/v1/users/@me/lists/" + l["id"]}


def _task_json(list_id, t):
    siblings = [s for s in tasks[list_id] if s.get("parent") == t.get("parent")]
    out = {k: v for k, v in t.items() if v is not None}
    out["kind"] = "tasks#task"
    out["position"] = "%020d" % siblings.index(t)
    return out


def _find(list_id, task_id):
    for t in tasks.get(list_id, []):
        if t["id"] == task_id:
            return t
    return None


def _subtree(list_id, task):
    result = [task]
    for t in tasks[list_id]:
        if t.get("parent") == task["id"]:
            result.extend(_subtree(list_id, t))
    return result


def _place(list_id, task, parent, previous):
    """Puts task (and its subtree) under parent, after the sibling previous or first among its siblings."""
    moving = _subtree(list_id, task) if task in tasks[list_id] else [task]
    for t in moving:
        if t in tasks[list_id]:
            tasks[list_id].remove(t)
    task["parent"] = parent or None
    items = tasks[list_id]
    if previous and _find(list_id, previous) is not None:
        prev = _find(list_id, previous)
        index = items.index(_subtree(list_id, prev)[-1]) + 1
    elif parent and _find(list_id, parent) is not None:
        index = items.index(_find(list_id, parent)) + 1
    else:
        index = 0
    items[index:index] = moving


def _apply(task, body):
    for key in ("title", "notes", "status", "due", "completed", "deleted", "hidden"):
        if key in body:
            task[key] = body[key]
    if task.get("status") == "completed" and not task.get("completed"):
        task["completed"] = _now()
    if task.get("status") != "completed":
        task["completed"] = None
    task["updated"] = _now()


def _flag(query, name, default):
    value = query.get(name, [None])[0]
    return default if value is None else value == "true"


def _page(items, query, key):
    start = int(query.get("pageToken", ["0"])[0] or 0)
    size = int(query.get("maxResults", [str(PAGE)])[0] or PAGE)
    result = {key: items[start:start + size]}
    if start + size < len(items):
        result["nextPageToken"] = str(start + size)
    return result


def handle(req):
    if not req.path.startswith(PREFIX + "/"):
        return None
    parts = [urllib.parse.unquote(p) for p in req.path[len(PREFIX):].strip("/").split("/")]
    q = req.query
    m = req.method

    if parts[:2] == ["users", "@me"] and len(parts) >= 3 and parts[2] == "lists":
        if len(parts) == 3:
            if m == "GET":
                return server.reply(200, dict(_page([_list_json(l) for l in lists.values()], q, "items"), kind="tasks#taskLists"))
            if m == "POST":
                l = {"id": _new_id(), "title": (req.json() or {}).get("title") or "", "updated": _now()}
                lists[l["id"]] = l
                tasks[l["id"]] = []
                return server.reply(200, _list_json(l))
        elif parts[3] in lists:
            l = lists[parts[3]]
            if m == "GET":
                return server.reply(200, _list_json(l))
            if m in ("PATCH", "PUT"):
                body = req.json() or {}
                if "title" in body:
                    l["title"] = body["title"]
                _touch(l["id"])
                return server.reply(200, _list_json(l))
            if m == "DELETE":
                del lists[l["id"]]
                del tasks[l["id"]]
                return server.reply(204, b"")
        return server.reply(404, {"error": {"code": 404, "message": "Not Found"}})

    if parts[0] != "lists" or len(parts) < 2:
        return None
    list_id = parts[1]
    if list_id not in lists:
        return server.reply(404, {"error": {"code": 404, "message": "Not Found"}})

    if len(parts) == 3 and parts[2] == "clear" and m == "POST":
        for t in tasks[list_id]:
            if t.get("status") == "completed":
                t["hidden"] = True
        _touch(list_id)
        return server.reply(204, b"")

    if len(parts) == 3 and parts[2] == "tasks":
        if m == "GET":
            show_deleted = _flag(q, "showDeleted", False)
            show_completed = _flag(q, "showCompleted", True)
            show_hidden = _flag(q, "showHidden", False)
            items = [_task_json(list_id, t) for t in tasks[list_id]
                     if (show_deleted or not t.get("deleted")) and (show_hidden or not t.get("hidden"))
                     and (show_completed or t.get("status") != "completed")]
            return server.reply(200, dict(_page(items, q, "items"), kind="tasks#tasks"))
        if m == "POST":
            body = req.json() or {}
            t = {"id": _new_id(), "title": "", "status": "needsAction", "deleted": False}
            _apply(t, body)
            _place(list_id, t, q.get("parent", [None])[0], q.get("previous", [None])[0])
            _touch(list_id)
            return server.reply(200, _task_json(list_id, t))
        return None

    if len(parts) >= 4 and parts[2] == "tasks":
        t = _find(list_id, parts[3])
        if t is None:
            return server.reply(404, {"error": {"code": 404, "message": "Not Found"}})
        if len(parts) == 5 and parts[4] == "move" and m == "POST":
            _place(list_id, t, q.get("parent", [None])[0], q.get("previous", [None])[0])
            t["updated"] = _now()
            _touch(list_id)
            return server.reply(200, _task_json(list_id, t))
        if len(parts) == 4:
            if m == "GET":
                return server.reply(200, _task_json(list_id, t))
            if m in ("PATCH", "PUT"):
                _apply(t, req.json() or {})
                _touch(list_id)
                return server.reply(200, _task_json(list_id, t))
            if m == "DELETE":
                for s in _subtree(list_id, t):
                    s["deleted"] = True
                    s["updated"] = _now()
                _touch(list_id)
                return server.reply(204, b"")
    return None
