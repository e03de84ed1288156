"""Stand-in for the program's own servers as the event screens use them. It is not the real service.
- Location search (www.calendar-app.example/address/...): availableservices.json names one search service;
  /address/search?location=&viewbox=&language= splits the typed address into its parts and answers each usable
  reading of it: the whole text ("address" when it holds a house number, else "place"), the street with its
  number, and the town part (a component with a postcode, or the last component) as "city".
- Sending an SMS through the user's phone (server.example/AppServer/cg/...): createaccount hands out an account id;
  registerdevice (what the phone app calls) adds a device to an account; devices lists them, device removes one;
  sendnotification stores the message for the device and answers {"failure": false}, or {"failure": true} for an
  unknown device. sentnotifications lists what was sent (for checking).
"""
import re
import uuid

import server

HOSTS = ["www.calendar-app.example", "server.example"]

accounts = {}        # account id -> list of devices {"name", "notificationID", "deviceType"}
notifications = []   # sent notifications as posted


def _location_services():
    return {"items": {"default": {"link": "search", "provider": {
        "name": "Address search", "url": "https://www.calendar-app.example/address/",
        "privacyUrl": "https://www.calendar-app.example/address/privacy.html"}}}}


def _search(location):
    text = re.sub(r"\s+", " ", location or "").strip(" ,")
    if not text:
        return []
    parts = [p.strip() for p in text.split(",") if p.strip()]
    results = [{"name": text, "type": "address" if re.search(r"\d", parts[0]) else "place"}]
    street = next((p for p in parts if re.search(r"[A-Za-z].*\d|\d.*[A-Za-z]", p) and not re.match(r"^\d{4,5}\b", p)), None)
    if street and street != text:
        results.append({"name": street, "type": "street"})
    town = next((p for p in parts if re.match(r"^\d{4,5}\s+\S", p)), None) or (parts[-1] if len(parts) > 1 else None)
    if town and town != text and town != street:
        results.append({"name": re.sub(r"^\d{4,5}\s+", "", town), "type": "city"})
    return results


def handle(req):
    if req.host == "www.calendar-app.example":
        if req.path == "/address/availableservices.json":
            return server.reply(200, _location_services())
        if req.path == "/address/search":
            return server.reply(200, {"result": _search(req.query.get("location", [""])[0])})
        return None
    if req.path == "/AppServer/cg/createaccount":
        account = str(uuid.uuid4())
        accounts[account] = []
        return server.reply(200, {"userAccountID": account})
    if req.path == "/AppServer/cg/registerdevice" and req.method == "POST":
        device = req.json() or {}
        account = device.pop("userAccountID", None)
        if account not in accounts:
            return server.reply(404, {"error": "unknown account"})
        device.setdefault("notificationID", str(uuid.uuid4()))
        accounts[account].append(device)
        return server.reply(200, device)
    if req.path == "/AppServer/cg/devices":
        account = req.query.get("userAccountID", [""])[0]
        if account not in accounts:
            return server.reply(404, {"error": "unknown account"})
        return server.reply(200, {"devices": accounts[account]})
    if req.path == "/AppServer/cg/device":
        account = req.query.get("userAccountID", [""])[0]
        device = req.query.get("notificationID", [""])[0]
        accounts[account] = [d for d in accounts.get(account, []) if d.get("notificationID") != device]
        return server.reply(200, {"devices": accounts[account]})
    if req.path == "/AppServer/cg/sendnotification" and req.method == "POST":
        message = req.json() or {}
        devices = accounts.get(message.get("userAccountID"), [])
        known = any(d.get("notificationID") == message.get("notificationID") for d in devices)
        if known:
            notifications.append(message)
        return server.reply(200, {"failure": not known})
    if req.path == "/AppServer/cg/sentnotifications":
        return server.reply(200, {"notifications": notifications})
    return None
