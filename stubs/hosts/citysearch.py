"""Stand-in for the city search of the weather settings (GET /OpenWeatherMapCitySearch/rest/search?q=<text> on
citysearch.example). It is not the real service: it searches a small table of cities; q is matched like SQL LIKE
against the city name, ignoring case ("%" for any text), and the matches are answered as {"cities": [...]}."""
import re

import server

HOSTS = ["citysearch.example"]

# name, country, longitude, latitude
CITIES = [
    ("Berlin", "DE", 13.41, 52.52), ("Bern", "CH", 7.45, 46.95), ("Bergen", "NO", 5.32, 60.39),
    ("Hamburg", "DE", 9.99, 53.55), ("Munich", "DE", 11.58, 48.14), ("Vienna", "AT", 16.37, 48.21),
    ("Zurich", "CH", 8.54, 47.37), ("Paris", "FR", 2.35, 48.86), ("London", "GB", -0.13, 51.51),
    ("Madrid", "ES", -3.70, 40.42), ("Rome", "IT", 12.50, 41.90), ("New York", "US", -74.01, 40.71),
]


def handle(req):
    if req.path != "/OpenWeatherMapCitySearch/rest/search":
        return None
    q = req.query.get("q", [""])[0]
    pattern = re.compile("^" + ".*".join(re.escape(part) for part in q.split("%")) + "$", re.IGNORECASE)
    cities = [{"cityId": i + 1, "name": name, "country": country, "coord_lon": lon, "coord_lat": lat}
              for i, (name, country, lon, lat) in enumerate(CITIES) if pattern.match(name)]
    return server.reply(200, {"cities": cities})
