"""Stand-in for the Google People API v1 (people.googleapis.com) as network/contacts/GoogleContactsSync calls it:
contact groups (list, create, read with members, members:modify), the connections of people/me with paging and
sync tokens (an incremental read returns the people changed since the token, deleted ones as tombstones; an
unknown token answers 410), single people (read, createContact, updateContact of the named fields, deleteContact)
and contact photos (updateContactPhoto, deleteContactPhoto, and the photo URL on lh3.googleusercontent.com).
Everything is kept in memory. New contacts join the system group contactGroups/myContacts, as on the real
service. Sign-in is not checked here.
"""
import base64
import itertools
import urllib.parse

import server


def reply(*args, **kwargs):
    return server.reply(*args, **kwargs)

HOSTS = ["people.googleapis.com", "lh3.googleusercontent.com"]

PHOTO_HOST = "https://lh3.googleusercontent.com/stub/"
PERSON_FIELDS = ("names", "addresses", "biographies", "birthdays", "emailAddresses", "events", "fileAses",
                 "imClients", "nicknames", "organizations", "phoneNumbers", "relations", "urls", "userDefined",
                 "locations", "memberships")

people = {}    # resource name -> person dict (without photos/memberships, which are derived)
deleted = {}   # resource name -> change stamp of its deletion
changed = {}   # resource name -> change stamp of its last change
photos = {}    # resource name -> photo bytes
groups = {}    # resource name -> {"name", "groupType", "members": [resource names], "updateTime"}
_stamp = itertools.count(1)
_ids = itertools.count(1)
_current = [0]


def _change(name):
    _current[0] = next(_stamp)
    changed[name] = _current[0]


def _group(name, kind="USER_CONTACT_GROUP"):
    resource = "contactGroups/" + (name if kind == "SYSTEM_CONTACT_GROUP" else "g%d" % next(_ids))
    groups[resource] = {"name": name, "groupType": kind, "members": [], "updateTime": "2024-01-01T00:00:00Z"}
    return resource


_group("myContacts", "SYSTEM_CONTACT_GROUP")
_group("starred", "SYSTEM_CONTACT_GROUP")


def _group_json(resource, max_members=0):
    g = groups[resource]
    out = {"resourceName": resource, "etag": "g%d" % len(g["members"]), "name": g["name"],
           "formattedName": g["name"], "groupType": g["groupType"], "memberCount": len(g["members"]),
           "metadata": {"updateTime": g["updateTime"]}}
    if max_members:
        out["memberResourceNames"] = g["members"][:max_members]
    return out


def _person_json(name):
    if name in deleted:
        return {"resourceName": name, "etag": "d%d" % deleted[name], "metadata": {"deleted": True}}
    p = dict(people[name])
    p["resourceName"] = name
    p["etag"] = "e%d" % changed[name]
    p["metadata"] = {"sources": [{"type": "CONTACT", "id": name.split("/")[-1]}]}
    p["memberships"] = [{"contactGroupMembership": {"contactGroupResourceName": g}}
                        for g, v in groups.items() if name in v["members"]]
    if name in photos:
        p["photos"] = [{"url": PHOTO_HOST + name.split("/")[-1]}]
    else:
        p["photos"] = [{"url": PHOTO_HOST + "default", "default": True}]
    return p


def _apply(person, body, fields):
    for field in fields:
        if field in PERSON_FIELDS and field != "memberships":
            if body.get(field):
                person[field] = body[field]
            else:
                person.pop(field, None)


def _create(body):
    name = "people/c%d" % next(_ids)
    people[name] = {}
    _apply(people[name], body, PERSON_FIELDS)
    groups["contactGroups/myContacts"]["members"].append(name)
    _change(name)
    return name


def _connections(query):
    size = int(query.get("pageSize", ["100"])[0] or 100)
    start = int(query.get("pageToken", ["0"])[0] or 0)
    token = query.get("syncToken", [None])[0]
    if token is not None:
        if not token.startswith("st") or int(token[2:]) > _current[0]:
            return reply(410, {"error": {"code": 410, "message": "Sync token is expired.", "status": "EXPIRED"}})
        since = int(token[2:])
        names = sorted([n for n, s in changed.items() if s > since] + [n for n, s in deleted.items() if s > since])
    else:
        names = sorted(people)
    page = names[start:start + size]
    out = {"connections": [_person_json(n) for n in page], "totalPeople": len(people)}
    if start + size < len(names):
        out["nextPageToken"] = str(start + size)
    elif token is not None or query.get("requestSyncToken", ["false"])[0] == "true":
        out["nextSyncToken"] = "st%d" % _current[0]
    return reply(200, out)


def _not_found():
    return reply(404, {"error": {"code": 404, "message": "Requested entity was not found.", "status": "NOT_FOUND"}})


def handle(req):
    if req.host == "lh3.googleusercontent.com":
        last = req.path.rsplit("/", 1)[-1]
        if last == "default":
            return reply(200, base64.b64decode(_BLANK), "image/png")
        key = "people/" + last
        return reply(200, photos[key], "image/png") if key in photos else _not_found()
    if not req.path.startswith("/v1/"):
        return None
    path = urllib.parse.unquote(req.path[len("/v1/"):])
    q, m = req.query, req.method
    resource, _, action = path.partition(":")

    if resource == "contactGroups":
        if m == "GET":
            return reply(200, {"contactGroups": [_group_json(g) for g in groups], "totalItems": len(groups)})
        if m == "POST":
            name = ((req.json() or {}).get("contactGroup") or {}).get("name") or ""
            return reply(200, _group_json(_group(name)))
    if resource.startswith("contactGroups/"):
        if resource.endswith("/members") and action == "modify" and m == "POST":
            group = resource[:-len("/members")]
            if group not in groups:
                return _not_found()
            body = req.json() or {}
            members = groups[group]["members"]
            for name in body.get("resourceNamesToAdd") or []:
                if name in people and name not in members:
                    members.append(name)
                    _change(name)
            for name in body.get("resourceNamesToRemove") or []:
                if name in members:
                    members.remove(name)
                    _change(name)
            return reply(200, {})
        if resource not in groups:
            return _not_found()
        if m == "GET":
            return reply(200, _group_json(resource, int(q.get("maxMembers", ["0"])[0] or 0)))
        if m == "DELETE":
            del groups[resource]
            return reply(200, {})

    if resource == "people/me/connections" and m == "GET":
        return _connections(q)
    if resource == "people" and action == "createContact" and m == "POST":
        return reply(200, _person_json(_create(req.json() or {})))
    if resource.startswith("people/"):
        if resource not in people:
            return _not_found()
        if action == "" and m == "GET":
            return reply(200, _person_json(resource))
        if action == "updateContact" and m == "PATCH":
            fields = ",".join(q.get("updatePersonFields", [""])).split(",")
            _apply(people[resource], req.json() or {}, [f.strip() for f in fields if f.strip()])
            _change(resource)
            return reply(200, _person_json(resource))
        if action == "deleteContact" and m == "DELETE":
            del people[resource]
            changed.pop(resource, None)
            for g in groups.values():
                if resource in g["members"]:
                    g["members"].remove(resource)
            _current[0] = next(_stamp)
            deleted[resource] = _current[0]
            return reply(200, {})
        if action == "updateContactPhoto" and m == "PATCH":
            photos[resource] = base64.b64decode((req.json() or {}).get("photoBytes") or "")
            _change(resource)
            return reply(200, {"person": _person_json(resource)})
        if action == "deleteContactPhoto" and m == "DELETE":
            photos.pop(resource, None)
            _change(resource)
            return reply(200, {"person": _person_json(resource)})
    return _not_found()


# A 1x1 transparent PNG, the placeholder photo of people without one.
_BLANK = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
