"""Stand-in for the Google Calendar API v3 (www.googleapis.com/calendar/v3) as the Google calendar sync calls it. It
is not Google Calendar: one user's calendar list and events in memory. Events keep the JSON posted and patched (id,
etag, updated and status are added). A list without syncToken answers every event that is not deleted, a list with
the nextSyncToken of an earlier answer answers what changed since (deleted events with status "cancelled"); an unknown
token is refused with 410 as Google does. Pages of PAGE events are linked by nextPageToken."""
import datetime
import itertools
import urllib.parse
import uuid

import server

HOSTS = ["www.googleapis.com"]
PREFIX = "/calendar/v3/"
PAGE = 100

calendars = {"primary@example.com": {"id": "primary@example.com", "summary": "user@example.com", "primary": True,
                                     "accessRole": "owner", "backgroundColor": "#9fc6e7", "timeZone": "UTC"}}
events = {}     # event id -> {"calendar", "json", "seq"}
_seq = itertools.count(1)
pages = {}      # page token -> (remaining items, next sync token)


def _now():
    return datetime.datetime.utcnow().strftime("%Y-%m-%dT%H:%M:%S.000Z")


def add_event(calendar_id, data):
    eid = uuid.uuid4().hex
    body = dict(data)
    body.update({"id": eid, "status": "confirmed", "updated": _now(), "etag": '"%d"' % next(_seq)})
    events[eid] = {"calendar": calendar_id, "json": body, "seq": next(_seq)}
    return body


def _list(calendar_id, query):
    token = query.get("syncToken", [None])[0]
    page = query.get("pageToken", [None])[0]
    if page is not None:
        if page not in pages:
            return server.reply(400, {"error": {"code": 400, "message": "Invalid page token"}})
        items, end = pages.pop(page)
    else:
        last = max([e["seq"] for e in events.values()] or [0])
        mine = [e for e in events.values() if e["calendar"] == calendar_id]
        if token is None:
            items = [e["json"] for e in mine if e["json"].get("status") != "cancelled"]
        elif not token.isdigit() or int(token) > last:
            return server.reply(410, {"error": {"code": 410, "message": "Sync token is no longer valid, a full sync is required."}})
        else:
            items = [e["json"] for e in mine if e["seq"] > int(token)]
        end = str(last)
    if len(items) > PAGE:
        key = uuid.uuid4().hex
        pages[key] = (items[PAGE:], end)
        return server.reply(200, {"kind": "calendar#events", "items": items[:PAGE], "nextPageToken": key})
    return server.reply(200, {"kind": "calendar#events", "items": items, "nextSyncToken": end})


def handle(req):
    if not req.path.startswith(PREFIX):
        return None
    parts = [urllib.parse.unquote(p) for p in req.path[len(PREFIX):].strip("/").split("/") if p]
    if parts == ["users", "me", "calendarList"] and req.method == "GET":
        return server.reply(200, {"kind": "calendar#calendarList", "items": list(calendars.values())})
    if len(parts) < 3 or parts[0] != "calendars" or parts[2] != "events":
        return None
    calendar_id = parts[1]
    if calendar_id not in calendars:
        return server.reply(404, {"error": {"code": 404, "message": "Not Found"}})
    if len(parts) == 3:
        if req.method == "GET":
            return _list(calendar_id, req.query)
        if req.method == "POST":
            return server.reply(200, add_event(calendar_id, req.json() or {}))
        return None
    e = events.get(parts[3])
    if e is None or e["calendar"] != calendar_id or e["json"].get("status") == "cancelled":
        return server.reply(404, {"error": {"code": 404, "message": "Not Found"}})
    if req.method == "GET":
        return server.reply(200, e["json"])
    if req.method in ("PATCH", "PUT"):
        if req.method == "PUT":
            e["json"] = {k: v for k, v in e["json"].items() if k in ("id", "status")}
        e["json"].update({k: v for k, v in (req.json() or {}).items() if k != "id"})
        e["seq"] = next(_seq)
        e["json"].update({"updated": _now(), "etag": '"%d"' % e["seq"]})
        return server.reply(200, e["json"])
    if req.method == "DELETE":
        e["seq"] = next(_seq)
        e["json"] = {"id": e["json"]["id"], "status": "cancelled", "updated": _now()}
        return server.reply(204, b"")
    return None
