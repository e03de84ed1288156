"""Stand-in for the calendar part of Microsoft Graph v1.0 (graph.microsoft.com/v1.0/me/...), as the Graph calendar
sync calls it. It is not Graph: one mailbox in memory with calendar groups, calendars, events, attachments and the
master category list. Events are stored as the JSON posted and patched (ids, times stamps and type are added);
calendarView/delta answers every event of the calendar on the first call and then what changed since the delta token
(changed events whole, deleted ones as {"id", "@removed"}), in pages of PAGE events linked by @odata.nextLink; an
unknown delta token is refused with 410 SyncStateNotFound. Meeting responses set the event's responseStatus.
"""
import base64
import datetime
import itertools
import urllib.parse
import uuid

import server

HOSTS = ["graph.microsoft.com"]
PREFIX = "/v1.0/me/"
BASE = "https://graph.microsoft.com/v1.0/me/"
PAGE = 50

groups = {"g1": {"id": "g1", "name": "My Calendars"}}
calendars = {"c1": {"id": "c1", "name": "Calendar", "canEdit": True, "group": "g1"}}
events = {}         # event id -> {"calendar", "json", "attachments": {id: {...}}}
categories = []     # master categories: {"id", "displayName", "color"}
_seq = itertools.count(1)
changes = []        # (sequence, calendar id, event id)
pages = {}          # skip token -> remaining entries and the delta token to end with


def _now():
    return datetime.datetime.utcnow().strftime("%Y-%m-%dT%H:%M:%S.0000000Z")


def _error(status, code, message):
    return server.reply(status, {"error": {"code": code, "message": message}})


def _changed(calendar_id, event_id):
    changes.append((next(_seq), calendar_id, event_id))


def _event_json(e):
    out = dict(e["json"])
    out["hasAttachments"] = bool(e["attachments"])
    return out


def add_event(calendar_id, data):
    """Stores an event posted to the calendar and returns its JSON (tests use it to fill the mailbox too)."""
    eid = "AAMk" + uuid.uuid4().hex
    body = dict(data)
    body.update({"id": eid, "createdDateTime": _now(), "lastModifiedDateTime": _now()})
    body.setdefault("type", "seriesMaster" if body.get("recurrence") else "singleInstance")
    body.setdefault("responseStatus", {"response": "organizer", "time": "0001-01-01T00:00:00Z"})
    events[eid] = {"calendar": calendar_id, "json": body, "attachments": {}}
    _changed(calendar_id, eid)
    return _event_json(events[eid])


def _delta(calendar_id, query):
    token = query.get("$deltatoken", [None])[0]
    skip = query.get("$skiptoken", [None])[0]
    if skip is not None:
        if skip not in pages:
            return _error(410, "SyncStateNotFound", "The sync state is not known.")
        entries, end = pages.pop(skip)
    else:
        last = max([s for s, _, _ in changes] or [0])
        if token is None:
            entries = [_event_json(e) for e in events.values() if e["calendar"] == calendar_id]
        else:
            if not token.isdigit() or int(token) > last:
                return _error(410, "SyncStateNotFound", "The sync state generation is not known.")
            touched = []
            for s, c, eid in changes:
                if s > int(token) and c == calendar_id and eid not in touched:
                    touched.append(eid)
            entries = [_event_json(events[eid]) if eid in events else {"id": eid, "@removed": {"reason": "deleted"}}
                       for eid in touched]
        end = str(last)
    link = BASE + "calendars/" + calendar_id + "/calendarView/delta?"
    if len(entries) > PAGE:
        key = uuid.uuid4().hex
        pages[key] = (entries[PAGE:], end)
        return server.reply(200, {"value": entries[:PAGE], "@odata.nextLink": link + "$skiptoken=" + key})
    return server.reply(200, {"value": entries, "@odata.deltaLink": link + "$deltatoken=" + end})


def _attachments(e, rest, req):
    if not rest:
        if req.method == "GET":
            return server.reply(200, {"value": [{k: v for k, v in a.items() if k != "contentBytes"}
                                                for a in e["attachments"].values()]})
        if req.method == "POST":
            data = req.json() or {}
            aid = "AAMkA" + uuid.uuid4().hex
            content = base64.b64decode(data.get("contentBytes") or "")
            a = {"id": aid, "name": data.get("name"), "contentType": data.get("contentType") or "application/octet-stream",
                 "size": len(content), "contentBytes": data.get("contentBytes") or ""}
            e["attachments"][aid] = a
            _changed(e["calendar"], e["json"]["id"])
            return server.reply(201, {k: v for k, v in a.items() if k != "contentBytes"})
        return None
    a = e["attachments"].get(rest[0])
    if a is None:
        return _error(404, "ErrorItemNotFound", "The attachment was not found.")
    if len(rest) == 2 and rest[1] == "$value" and req.method == "GET":
        return server.reply(200, base64.b64decode(a["contentBytes"]), a["contentType"])
    if len(rest) == 1 and req.method == "DELETE":
        del e["attachments"][rest[0]]
        _changed(e["calendar"], e["json"]["id"])
        return server.reply(204, b"")
    return None


def _event(calendar_id, eid, rest, req):
    e = events.get(eid)
    if e is None or (calendar_id is not None and e["calendar"] != calendar_id):
        return _error(404, "ErrorItemNotFound", "The specified object was not found in the store.")
    if rest and rest[0] == "attachments":
        return _attachments(e, rest[1:], req)
    if rest and rest[0] == "instances":
        return server.reply(200, {"value": []})
    if rest and rest[0] in ("accept", "decline", "tentativelyAccept") and req.method == "POST":
        answer = {"accept": "accepted", "decline": "declined", "tentativelyAccept": "tentativelyAccepted"}[rest[0]]
        e["json"]["responseStatus"] = {"response": answer, "time": _now()}
        _changed(e["calendar"], eid)
        return server.reply(202, b"")
    if rest:
        return None
    if req.method == "GET":
        return server.reply(200, _event_json(e))
    if req.method == "PATCH":
        e["json"].update({k: v for k, v in (req.json() or {}).items() if k not in ("id", "createdDateTime")})
        e["json"]["lastModifiedDateTime"] = _now()
        _changed(e["calendar"], eid)
        return server.reply(200, _event_json(e))
    if req.method == "DELETE":
        del events[eid]
        _changed(e["calendar"], eid)
        return server.reply(204, b"")
    return None


def handle(req):
    if not req.path.startswith(PREFIX):
        return None
    parts = [urllib.parse.unquote(p) for p in req.path[len(PREFIX):].strip("/").split("/") if p]
    if parts == ["outlook", "masterCategories"] and req.method == "GET":
        return server.reply(200, {"value": categories})
    if parts == ["calendarGroups"] and req.method == "GET":
        return server.reply(200, {"value": list(groups.values())})
    if len(parts) == 3 and parts[0] == "calendarGroups" and parts[2] == "calendars" and req.method == "GET":
        if parts[1] not in groups:
            return _error(404, "ErrorItemNotFound", "The calendar group was not found.")
        return server.reply(200, {"value": [{k: c[k] for k in ("id", "name", "canEdit")}
                                            for c in calendars.values() if c["group"] == parts[1]]})
    if parts == ["calendars"] and req.method == "GET":
        return server.reply(200, {"value": [{k: c[k] for k in ("id", "name", "canEdit")} for c in calendars.values()]})
    if len(parts) >= 2 and parts[0] == "events":
        return _event(None, parts[1], parts[2:], req)
    if len(parts) >= 3 and parts[0] == "calendars":
        calendar_id = parts[1]
        if calendar_id not in calendars:
            return _error(404, "ErrorItemNotFound", "The calendar was not found.")
        if parts[2:] == ["calendarView", "delta"] and req.method == "GET":
            return _delta(calendar_id, req.query)
        if parts[2] == "events":
            if len(parts) == 3:
                if req.method == "POST":
                    return server.reply(201, add_event(calendar_id, req.json() or {}))
                if req.method == "GET":
                    return server.reply(200, {"value": [_event_json(e) for e in events.values() if e["calendar"] == calendar_id]})
                return None
            return _event(calendar_id, parts[3], parts[4:], req)
    return None
