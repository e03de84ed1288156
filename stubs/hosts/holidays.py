"""Stand-in for the program's holiday calendar index on www.calendar-app.example (GET /publiccalendars4.json and the
per-country lists it links to), used by the Holidays settings page. It is not the real index: it lists a few countries,
each with its Google holiday calendar id (the page subscribes to that id)."""
import server

HOSTS = ["www.calendar-app.example"]
BASE = "https://www.calendar-app.example/publiccalendars/"

# country code -> (label, [(calendar label, Google holiday calendar id without the language part)])
COUNTRIES = {
    "de": ("Germany", [("Holidays in Germany", "german#holiday@group.v.calendar.google.com")]),
    "at": ("Austria", [("Holidays in Austria", "austrian#holiday@group.v.calendar.google.com")]),
    "ch": ("Switzerland", [("Holidays in Switzerland", "ch#holiday@group.v.calendar.google.com")]),
    "fr": ("France", [("Holidays in France", "french#holiday@group.v.calendar.google.com")]),
    "uk": ("United Kingdom", [("Holidays in the United Kingdom", "uk#holiday@group.v.calendar.google.com")]),
    "us": ("United States", [("Holidays in the United States", "usa#holiday@group.v.calendar.google.com")]),
}


def handle(req):
    if req.path == "/publiccalendars4.json":
        return server.reply(200, {"rows": [{"label": label, "url": BASE + code + ".json"}
                                           for code, (label, _) in sorted(COUNTRIES.items(), key=lambda c: c[1][0])]})
    if req.path.startswith("/publiccalendars/") and req.path.endswith(".json"):
        country = COUNTRIES.get(req.path[len("/publiccalendars/"):-len(".json")])
        if country is None:
            return server.reply(404, {"error": "unknown country"})
        return server.reply(200, {"rows": [{"label": label, "url": url} for label, url in country[1]]})
    return None
