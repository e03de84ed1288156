#!/usr/bin/env python3
"""Stand-in server for the outside HTTP hosts the program calls (Google, Microsoft, Toodledo, the program's own
servers, weather, ...). It is not the real service: it keeps its state in memory and serves only the endpoints the
program calls. Start: python3 stubs/server.py [port]   (default 18080; port 0 picks a free one and prints it).

The program reaches it when the setting `stubsurl` (cg.properties, or system property prilelia.stubsurl) is
http://localhost:<port>: every outside request https://<host>/<path> is then sent to
http://localhost:<port>/<host>/<path>. Each module in stubs/hosts/ names the hosts it serves (HOSTS) and answers
them in handle(req), which returns None for a path it does not serve (several modules may share a host).
"""
import http.server
import importlib
import json
import os
import pkgutil
import sys
import urllib.parse

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
# Host modules import this file as "server"; when it runs as a script they get this same module.
sys.modules.setdefault("server", sys.modules[__name__])
ROUTES = {}


def load_routes():
    import hosts
    for info in pkgutil.iter_modules(hosts.__path__):
        module = importlib.import_module("hosts." + info.name)
        for name in getattr(module, "HOSTS", []):
            ROUTES.setdefault(name, []).append(module)


class Request:
    def __init__(self, method, host, path, query, headers, body):
        self.method, self.host, self.path, self.query, self.headers, self.body = method, host, path, query, headers, body

    def json(self):
        return json.loads(self.body or b"null")

    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.body.decode()).items()}


def reply(status=200, body=b"", content_type="application/json", headers=None):
    """Builds the (status, headers, body) triple that handle() returns; dicts and lists become JSON."""
    if not isinstance(body, (bytes, str)):
        body = json.dumps(body)
    if isinstance(body, str):
        body = body.encode()
    return status, dict({"Content-Type": content_type}, **(headers or {})), body


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self):
        parsed = urllib.parse.urlsplit(self.path)
        host, _, path = parsed.path.lstrip("/").partition("/")
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        req = Request(self.command, host, "/" + path, urllib.parse.parse_qs(parsed.query, keep_blank_values=True),
                      self.headers, body)
        answer = None
        for module in ROUTES.get(host, []):
            answer = module.handle(req)
            if answer is not None:
                break
        status, headers, out = answer or reply(404, {"error": "no stand-in for " + host + req.path})
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        if not isinstance(out, bytes):
            self._stream(out)
            return
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def _stream(self, parts):
        """A body given as an iterable of bytes is sent as its parts come, one chunk each, until it ends or the
        client goes away (a long-lived answer such as an Exchange notification stream)."""
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        try:
            for part in parts:
                self.wfile.write(b"%x\r\n%s\r\n" % (len(part), part))
            self.wfile.write(b"0\r\n\r\n")
        except OSError:
            self.close_connection = True

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = _serve

    def log_message(self, fmt, *args):
        sys.stderr.write("stubs: " + fmt % args + "\n")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    load_routes()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"stubs listening on http://localhost:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
