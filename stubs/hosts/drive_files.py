"""Stand-in for the Google Drive v3 calls on single files and for listings with fields (Drive attachments, thumbnails
and the calendar icon folder), over the files that google_drive.py keeps. It is not Drive: GET /drive/v3/files/<id>
answers the file's metadata (with thumbnailLink, iconLink and webContentLink) or with alt=media its bytes, POST
/drive/v3/files/<id>/permissions shares it (recorded on the file), and GET /drive/v3/files with a fields parameter
answers the listing with those links. Requests without a bearer token are refused with 401."""
import re

import server
from hosts.google_drive import files, _matches

HOSTS = ["www.googleapis.com"]
LINK = "https://drive.google.com/uc?id=%s&export=download"


def _meta(f):
    return {"kind": "drive#file", "id": f["id"], "name": f["name"], "mimeType": f["mimeType"],
            "size": str(len(f.get("content") or b"")), "webContentLink": LINK % f["id"],
            "webViewLink": "https://drive.google.com/file/d/%s/view" % f["id"],
            "iconLink": "https://drive-thirdparty.googleusercontent.com/16/type/" + f["mimeType"],
            "thumbnailLink": "https://lh3.googleusercontent.com/drive-thumbnail/" + f["id"],
            "permissions": f.get("permissions", []), "shared": bool(f.get("permissions")), "trashed": f["trashed"]}


def handle(req):
    if not req.path.startswith("/drive/v3/files"):
        return None
    if not (req.headers.get("Authorization") or "").strip():
        return server.reply(401, {"error": {"code": 401, "message": "Login Required"}})
    if req.path == "/drive/v3/files":
        if req.method != "GET" or "fields" not in req.query:
            return None
        query = req.query.get("q", [""])[0]
        found = sorted((f for f in files.values() if _matches(f, query)), key=lambda f: f["name"].lower())
        return server.reply(200, {"kind": "drive#fileList", "files": [_meta(f) for f in found]})
    m = re.match(r"^/drive/v3/files/([^/]+)(/permissions)?$", req.path)
    if not m:
        return None
    f = files.get(m.group(1))
    if f is None:
        return server.reply(404, {"error": {"code": 404, "message": "File not found: " + m.group(1)}})
    if m.group(2):
        if req.method != "POST":
            return None
        permission = dict(req.json() or {}, id="anyoneWithLink")
        f.setdefault("permissions", []).append(permission)
        return server.reply(200, permission)
    if req.method == "GET":
        if req.query.get("alt", [""])[0] == "media":
            return server.reply(200, f.get("content") or b"", f["mimeType"])
        return server.reply(200, _meta(f))
    return None
