"""Stand-in for the program's holiday calendar index on www.calendar-app.example (GET /publiccalendars4.json and the
per-country lists it links to), used by the Holidays settings page. It is not the real index: it lists a few countries,
each with its Google holiday calendar id (the page subscribes to that id). A subscribed calendar is then read from its
public address, calendar.google.com/calendar/ical/<id>/public/basic.ics: an .ics file named by the row's label with the
country's fixed-date public holidays as all-day events of last, this and next year."""
import datetime
import urllib.parse

import server

HOSTS = ["www.calendar-app.example", "calendar.google.com"]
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

# Google holiday calendar id -> [(month, day, holiday)]
HOLIDAYS = {
    "german#holiday@group.v.calendar.google.com": [(1, 1, "New Year's Day"), (5, 1, "Labour Day"),
                                                  (10, 3, "Day of German Unity"), (12, 25, "Christmas Day"),
                                                  (12, 26, "Second Day of Christmas")],
    "austrian#holiday@group.v.calendar.google.com": [(1, 1, "New Year's Day"), (1, 6, "Epiphany"),
                                                    (10, 26, "National Day"), (12, 25, "Christmas Day")],
    "ch#holiday@group.v.calendar.google.com": [(1, 1, "New Year's Day"), (8, 1, "Swiss National Day"),
                                              (12, 25, "Christmas Day")],
    "french#holiday@group.v.calendar.google.com": [(1, 1, "New Year's Day"), (5, 1, "Labour Day"),
                                                  (7, 14, "Bastille Day"), (11, 11, "Armistice Day"),
                                                  (12, 25, "Christmas Day")],
    "uk#holiday@group.v.calendar.google.com": [(1, 1, "New Year's Day"), (12, 25, "Christmas Day"),
                                              (12, 26, "Boxing Day")],
    "usa#holiday@group.v.calendar.google.com": [(1, 1, "New Year's Day"), (7, 4, "Independence Day"),
                                               (11, 11, "Veterans Day"), (12, 25, "Christmas Day")],
}
ICAL = "/calendar/ical/"


def _ics(calendar_id):
    label = next(label for _, rows in COUNTRIES.values() for label, cid in rows if cid == calendar_id)
    lines = ["BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//stand-in//holidays//EN", "X-WR-CALNAME:" + label]
    this_year = datetime.date.today().year
    for year in (this_year - 1, this_year, this_year + 1):
        for month, day, name in HOLIDAYS[calendar_id]:
            date = datetime.date(year, month, day)
            lines += ["BEGIN:VEVENT", "UID:%s_%s" % (date.strftime("%Y%m%d"), calendar_id.split("#")[0]),
                      "DTSTAMP:%s0101T000000Z" % this_year, "DTSTART;VALUE=DATE:" + date.strftime("%Y%m%d"),
                      "DTEND;VALUE=DATE:" + (date + datetime.timedelta(days=1)).strftime("%Y%m%d"),
                      "SUMMARY:" + name, "TRANSP:TRANSPARENT", "END:VEVENT"]
    return "\r\n".join(lines + ["END:VCALENDAR", ""])


def handle(req):
    if req.host == "calendar.google.com":
        if not (req.path.startswith(ICAL) and req.path.endswith("/public/basic.ics")):
            return None
        calendar_id = urllib.parse.unquote(req.path[len(ICAL):-len("/public/basic.ics")])
        if calendar_id not in HOLIDAYS:
            return server.reply(404, "Not Found", "text/plain")
        return server.reply(200, _ics(calendar_id), "text/calendar; charset=utf-8")
    if req.path == "/publiccalendars4.json":
        return server.reply(200, {"rows": [{"label": label, "url": BASE + code + ".json"}
                                           for code, (label, _) in sorted(COUNTRIES.items(), key=lambda c: c[1][0])]})
    if req.path.startswith("/publiccalendars/") and req.path.endswith(".json"):
        country = COUNTRIES.get(req.path[len("/publiccalendars/"):-len(".json")])
        if country is None:
            return server.reply(404, {"error": "unknown country"})
        return server.reply(200, {"rows": [{"label": label, "url": url} for label, url in country[1]]})
    return None
