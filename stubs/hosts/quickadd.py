"""Stand-in for the program's quick-add parser server (POST /android/parser/forward.php on www.calendar-app.example;
form fields tz = time zone id, m = the sentence). It is not the real parser: it reads English sentences with plain
rules and answers {"title", "location", "startTime"} (startTime in seconds since 1970, 0 when the sentence names no
date or time). Understood: today, tomorrow, tonight, weekday names ("friday", "next friday", "on mon"), "in 3 days",
"in 2 weeks", dates (2024-05-17, 17.05.2024, 5/17, "May 17", "17 May"), times (3pm, 3:30 pm, 15:30, noon, midnight,
"at 9"), and places after "in", "at" or "@" ("Lunch with Bob tomorrow at 1pm at Cafe Roma").
"""
import datetime
import re
from zoneinfo import ZoneInfo

import server

HOSTS = ["www.calendar-app.example"]
PATH = "/android/parser/forward.php"

WEEKDAYS = ["monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"]
MONTHS = ["january", "february", "march", "april", "may", "june", "july", "august", "september", "october",
          "november", "december"]
TIME = r"(?:(?P<h>\d{1,2})(?::(?P<m>\d{2}))?\s*(?P<ap>am|pm|a\.m\.|p\.m\.)|(?P<h24>\d{1,2}):(?P<m24>\d{2})|(?P<word>noon|midnight))"


def _weekday(word):
    word = word.lower().rstrip(".")
    for i, name in enumerate(WEEKDAYS):
        if len(word) >= 3 and name.startswith(word):
            return i
    return None


def _month(word):
    word = word.lower().rstrip(".")
    for i, name in enumerate(MONTHS):
        if len(word) >= 3 and name.startswith(word):
            return i + 1
    return None


def _upcoming(today, month, day, year=None):
    if year:
        return datetime.date(year, month, day)
    d = datetime.date(today.year, month, day)
    return d if d >= today else datetime.date(today.year + 1, month, day)


def parse(sentence, now):
    """Returns (title, location, date or None, time or None)."""
    text = " " + sentence.strip() + " "
    today = now.date()
    date = None
    time = None

    def cut(match):
        nonlocal text
        text = text[:match.start()] + " " + text[match.end():]

    rules = [
        (r"\b(?:on\s+)?(\d{4})-(\d{1,2})-(\d{1,2})\b", lambda m: datetime.date(int(m[1]), int(m[2]), int(m[3]))),
        (r"\b(?:on\s+)?(\d{1,2})\.(\d{1,2})\.(\d{4})?\b", lambda m: _upcoming(today, int(m[2]), int(m[1]), int(m[3]) if m[3] else None)),
        (r"\b(?:on\s+)?(\d{1,2})/(\d{1,2})(?:/(\d{4}))?\b", lambda m: _upcoming(today, int(m[1]), int(m[2]), int(m[3]) if m[3] else None)),
        (r"\b(?:on\s+)?([A-Za-z]{3,9})\.?\s+(\d{1,2})(?:st|nd|rd|th)?\b(?:,?\s*(\d{4}))?",
         lambda m: _upcoming(today, _month(m[1]), int(m[2]), int(m[3]) if m[3] else None) if _month(m[1]) else None),
        (r"\b(?:on\s+)?(\d{1,2})(?:st|nd|rd|th)?\s+([A-Za-z]{3,9})\b(?:\s+(\d{4}))?",
         lambda m: _upcoming(today, _month(m[2]), int(m[1]), int(m[3]) if m[3] else None) if _month(m[2]) else None),
        (r"\bday after tomorrow\b", lambda m: today + datetime.timedelta(days=2)),
        (r"\btomorrow\b", lambda m: today + datetime.timedelta(days=1)),
        (r"\btoday\b", lambda m: today),
        (r"\bin\s+(\d+)\s+(day|days|week|weeks)\b",
         lambda m: today + datetime.timedelta(days=int(m[1]) * (7 if m[2].startswith("week") else 1))),
        (r"\b(next\s+|on\s+|this\s+)?([A-Za-z]{3,9})\b",
         lambda m: _next_weekday(today, _weekday(m[2]), bool(m[1] and m[1].strip() == "next")) if _weekday(m[2]) is not None else None),
    ]
    for pattern, make in rules:
        for m in re.finditer(pattern, text, re.IGNORECASE):
            try:
                value = make(m)
            except ValueError:
                value = None
            if value is not None:
                date = value
                cut(m)
                break
        if date is not None:
            break

    m = re.search(r"\btonight\b", text, re.IGNORECASE)
    if m:
        date = date or today
        time = datetime.time(20, 0)
        cut(m)
    m = re.search(r"\b(?:at\s+|@\s*|from\s+)?" + TIME + r"(?:\s*(?:-|to|until)\s*" + TIME.replace("?P<", "?P<e") + r")?", text, re.IGNORECASE)
    if time is None and m:
        time = _time(m.group("h"), m.group("m"), m.group("ap"), m.group("h24"), m.group("m24"), m.group("word"))
        cut(m)
    if time is None:
        m = re.search(r"\bat\s+(\d{1,2})\b(?!\s*[/.:-]?\d)", text, re.IGNORECASE)
        if m and int(m[1]) <= 23:
            hour = int(m[1])
            time = datetime.time(hour + 12 if 1 <= hour <= 7 else hour, 0)
            cut(m)

    location = ""
    m = re.search(r"(?:\s@\s*|\s(?:in|at)\s+)(?P<place>[^,]+?)\s*$", text)
    if m and m.group("place").strip():
        location = m.group("place").strip()
        cut(m)
    title = re.sub(r"\s+", " ", text).strip(" ,-")
    title = re.sub(r"\s+(on|at|in|from)$", "", title, flags=re.IGNORECASE)
    return title, location, date, time


def _next_weekday(today, weekday, next_week):
    days = (weekday - today.weekday()) % 7
    if next_week and days == 0:
        days = 7
    return today + datetime.timedelta(days=days)


def _time(h, m, ap, h24, m24, word):
    if word:
        return datetime.time(12, 0) if word.lower() == "noon" else datetime.time(0, 0)
    if h24 is not None:
        hour, minute = int(h24), int(m24)
    else:
        hour, minute = int(h), int(m or 0)
        pm = ap.lower().startswith("p")
        if hour == 12:
            hour = 12 if pm else 0
        elif pm:
            hour += 12
    if hour > 23 or minute > 59:
        return None
    return datetime.time(hour, minute)


def handle(req):
    if req.path != PATH or req.method != "POST":
        return None
    form = req.form()
    try:
        zone = ZoneInfo(form.get("tz") or "UTC")
    except Exception:
        zone = ZoneInfo("UTC")
    now = datetime.datetime.now(zone)
    title, location, date, time = parse(form.get("m", ""), now)
    start = 0
    if date is not None or time is not None:
        day = date or now.date()
        start = int(datetime.datetime.combine(day, time or datetime.time(0, 0), zone).timestamp())
    return server.reply(200, {"title": title, "location": location, "startTime": start})
