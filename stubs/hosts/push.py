"""Stand-in for the push messages of the program's own server (server.example/AppServer/cg/pushmessages). It is not
the real service: messages posted for an account (what another device or the server sends when data changed, e.g.
{"userAccountID": "...", "sync": true} or {"userAccountID": "...", "action": "licenseupdated"}) are queued, and the
program's GET ?userAccountID=... takes the account's waiting messages (a JSON array) off the queue."""
import server

HOSTS = ["server.example"]

queues = {}  # account id -> list of waiting messages


def handle(req):
    if req.path != "/AppServer/cg/pushmessages":
        return None
    if req.method == "POST":
        message = req.json() or {}
        account = message.pop("userAccountID", None)
        if not account:
            return server.reply(400, {"error": "userAccountID missing"})
        queues.setdefault(account, []).append(message)
        return server.reply(200, {"queued": len(queues[account])})
    if req.method == "GET":
        account = req.query.get("userAccountID", [""])[0]
        waiting = queues.pop(account, [])
        return server.reply(200, waiting)
    return None
