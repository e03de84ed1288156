"""Stand-in for the Microsoft To Do part of Microsoft Graph v1.0 (graph.microsoft.com/v1.0/me/todo): task lists,
their tasks and the tasks' checklist items, kept in memory. Serves the calls of common/exchange/json/ExchangeGraphAPI
that common/exchange/ExchangeTaskSync makes: lists (GET, POST, DELETE), tasks (GET with paging by
@odata.nextLink, POST, GET one, PATCH, DELETE) and checklistItems (GET, POST, PATCH, DELETE). Completing a recurring
task creates its next occurrence, as the service does. Other Graph paths are left to the other graph modules.
"""
import calendar
import datetime
import urllib.parse
import uuid

import server

HOSTS = ["graph.microsoft.com"]

PREFIX = "/v1.0/me/todo/lists"
PAGE = 10

lists = {}   # id -> {"id", "displayName"}
tasks = {}   # list id -> [task dict]
TASK_KEYS = ("title", "status", "importance", "isReminderOn", "reminderDateTime", "dueDateTime", "body",
             "categories", "recurrence", "completedDateTime")


def _now():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.0000000Z")


def _not_found():
    return server.reply(404, {"error": {"code": "ErrorItemNotFound", "message": "The specified object was not found in the store."}})


def _find(items, item_id):
    for item in items:
        if item["id"] == item_id:
            return item
    return None


def _apply(task, body):
    for key in TASK_KEYS:
        if key in body:
            task[key] = body[key]
    task["lastModifiedDateTime"] = _now()


def _add_months(day, months):
    month = day.month - 1 + months
    year = day.year + month // 12
    month = month % 12 + 1
    return day.replace(year=year, month=month, day=min(day.day, calendar.monthrange(year, month)[1]))


def _next_occurrence(task):
    """The due date after the task's due date by its recurrence pattern, or None."""
    pattern = (task.get("recurrence") or {}).get("pattern") or {}
    due = task.get("dueDateTime") or {}
    if not due.get("dateTime") or not pattern.get("type"):
        return None
    day = datetime.datetime.strptime(due["dateTime"][:19], "%Y-%m-%dT%H:%M:%S")
    interval = pattern.get("interval") or 1
    kind = pattern["type"]
    if kind == "daily":
        day += datetime.timedelta(days=interval)
    elif kind == "weekly":
        names = ["monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"]
        days = [names.index(d) for d in pattern.get("daysOfWeek") or [] if d in names]
        day += datetime.timedelta(days=1)
        while days and day.weekday() not in days:
            day += datetime.timedelta(days=1)
        if not days:
            day += datetime.timedelta(days=7 * interval - 1)
    elif kind in ("absoluteMonthly", "relativeMonthly"):
        day = _add_months(day, interval)
    elif kind in ("absoluteYearly", "relativeYearly"):
        day = _add_months(day, 12 * interval)
    else:
        return None
    end = (task["recurrence"].get("range") or {})
    if end.get("type") == "endDate" and end.get("endDate") and day.strftime("%Y-%m-%d") > end["endDate"]:
        return None
    return dict(due, dateTime=day.strftime("%Y-%m-%dT%H:%M:%S.0000000"))


def _complete_recurring(list_id, task, was_completed):
    if task.get("status") != "completed" or was_completed or not task.get("recurrence"):
        return
    following = _next_occurrence(task)
    if following is not None:
        copy = {k: v for k, v in task.items() if k in TASK_KEYS}
        copy.update(id=uuid.uuid4().hex, status="notStarted", dueDateTime=following, completedDateTime=None,
                    createdDateTime=_now(), lastModifiedDateTime=_now(), checklistItems=[])
        tasks[list_id].append(copy)
    task["recurrence"] = None
    task["completedDateTime"] = {"dateTime": _now()[:19], "timeZone": "UTC"}


def _task_json(task):
    return {k: v for k, v in task.items() if k != "checklistItems"}


def handle(req):
    if not req.path.startswith(PREFIX):
        return None
    parts = [urllib.parse.unquote(p) for p in req.path[len(PREFIX):].strip("/").split("/") if p]
    m = req.method

    if not parts:
        if m == "GET":
            return server.reply(200, {"value": list(lists.values())})
        if m == "POST":
            l = {"id": uuid.uuid4().hex, "displayName": (req.json() or {}).get("displayName"), "wellknownListName": "none"}
            lists[l["id"]] = l
            tasks[l["id"]] = []
            return server.reply(201, l)
        return None

    list_id = parts[0]
    if list_id not in lists:
        return _not_found()
    if len(parts) == 1:
        if m == "GET":
            return server.reply(200, lists[list_id])
        if m == "PATCH":
            lists[list_id].update({k: v for k, v in (req.json() or {}).items() if k == "displayName"})
            return server.reply(200, lists[list_id])
        if m == "DELETE":
            del lists[list_id]
            del tasks[list_id]
            return server.reply(204, b"")
        return None

    if parts[1] != "tasks":
        return None
    items = tasks[list_id]
    if len(parts) == 2:
        if m == "GET":
            skip = int(req.query.get("$skip", ["0"])[0])
            page = {"value": [_task_json(t) for t in items[skip:skip + PAGE]]}
            if skip + PAGE < len(items):
                page["@odata.nextLink"] = "https://graph.microsoft.com" + PREFIX + "/" + list_id + "/tasks?$skip=" + str(skip + PAGE)
            return server.reply(200, page)
        if m == "POST":
            task = {"id": uuid.uuid4().hex, "status": "notStarted", "importance": "normal", "isReminderOn": False,
                    "createdDateTime": _now(), "checklistItems": []}
            _apply(task, req.json() or {})
            items.append(task)
            _complete_recurring(list_id, task, False)
            return server.reply(201, _task_json(task))
        return None

    task = _find(items, parts[2])
    if task is None:
        return _not_found()
    if len(parts) == 3:
        if m == "GET":
            return server.reply(200, _task_json(task))
        if m == "PATCH":
            was_completed = task.get("status") == "completed"
            _apply(task, req.json() or {})
            _complete_recurring(list_id, task, was_completed)
            return server.reply(200, _task_json(task))
        if m == "DELETE":
            items.remove(task)
            return server.reply(204, b"")
        return None

    if parts[3] != "checklistItems":
        return None
    checklist = task.setdefault("checklistItems", [])
    if len(parts) == 4:
        if m == "GET":
            return server.reply(200, {"value": checklist})
        if m == "POST":
            body = req.json() or {}
            item = {"id": uuid.uuid4().hex, "displayName": body.get("displayName"),
                    "isChecked": bool(body.get("isChecked")), "createdDateTime": _now()}
            checklist.append(item)
            return server.reply(201, item)
        return None
    item = _find(checklist, parts[4])
    if item is None:
        return _not_found()
    if m == "PATCH":
        body = req.json() or {}
        for key in ("displayName", "isChecked"):
            if key in body:
                item[key] = body[key]
        if item.get("isChecked"):
            item["checkedDateTime"] = _now()
        return server.reply(200, item)
    if m == "DELETE":
        checklist.remove(item)
        return server.reply(204, b"")
    return None
