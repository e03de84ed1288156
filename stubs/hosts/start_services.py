"""Stand-in for the hosts the program's start and main window call. It is not the real service.
- Licence server (www.store.example/android/store/desktop/createaccount_v2.php): always refuses - every account
  has no licence (licensestate 0); the requests are kept in `licence_requests` for checking.
- Download server (www.planner.example/desktop/download/...): POST /desktop/download/<file> publishes an installer;
  version.json names the highest build published (the file name's number, PrileLia-<build>.<ext>), 0 when none;
  GET /desktop/download/<file> serves a published file; newsplain.html lists the published builds.
- Analytics (www.google-analytics.com/collect) and crash reports (www.crash-reports.example/android/acra/acra.php):
  the posted forms are stored in `hits` and `crash_reports`.
"""
import re
import time

import server

HOSTS = ["www.store.example", "www.planner.example", "www.google-analytics.com", "www.crash-reports.example"]

licence_requests = []
published = {}       # file name -> bytes
hits = []
crash_reports = []


def _build(name):
    m = re.match(r"PrileLia-(\d+)\.", name)
    return int(m.group(1)) if m else 0


def handle(req):
    if req.host == "www.store.example" and req.path == "/android/store/desktop/createaccount_v2.php":
        licence_requests.append({k: v[0] for k, v in req.query.items()})
        return server.reply(200, {"currentdate": str(int(time.time() * 1000)), "licensestate": 0})
    if req.host == "www.planner.example" and req.path.startswith("/desktop/download/"):
        name = req.path[len("/desktop/download/"):]
        if name == "version.json":
            latest = max((_build(n) for n in published), default=0)
            return server.reply(200, {"version": str(latest),
                                      "newsurl": "https://www.planner.example/desktop/download/newsplain.html"})
        if name == "newsplain.html":
            items = "".join(f"<li>{n}</li>" for n in sorted(published))
            return server.reply(200, f"<html><body><ul>{items}</ul></body></html>", "text/html")
        if req.method == "POST":
            published[name] = req.body
            return server.reply(200, {"published": name})
        if name in published:
            return server.reply(200, published[name], "application/octet-stream")
        return server.reply(404, {"error": "not published"})
    if req.host == "www.google-analytics.com" and req.path == "/collect":
        hits.append(req.form())
        return server.reply(200, b"", "image/gif")
    if req.host == "www.crash-reports.example" and req.path == "/android/acra/acra.php":
        crash_reports.append(req.form())
        return server.reply(200, "OK", "text/plain")
    return None
