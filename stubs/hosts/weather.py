"""Stand-in for the daily forecast of OpenWeatherMap (api.openweathermap.org/data/2.5/forecast/daily) and its
condition icons (openweathermap.org/img/w/<icon>.png). It is not a weather service: the cities are those of the city
search stand-in (by id or by name), and each day's figures follow from the city's latitude and the day of the year
(colder towards the poles and in the local winter, a little cloud and rain cycle over the days), in metric or
imperial units as asked. Icons are blank images."""
import base64
import datetime
import math

import server
from hosts.citysearch import CITIES

HOSTS = ["api.openweathermap.org", "openweathermap.org"]
PNG = base64.b64decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
CONDITIONS = [("clear sky", "01d"), ("few clouds", "02d"), ("scattered clouds", "03d"), ("light rain", "10d"),
              ("overcast clouds", "04d")]


def _city(query):
    if "id" in query:
        index = int(query["id"][0]) - 1 if query["id"][0].isdigit() else -1
        return (index + 1, CITIES[index]) if 0 <= index < len(CITIES) else None
    name = query.get("q", [""])[0].split(",")[0].strip().lower()
    for i, city in enumerate(CITIES):
        if city[0].lower() == name:
            return i + 1, city
    return None


def _day(lat, date, metric, n):
    season = math.cos(2 * math.pi * (date.timetuple().tm_yday - 200) / 365.0) * (1 if lat >= 0 else -1)
    mean = 27 - abs(lat) * 0.4 + season * (4 + abs(lat) * 0.15)
    low, high = mean - 4 - n % 3, mean + 4 + n % 2
    temps = {"min": low, "max": high, "morn": low + 1, "day": high - 1, "eve": mean, "night": low}
    if not metric:
        temps = {k: v * 9 / 5 + 32 for k, v in temps.items()}
    description, icon = CONDITIONS[(date.toordinal() + int(abs(lat))) % len(CONDITIONS)]
    midday = datetime.datetime(date.year, date.month, date.day, 12, tzinfo=datetime.timezone.utc)
    return {"dt": int(midday.timestamp()), "temp": {k: round(v, 2) for k, v in temps.items()},
            "humidity": 50 + (date.toordinal() % 40), "pressure": 1013, "speed": round(3 + (n % 5) * (1 if metric else 2.237), 1),
            "deg": (date.toordinal() * 37) % 360, "clouds": (date.toordinal() * 13) % 100,
            "weather": [{"description": description, "icon": icon}]}


def handle(req):
    if req.host == "openweathermap.org":
        return server.reply(200, PNG, "image/png") if req.path.startswith("/img/w/") else None
    if req.path != "/data/2.5/forecast/daily":
        return None
    found = _city(req.query)
    if found is None:
        return server.reply(404, {"cod": "404", "message": "city not found"})
    city_id, (name, country, lon, lat) = found
    count = min(16, int(req.query.get("cnt", ["7"])[0]))
    metric = req.query.get("units", ["standard"])[0] == "metric"
    today = datetime.date.today()
    days = [_day(lat, today + datetime.timedelta(days=n), metric, n) for n in range(count)]
    return server.reply(200, {"city": {"id": city_id, "name": name, "country": country, "coord": {"lon": lon, "lat": lat}},
                              "cnt": count, "list": days})
