#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, which can't be had here: an IPTV provider
(Xtream player_api.php and the M3U list get.php) and the app's own panel (device registration,
licence, curated home, search). Both serve the catalog in catalog.json beside this file.
The panel's licence is always "unpaid": it stands in for billing, which is not rebuilt here.
Usage: python3 stubs/server.py [port]   (default 8077)"""
import json, sys, time, unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

CAT = json.loads((Path(__file__).parent / "catalog.json").read_text(encoding="utf-8"))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8077
BASE = f"http://localhost:{PORT}"
USER, PASS = next(iter(CAT["users"].items()))
SECTIONS = {"live": "live", "vod": "movie", "series": "series"}


def entries(section):
    return [(c, it) for c in CAT[section] for it in c["items"]]


def play(section, sid, ext):
    return f"{BASE}/{section}/{USER}/{PASS}/{sid}.{ext}"


def stream(section, c, it):
    o = {"name": it["name"], "category_id": c["id"], "is_adult": "1" if c.get("adult") else "0",
         "rating": it.get("rating", 0)}
    if section == "series":
        o.update(series_id=it["id"], cover="", last_modified=str(it.get("added", 0)))
    else:
        o.update(stream_id=it["id"], stream_icon="", added=str(it.get("added", 0)), container_extension="mp4")
    return o


def item(section, c, it):
    """The app's own item JSON, as the panel sends it."""
    return {"kind": section, "title": it["name"], "id": it["id"], "adult": bool(c.get("adult")),
            "url": "" if section == "series" else play(section, it["id"], "ts" if section == "live" else "mp4"),
            "rating": it.get("rating", 0), "added": it.get("added", 0)}


def fold(s):
    return "".join(ch for ch in unicodedata.normalize("NFD", s) if not unicodedata.combining(ch)).lower()


def authed(q):
    return q.get("username") in CAT["users"] and CAT["users"][q["username"]] == q.get("password")


def player_api(q):
    if not authed(q):
        return {"user_info": {"auth": 0}}
    action = q.get("action", "")
    if not action:
        exp = int(time.time()) + CAT["days_left"] * 86400
        return {"user_info": {"auth": 1, "username": q["username"], "status": "Active", "exp_date": str(exp)},
                "server_info": {"url": "localhost", "port": str(PORT)}}
    if action.endswith("_categories"):
        return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                for c in CAT[SECTIONS[action[4:-11]]]]
    if action == "get_series_info":
        for _, it in entries("series"):
            if it["id"] == q.get("series_id"):
                return {"info": {"name": it["name"]}, "episodes": {
                    s: [{"id": f"{it['id']}{s}{n:02d}", "episode_num": n, "title": t, "season": int(s),
                         "container_extension": "mp4"} for n, t in enumerate(eps, 1)]
                    for s, eps in it["seasons"].items()}}
        return {"info": {}, "episodes": {}}
    section = "series" if action == "get_series" else SECTIONS[action[4:-8]]
    return [stream(section, c, it) for c, it in entries(section) if q.get("category_id") in (None, c["id"])]


def get_m3u(q):
    if not authed(q):
        return None
    lines = ["#EXTM3U"]
    for section, ext in (("live", "ts"), ("movie", "mp4")):
        for c, it in entries(section):
            lines += [f'#EXTINF:-1 tvg-id="{it["id"]}" tvg-logo="" group-title="{c["name"]}",{it["name"]}',
                      play(section, it["id"], ext)]
    return "\n".join(lines) + "\n"


def register(q):
    return {"license": {"state": "unpaid"}, "dns": [BASE],
            "sources": [{"type": "xtream", "name": "Lista do painel", "server": BASE, "username": USER, "password": PASS}]}


def home(q):
    vod = [item(s, c, it) for s in ("movie", "series") for c, it in entries(s)]
    return {"rails": [
        {"title": "Em alta", "id": "panel:top", "ranked": True,
         "items": sorted(vod, key=lambda i: -i["rating"])[:10]},
        {"title": "Ao vivo agora", "id": "panel:live", "items": [item("live", c, it) for c, it in entries("live")]}]}


def search(q):
    f, limit = fold(q.get("q", "")), int(q.get("limit", 100))
    return {s: [item(s, c, it) for c, it in entries(s) if f in fold(it["name"])][:limit]
            for s in ("live", "movie", "series")}


ROUTES = {"/player_api.php": player_api, "/get.php": get_m3u,
          "/panel/register": register, "/panel/home": home, "/panel/search": search}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        route = ROUTES.get(url.path)
        body = route({k: v[0] for k, v in parse_qs(url.query).items()}) if route else None
        if body is None:
            return self.send_error(404 if route is None else 401)
        data = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8" if isinstance(body, str) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print(f"stand-in on {BASE}", flush=True)
    ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
