"""Stand-in for the parts of the Google Drive REST API the event editor uses for attachments. It is not Drive: it
keeps files and folders in memory. Resumable upload (POST /upload/drive/v3/files?uploadType=resumable with the
metadata, then PUT of the bytes to the Location it answered), folder lookup (GET /drive/v3/files?q=...), file
metadata (GET /drive/v2/files/<id>: id, title, mimeType, alternateLink, parents, labels.trashed) and trash
(POST /drive/v2/files/<id>/trash). Requests without a bearer token are refused with 401.
"""
import re
import uuid

import server

HOSTS = ["www.googleapis.com"]

files = {}      # id -> {"id", "name", "mimeType", "parents", "trashed", "content"}
sessions = {}   # upload session id -> metadata waiting for its bytes
FOLDER = "application/vnd.google-apps.folder"


def _v2(f, host):
    return {"id": f["id"], "title": f["name"], "mimeType": f["mimeType"],
            "alternateLink": "https://drive.google.com/file/d/%s/view" % f["id"],
            "parents": [{"id": p} for p in f["parents"]], "labels": {"trashed": f["trashed"]}}


def _matches(f, query):
    for name in re.findall(r"name\s*=\s*'((?:[^'\\]|\\.)*)'", query):
        if f["name"] != name.replace("\\'", "'"):
            return False
    for parent in re.findall(r"'([^']*)'\s+in\s+parents", query):
        if parent not in f["parents"]:
            return False
    if "mimeType='%s'" % FOLDER in query.replace(" ", "") and f["mimeType"] != FOLDER:
        return False
    return "trashed=false" not in query.replace(" ", "") or not f["trashed"]


def handle(req):
    if not (req.path.startswith("/upload/drive/") or req.path.startswith("/drive/")):
        return None
    if not (req.headers.get("Authorization") or "").strip():
        return server.reply(401, {"error": {"code": 401, "message": "Login Required"}})
    if req.path == "/upload/drive/v3/files" and req.method == "POST":
        meta = req.json() or {}
        session = str(uuid.uuid4())
        sessions[session] = {"name": meta.get("name", "untitled"), "parents": meta.get("parents") or [],
                             "mimeType": meta.get("mimeType") or req.headers.get("X-Upload-Content-Type") or "application/octet-stream"}
        host = req.headers.get("Host", "localhost")
        location = "http://%s/www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=%s" % (host, session)
        return server.reply(200, b"", headers={"Location": location})
    if req.path == "/upload/drive/v3/files" and req.method == "PUT":
        meta = sessions.pop(req.query.get("upload_id", [""])[0], None)
        if meta is None:
            return server.reply(404, {"error": {"code": 404, "message": "No such upload"}})
        f = dict(meta, id=uuid.uuid4().hex, trashed=False, content=req.body)
        files[f["id"]] = f
        return server.reply(200, {"kind": "drive#file", "id": f["id"], "name": f["name"], "mimeType": f["mimeType"]})
    if req.path == "/drive/v3/files" and req.method == "GET":
        query = req.query.get("q", [""])[0]
        folders_only = any(FOLDER in key or FOLDER in ",".join(v) for key, v in req.query.items() if key != "q")
        found = [{"id": f["id"], "name": f["name"], "mimeType": f["mimeType"]} for f in files.values()
                 if _matches(f, query) and (not folders_only or f["mimeType"] == FOLDER)]
        return server.reply(200, {"kind": "drive#fileList", "files": found})
    m = re.match(r"^/drive/v2/files/([^/]+)(/trash)?$", req.path)
    if m:
        f = files.get(m.group(1))
        if f is None:
            return server.reply(404, {"error": {"code": 404, "message": "File not found"}})
        if m.group(2) and req.method == "POST":
            f["trashed"] = True
        return server.reply(200, _v2(f, req.headers.get("Host")))
    return None
