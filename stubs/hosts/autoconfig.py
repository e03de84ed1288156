"""Stand-in for the mail autoconfig hosts: the Mozilla ISP database (live.mozillamessaging.com/autoconfig/v1.1/
<domain>) and a provider's own autoconfig.<domain>/mail/config-v1.1.xml. It keeps a table of mail domains and their
servers and answers with the clientConfig XML for a known domain, 404 for any other (as the database does). The
table starts with "localhost" for the GreenMail test servers (ports 3993, 3995, 3465); POST
/autoconfig/v1.1/<domain> with {"imap"|"pop3"|"smtp": {"hostname", "port", "socketType"}} adds or replaces a domain.
"""
from xml.sax.saxutils import escape

import server

HOSTS = ["live.mozillamessaging.com", "autoconfig.localhost"]

PREFIX = "/autoconfig/v1.1/"

domains = {
    "localhost": {
        "imap": {"hostname": "127.0.0.1", "port": 3993, "socketType": "SSL"},
        "pop3": {"hostname": "127.0.0.1", "port": 3995, "socketType": "SSL"},
        "smtp": {"hostname": "127.0.0.1", "port": 3465, "socketType": "SSL"},
    }
}


def _server(tag, kind, s):
    return (f'<{tag} type="{kind}"><hostname>{escape(s["hostname"])}</hostname><port>{int(s["port"])}</port>'
            f'<socketType>{escape(s.get("socketType", "SSL"))}</socketType>'
            f'<username>{escape(s.get("username", "%EMAILADDRESS%"))}</username>'
            f'<authentication>password-cleartext</authentication></{tag}>')


def _config(domain):
    servers = domains[domain]
    incoming = "".join(_server("incomingServer", k, servers[k]) for k in ("imap", "pop3") if k in servers)
    outgoing = "".join(_server("outgoingServer", "smtp", servers["smtp"]) for _ in [0] if "smtp" in servers)
    return (f'<?xml version="1.0" encoding="UTF-8"?><clientConfig version="1.1">'
            f'<emailProvider id="{escape(domain)}"><domain>{escape(domain)}</domain>'
            f'<displayName>{escape(domain)}</displayName>{incoming}{outgoing}</emailProvider></clientConfig>')


def handle(req):
    if req.host.startswith("autoconfig.") and req.path == "/mail/config-v1.1.xml":
        domain = req.host[len("autoconfig."):]
    elif req.path.startswith(PREFIX):
        domain = req.path[len(PREFIX):].lower()
        if req.method == "POST":
            domains[domain] = req.json()
            return server.reply(200, {"domain": domain})
    else:
        return None
    if domain not in domains:
        return server.reply(404, b"<error>unknown domain</error>", "text/xml")
    return server.reply(200, _config(domain), "text/xml")
