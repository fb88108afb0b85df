# Stand-in for the smart-home gateway: not the real gateway, only a small in-memory home that answers the app's HTTP paths.
"""Gateway stand-in for running and testing the app.

Binds 127.0.0.1 only. Usage: python3 gateway.py [--port N] [--seed FILE] [--auto-confirm]
Prints on stdout what a person at the real gateway would see (mailed login codes, pairing
requests, commands, heartbeats). The tester plays the gateway's web admin with POST requests:
  /admin/kopplung/{request}/confirm|reject   confirm or reject a pairing request
  /admin/block/{token}, /admin/unblock/{token}, /admin/revoke/{token}
  /admin/kiosk/pause|resume                  kiosk_paused in the state
  /admin/entity/{id}  (JSON body merged into the entity, e.g. {"alarm": true})
  /admin/settings     (JSON body merged into the settings, e.g. {"pin_reset": 2})
  /admin/alarm-test   (new alarm_test id)
  GET /admin/stations (paired stations and their tokens)
"""
import argparse
import datetime
import hashlib
import json
import os
import random
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
PRODUCT = "iM Smart Home Gateway"
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
EXPIRES = 600  # s, login codes and pairing requests
LOCK = threading.Lock()


def say(text):
    print(time.strftime("%H:%M:%S ") + text, flush=True)


class Home:
    """The whole home in memory, seeded from the JSON file."""

    def __init__(self, seed, port, auto_confirm):
        now = int(time.time())
        self.port, self.auto_confirm = port, auto_confirm
        self.gateway_id, self.home = seed["gateway_id"], seed["home"]
        self.zones, self.rooms, self.entities = seed["zones"], seed["rooms"], seed["entities"]
        self.scenes = seed["scenes"]
        self.cameras = seed["cameras"]
        w = dict(seed["weather"])
        hour = now - now % 3600
        w["rain_hours"] = [{"time": hour + i * 3600, "mm": mm} for i, mm in enumerate(w.pop("rain_mm"))]
        w["fetched_at"] = now - w.pop("fetched_ago")
        w["rain_fetched_at"] = now - w.pop("rain_fetched_ago")
        self.weather = w
        today = datetime.date.today()
        self.waste = [{"name": p["name"], "date": (today + datetime.timedelta(days=p["in_days"])).isoformat(),
                       "color": p["color"]} for p in seed["waste"]]
        self.notes = [{k: v for k, v in n.items() if k != "ago"} | {"at": now - n["ago"]} for n in seed["notifications"]]
        a = seed["alarm"]
        self.alarm = {"state": a["state"], "pin_required": a["pin_required"]}
        self.pin, self.wrong_pins, self.pin_locked_until = a["pin"], 0, 0.0
        self.settings, self.voices = seed["settings"], seed["voices"]
        self.media, self.mqtt = seed["media"], seed["mqtt"]
        with open(os.path.join(HERE, "update.apk"), "rb") as f:
            apk = f.read()
        self.app = dict(seed["app"], sha256=hashlib.sha256(apk).hexdigest())
        self.alarm_test, self.kiosk_paused = 0, False
        self.stations = {}  # token -> {uid, name, model, kind, blocked}
        self.logins = {}  # request -> {secret, code, uid, email, name, model, expires, tries}
        self.code_times = {}  # uid -> request times of the last minute
        self.pairings = {}  # request -> {secret, code, uid, kind, name, model, expires, status, token, polls}
        self.next_request = 1

    def new_request(self):
        n = self.next_request
        self.next_request += 1
        return n

    def new_station(self, uid, name, model, kind):
        token = secrets.token_hex(16)
        self.stations[token] = {"uid": uid, "name": name, "model": model, "kind": kind, "blocked": False}
        return token

    def entity(self, eid):
        return next((e for e in self.entities if e["id"] == eid), None)

    def state(self, token):
        cams = []
        for c in self.cameras:
            by_size = sorted(c["streams"], key=lambda s: s["width"] * s["height"])
            cams.append({"id": c["id"], "name": c["name"], "room": c["room"], "main": by_size[-1]["url"],
                         "sub": by_size[0]["url"], "has_snapshot": bool(c.get("snapshot")),
                         "streams": c["streams"], "p2p": c["p2p"]})
        return {"name": self.stations[token]["name"], "entities": self.entities, "rooms": self.rooms,
                "zones": self.zones, "scenes": [{k: s[k] for k in ("id", "name", "icon")} for s in self.scenes],
                "cameras": cams, "weather": self.weather, "waste": self.waste, "alarm": self.alarm,
                "settings": self.settings, "voices": self.voices, "alarm_test": self.alarm_test,
                "media": self.media, "mqtt": self.mqtt, "app": self.app, "kiosk_paused": self.kiosk_paused}

    def command(self, e, command, value):
        """Applies one command to an entity; False when the command is unknown."""
        old = e["state"]
        if command == "toggle":
            flip = {"on": "off", "off": "on", "open": "closed", "closed": "open"}
            e["state"] = flip.get(old, "on")
        elif command in ("on", "off"):
            e["state"] = command
        elif command in ("open", "close"):
            e["state"] = "open" if command == "open" else "closed"
        elif command == "set" and value is not None:
            on = float(value) > 0  # ValueError -> 400, bevor etwas geändert ist
            e["value"] = str(value)
            if e["type"] in ("dimmer", "blind"):
                e["state"] = ("on" if on else "off") if e["type"] == "dimmer" else ("open" if on else "closed")
        else:
            return False
        if e["state"] in ("open", "closed"):
            e["is_open"] = e["state"] == "open"
        if e["type"] == "blind" and command in ("open", "close"):
            e["value"] = "100" if command == "open" else "0"
        say(f"BEFEHL {e['name']} (#{e['id']}): {command}{' ' + str(value) if value is not None else ''}"
            f" -> {e['state']}{' ' + e['value'] + e['unit'] if e.get('value') else ''}")
        return True


class Handler(BaseHTTPRequestHandler):
    home: Home = None
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass  # Jede Abfrage alle 3 s wäre nur Rauschen; wichtige Ereignisse druckt say().

    def send(self, status, obj):
        self.send_bytes(status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode())

    def send_bytes(self, status, ctype, data):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, name, ctype, folder=""):
        path = os.path.join(HERE, folder, os.path.basename(name))
        if not os.path.isfile(path):
            return self.send(404, {"error": "not_found"})
        with open(path, "rb") as f:
            self.send_bytes(200, ctype, f.read())

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            data = json.loads(self.rfile.read(n) or b"{}")
            return data if isinstance(data, dict) else {}
        except ValueError:
            return {}

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urlparse(self.path)
        body = self.body() if method == "POST" else {}
        with LOCK:
            if url.path.startswith("/admin/"):
                return self.admin(method, url.path[len("/admin/"):].strip("/"), body)
            if url.path == "/app/latest.apk" and method == "GET":
                return self.send_file("update.apk", "application/vnd.android.package-archive")
            if not url.path.startswith("/api/"):
                return self.send(404, {})
            path = unquote(url.path[len("/api/"):]).strip("/")
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            try:
                if self.public(method, path, query, body) is False:
                    self.private(method, path, body)
            except (ValueError, TypeError, KeyError, AttributeError):
                self.send(400, {"error": "bad_request"})

    # --- ohne Token: Info, Anmeldung per E-Mail-Code, Kopplung per Code ---

    def public(self, method, path, query, body):
        h = self.home
        now = time.time()
        if method == "GET" and path == "info":
            return self.send(200, {"product": PRODUCT, "gateway_id": h.gateway_id, "home": h.home})
        if method == "POST" and path == "handy/code":
            uid, email = str(body.get("uid", "")), str(body.get("email", "")).strip().lower()
            if not EMAIL.match(email):
                return self.send(400, {"error": "invalid_email"})
            times = [t for t in h.code_times.get(uid, []) if now - t < 60]
            if len(times) >= 3:
                h.code_times[uid] = times
                say(f"ANMELDUNG {email}: zu viele Code-Anfragen, abgewiesen")
                return self.send(429, {"error": "throttled"})
            h.code_times[uid] = times + [now]
            req, secret, code = h.new_request(), secrets.token_hex(8), f"{random.randint(0, 999999):06d}"
            h.logins[req] = {"secret": secret, "code": code, "uid": uid, "email": email, "tries": 0,
                             "name": body.get("name") or "Handy", "model": body.get("model", ""), "expires": now + EXPIRES}
            say(f"MAIL to {email}: code {code}   (Anmeldung #{req} von {body.get('model', '?')}, gültig {EXPIRES // 60} min)")
            return self.send(200, {"request": req, "secret": secret, "expires_in": EXPIRES})
        if method == "POST" and path == "handy/bestaetigen":
            req = body.get("request")
            login = h.logins.get(req) if isinstance(req, int) else None
            if login is None or login["secret"] != body.get("secret"):
                return self.send(400, {"error": "unknown"})
            if login["tries"] >= 5:
                return self.send(400, {"error": "locked"})
            if now > login["expires"]:
                del h.logins[req]
                return self.send(400, {"error": "expired"})
            if str(body.get("code", "")) != login["code"]:
                login["tries"] += 1
                say(f"ANMELDUNG #{req} ({login['email']}): falscher Code ({login['tries']}/5)")
                return self.send(400, {"error": "locked" if login["tries"] >= 5 else "invalid"})
            del h.logins[req]
            token = h.new_station(login["uid"], login["name"], login["model"], "phone")
            say(f"ANMELDUNG #{req}: {login['email']} angemeldet, Station '{login['name']}', Token {token}")
            return self.send(200, {"token": token})
        if method == "POST" and path == "kopplung":
            req, secret, code = h.new_request(), secrets.token_hex(8), f"{random.randint(0, 999999):06d}"
            h.pairings[req] = {"secret": secret, "code": code, "uid": str(body.get("uid", "")),
                               "kind": body.get("kind", "tablet"), "name": body.get("name") or "Station",
                               "model": body.get("model", ""), "expires": now + EXPIRES,
                               "status": "pending", "token": None, "polls": 0}
            say(f"KOPPLUNG #{req}: {body.get('kind', '?')} '{body.get('name', '?')}' ({body.get('model', '')}) zeigt Code {code}")
            say(f"  bestätigen: curl -X POST http://127.0.0.1:{h.port}/admin/kopplung/{req}/confirm"
                f"   ablehnen: .../admin/kopplung/{req}/reject"
                + ("   (--auto-confirm: bestätigt sich nach der ersten Abfrage)" if h.auto_confirm else ""))
            return self.send(200, {"request": req, "secret": secret, "expires_in": EXPIRES, "code": code})
        m = re.fullmatch(r"kopplung/(\d+)", path)
        if method == "GET" and m:
            p = h.pairings.get(int(m.group(1)))
            if p is None or p["secret"] != query.get("secret"):
                return self.send(404, {"status": "unknown"})
            if p["status"] == "pending" and now > p["expires"]:
                p["status"] = "expired"
            p["polls"] += 1
            if p["status"] == "pending" and h.auto_confirm and p["polls"] > 1:
                self.confirm(int(m.group(1)), p)
            if p["status"] == "active":
                return self.send(200, {"status": "active", "token": p["token"]})
            return self.send(200, {"status": p["status"]})
        return False

    def confirm(self, req, p):
        p["status"], p["token"] = "active", self.home.new_station(p["uid"], p["name"], p["model"], p["kind"])
        say(f"KOPPLUNG #{req}: bestätigt, Station '{p['name']}', Token {p['token']}")

    # --- mit Token ---

    def private(self, method, path, body):
        h = self.home
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        st = h.stations.get(token)
        if st is None:
            return self.send(401, {"error": "unauthorized"})
        if st["blocked"]:
            return self.send(423, {"name": st["name"]})
        now = time.time()
        if method == "GET":
            if path == "zustand":
                return self.send(200, h.state(token))
            if path == "benachrichtigungen":
                return self.send(200, {"items": h.notes})
            m = re.fullmatch(r"kamera/(\d+)/bild", path)
            if m:
                cam = next((c for c in h.cameras if c["id"] == int(m.group(1))), None)
                if cam is None or not cam.get("snapshot"):
                    return self.send(404, {"error": "unknown_camera"})
                return self.send_file(cam["snapshot"], "image/png")
            if path.startswith("media/") and path in h.media["files"]:
                return self.send_file(path, "image/png")
            if path.startswith("icons/") and path.endswith(".png"):
                return self.send_file(path, "image/png", "icons")  # eigene Symbole der Zentrale in stubs/icons/
            return self.send(404, {})
        if path == "befehl":
            e = h.entity(body.get("entity"))
            if e is None:
                return self.send(404, {"error": "unknown_entity"})
            if not h.command(e, str(body.get("command", "")), body.get("value")):
                return self.send(400, {"error": "unknown_command"})
            return self.send(200, {"ok": True})
        m = re.fullmatch(r"szene/(\d+)", path)
        if m:
            scene = next((s for s in h.scenes if s["id"] == int(m.group(1))), None)
            if scene is None:
                return self.send(404, {"error": "unknown_scene"})
            say(f"SZENE '{scene['name']}' von Station '{st['name']}'")
            for a in scene["actions"]:
                e = h.entity(a["entity"])
                if e is not None:
                    h.command(e, a["command"], a.get("value"))
            return self.send(200, {"ok": True})
        if path == "alarm":
            return self.alarm(st, body, now)
        if path == "benachrichtigungen":
            if "delete" in body:
                h.notes = [n for n in h.notes if n["id"] != body["delete"]]
            for n in h.notes:
                if body.get("all") or n["id"] == body.get("read") or n["level"] == body.get("level"):
                    n["read"] = True
            return self.send(200, {"ok": True})
        if path == "einstellungen":
            if isinstance(body.get("home_entities"), list):
                h.settings["home_entities"] = [int(i) for i in body["home_entities"]]
                say(f"EINSTELLUNGEN von '{st['name']}': Startseite {h.settings['home_entities']}")
            return self.send(200, {"ok": True})
        if path == "abmelden":
            del h.stations[token]
            say(f"ABGEMELDET: Station '{st['name']}'")
            return self.send(200, {"ok": True})
        if path == "app-update":
            say(f"APP-UPDATE angefragt von '{st['name']}': angeboten {h.app['version_name']} ({h.app['version_code']})")
            return self.send(200, {"app": h.app, "error": None})
        if path == "lebenszeichen":
            st["heartbeat"] = dict(body, at=int(now))
            say(f"LEBENSZEICHEN '{st['name']}': Akku {body.get('battery')} %, lädt {'ja' if body.get('charging') else 'nein'}, "
                f"Version {body.get('version')}, Bildschirm {body.get('screen_w')}x{body.get('screen_h')}, "
                f"Abschaltung {body.get('screen_timeout')}")
            return self.send(200, {"ok": True})
        return self.send(404, {})

    def alarm(self, st, body, now):
        h = self.home
        action = body.get("action")
        target = {"arm_away": "armed_away", "arm_home": "armed_home", "disarm": "disarmed"}.get(action)
        if target is None:
            return self.send(400, {"error": "unknown_action"})
        if now < h.pin_locked_until:
            return self.send(423, {"error": "locked"})
        if h.alarm["pin_required"] and str(body.get("pin", "")) != h.pin:
            h.wrong_pins += 1
            say(f"ALARM: falsche PIN von '{st['name']}' ({h.wrong_pins}/3)")
            if h.wrong_pins >= 3:
                h.wrong_pins, h.pin_locked_until = 0, now + 60
                say("ALARM: PIN-Eingabe für 60 s gesperrt")
                return self.send(423, {"error": "locked"})
            return self.send(403, {"error": "wrong_pin"})
        h.wrong_pins = 0
        open_names = [e["name"] for e in h.entities if e["type"] == "contact" and e["is_open"]]
        if action != "disarm" and open_names and not body.get("force"):
            say(f"ALARM: {action} abgewiesen, offen: {', '.join(open_names)}")
            return self.send(409, {"error": "open_sensors", "open": open_names})
        h.alarm["state"] = target
        say(f"ALARM: {target} durch '{st['name']}'" + (" (trotz offener Kontakte)" if open_names and target != "disarmed" else ""))
        return self.send(200, {"ok": True})

    # --- Web-Verwaltung der Zentrale, gespielt vom Tester ---

    def admin(self, method, path, body):
        h = self.home
        if method == "GET" and path == "stations":
            return self.send(200, {"stations": [dict(s, token=t) for t, s in h.stations.items()]})
        if method != "POST":
            return self.send(404, {})
        m = re.fullmatch(r"kopplung/(\d+)/(confirm|reject)", path)
        if m:
            p = h.pairings.get(int(m.group(1)))
            if p is None or p["status"] != "pending":
                return self.send(404, {"error": "unknown"})
            if m.group(2) == "confirm":
                self.confirm(int(m.group(1)), p)
            else:
                p["status"] = "blocked"
                say(f"KOPPLUNG #{m.group(1)}: abgelehnt")
            return self.send(200, {"ok": True})
        m = re.fullmatch(r"(block|unblock|revoke)/(\w+)", path)
        if m:
            st = h.stations.get(m.group(2))
            if st is None:
                return self.send(404, {"error": "unknown_token"})
            if m.group(1) == "revoke":
                del h.stations[m.group(2)]
            else:
                st["blocked"] = m.group(1) == "block"
            say(f"STATION '{st['name']}': {m.group(1)}")
            return self.send(200, {"ok": True})
        if path in ("kiosk/pause", "kiosk/resume"):
            h.kiosk_paused = path == "kiosk/pause"
            say(f"KIOSK {'pausiert' if h.kiosk_paused else 'wieder aktiv'}")
            return self.send(200, {"ok": True})
        m = re.fullmatch(r"entity/(\d+)", path)
        if m and h.entity(int(m.group(1))) is not None:
            h.entity(int(m.group(1))).update({k: v for k, v in body.items() if k != "id"})
            say(f"GERÄT #{m.group(1)} gesetzt: {body}")
            return self.send(200, {"ok": True})
        if path == "settings":
            h.settings.update(body)
            say(f"EINSTELLUNGEN gesetzt: {body}")
            return self.send(200, {"ok": True})
        if path == "alarm-test":
            h.alarm_test = int(time.time() * 1000)
            say(f"ALARMTEST {h.alarm_test}")
            return self.send(200, {"ok": True, "alarm_test": h.alarm_test})
        return self.send(404, {})


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the smart-home gateway (not the real gateway).")
    ap.add_argument("--port", type=int, default=80)
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    ap.add_argument("--auto-confirm", action="store_true", help="pairing confirms itself after the first poll")
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        Handler.home = Home(json.load(f), args.port, args.auto_confirm)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    say(f"Zentrale-Stand-in '{Handler.home.home}' auf http://127.0.0.1:{args.port} (Strg+C beendet)")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
