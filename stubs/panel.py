#!/usr/bin/python3
# Stand-in for the player maker's servers: one HTTPS server on 127.0.0.1:$PANEL_PORT (443) for
# all their host names, dispatched by path:
#   backend.example, panel.iptv-app.example: /api/v1/pair, /api/v1/providers, /api/v1/player/info,
#     /api/v1/support, /api/v1/tmdb/movie/{id}, /api/v1/ratings/{imdbId}
#   portal.example: /pair (page where a user stores lines for a player)   epg.pw: /xmltv/epg_DE.xml.gz
# Data from panel.json ($PANEL_DATA); players, lines, tokens in RUN_DIR/panel_state.json, support
# messages in RUN_DIR/support.log, certificate RUN_DIR/cert.pem + key.pem.   Usage: panel.py RUN_DIR
# Lines stored with a security password are sealed at once as SecCrypto reads them: base64(iv 12 +
# AES-256-GCM ciphertext + tag 16), key PBKDF2-HMAC-SHA256(password, salt, iterations, 32 bytes),
# AAD "galrolin-iptv-sec:" + player id. The password itself is not kept.
import base64
import gzip
import hashlib
import html
import json
import os
import secrets
import ssl
import sys
import threading
import time
from urllib.parse import parse_qs, urlsplit

from cryptography.hazmat.primitives.ciphers.aead import AESGCM

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True
from common import Handler, serve, xmltv  # noqa: E402

DATA = json.load(open(os.environ.get("PANEL_DATA", os.path.join(HERE, "panel.json")), encoding="utf-8"))
PORT = int(os.environ.get("PANEL_PORT", "443"))
RUN = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "run"))
STATE = os.path.join(RUN, "panel_state.json")
LOCK = threading.Lock()
MAX_LINES = 4
LINE_FIELDS = ("url", "username", "password", "label")


def load():
    if not os.path.exists(STATE):
        return {"players": {}, "tokens": {}}
    with open(STATE, encoding="utf-8") as f:
        return json.load(f)


def save(state):
    tmp = STATE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, ensure_ascii=False, indent=1)
    os.replace(tmp, STATE)


def seal(lines, password, player_id):
    salt = os.urandom(16)
    it = DATA["pbkdf2_iterations"]
    aes = AESGCM(hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, it, 32))
    aad = ("galrolin-iptv-sec:" + player_id).encode("utf-8")

    def enc(text):
        iv = os.urandom(12)
        return base64.b64encode(iv + aes.encrypt(iv, text.encode("utf-8"), aad)).decode()
    return {"salt": base64.b64encode(salt).decode(), "iterations": it,
            "providers": [{"label": ln["label"], "cipher_server_url": enc(ln["server_url"]),
                           "cipher_username": enc(ln["username"]), "cipher_password": enc(ln["password"])}
                          for ln in lines]}


def line_count(player):
    return len(player["sealed"]["providers"]) if player.get("sealed") else len(player.get("lines", []))


E = html.escape
PAGE = """<!doctype html><html lang="de"><head><meta charset="utf-8"><title>Galrolin Portal</title>
<style>body{font-family:sans-serif;max-width:40em;margin:2em auto}fieldset{margin:1em 0}
label{display:block;margin:.3em 0}input{width:100%%}</style></head><body><h1>Galrolin Portal</h1>%s</body></html>"""
LOGIN = """<p>Melde dich mit der Player-ID und dem Passwort an, die der Player zeigt.</p>
<form method="get" action="/pair"><label>Player-ID <input name="mac"></label>
<label>Passwort <input name="pw"></label><button>Weiter</button></form>"""


def pair_form(mac, pw, player):
    stored = "<p>%d Line(s) gespeichert; Speichern ersetzt sie.</p>" % line_count(player) if player else ""
    groups = "".join(
        '<fieldset><legend>Line %d%s</legend>' % (i, " (optional)" if i > 1 else "")
        + "".join('<label>%s <input name="line%d_%s"%s></label>'
                  % (title, i, f, ' placeholder="http://127.0.0.1:8088"' if f == "url" else "")
                  for f, title in zip(LINE_FIELDS, ("Server-URL", "Benutzername", "Passwort", "Bezeichnung")))
        + "</fieldset>" for i in range(1, MAX_LINES + 1))
    return """<p>Player-ID: <b>%s</b></p>%s
<form method="post" action="/pair"><input type="hidden" name="mac" value="%s"><input type="hidden" name="pw" value="%s">
<label>Name des Players <input name="name" placeholder="Wohnzimmer"></label>%s
<label>Sicherheitspasswort (optional; verschlüsselt die Lines, der Player fragt danach)
<input type="password" name="security_password"></label><button>Playlist speichern</button></form>""" % (
        E(mac), stored, E(mac, True), E(pw, True), groups)


class Panel(Handler):
    def query(self):
        return {k: v[0] for k, v in parse_qs(urlsplit(self.path).query).items()}

    def page(self, code, inner):
        self.send(code, PAGE % inner, "text/html; charset=utf-8")

    def do_GET(self):
        p = urlsplit(self.path).path
        q = self.query()
        if p in ("/", "/pair"):
            if not q.get("mac") or not q.get("pw"):
                return self.page(200, LOGIN)
            player = load()["players"].get(q["mac"].strip())
            return self.page(200, pair_form(q["mac"].strip(), q["pw"], player
                                            if player and player["pw"] == q["pw"] else None))
        if p == "/api/v1/providers":
            return self.providers()
        if p == "/api/v1/player/info":
            if not q.get("mac"):
                return self.json(400, {"error": "mac missing"})
            player = load()["players"].get(q["mac"].strip())
            return self.json(200, {"exists": player is not None, "active": bool(player and line_count(player))})
        if p.startswith("/api/v1/tmdb/movie/"):
            rec = DATA["tmdb"].get(p.rsplit("/", 1)[1])
            if rec is None:
                return self.json(404, {"status_code": 34, "status_message": "The resource could not be found."})
            return self.json(200, dict(rec, id=int(p.rsplit("/", 1)[1])))
        if p.startswith("/api/v1/ratings/"):
            rec = DATA["ratings"].get(p.rsplit("/", 1)[1])
            return self.json(200, rec) if rec else self.json(404, {"error": "no ratings"})
        if p == "/xmltv/epg_DE.xml.gz":
            now = int(time.time())
            chans = [(c["id"], c["name"], DATA["epg_pw_schedules"][c["schedule"]], c["offset_min"])
                     for c in DATA["epg_pw_channels"]]
            body = gzip.compress(xmltv(chans, now - 12 * 3600, now + 36 * 3600, "epg.pw stand-in").encode("utf-8"))
            return self.send(200, body, "application/gzip")
        self.json(404, {"error": "not found"})

    def do_POST(self):
        p = urlsplit(self.path).path
        raw = self.body()
        if p == "/pair":
            return self.store(parse_qs(raw.decode("utf-8", "replace")))
        if p == "/api/v1/pair":
            f = {k: v[0] for k, v in parse_qs(raw.decode("utf-8", "replace")).items()}
            mac, pw = f.get("mac", "").strip(), f.get("password", "")
            if not mac or not pw:
                return self.json(400, {"error": "mac and password required"})
            with LOCK:
                state = load()
                player = state["players"].get(mac)
                if not player or player["pw"] != pw:
                    return self.json(401, {"error": "unknown player or wrong password"})
                state["tokens"] = {t: m for t, m in state["tokens"].items() if m != mac}
                token = secrets.token_urlsafe(24)
                state["tokens"][token] = mac
                save(state)
            return self.json(200, {"token": token})
        if p == "/api/v1/support":
            try:
                msg = json.loads(raw.decode("utf-8"))
                assert isinstance(msg, dict) and msg.get("mac") and msg.get("message")
            except Exception:
                return self.json(400, {"error": "JSON with mac and message required"})
            with LOCK, open(os.path.join(RUN, "support.log"), "a", encoding="utf-8") as log:
                log.write("%s  mac=%s  app_version=%s\n  %s\n\n" % (
                    time.strftime("%Y-%m-%d %H:%M:%S"), msg["mac"], msg.get("app_version", "?"),
                    str(msg["message"]).replace("\n", "\n  ")))
            return self.json(200, {"ok": True})
        self.json(404, {"error": "not found"})

    def providers(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        state = load()
        player = state["players"].get(state["tokens"].get(token, "\0"))
        if not token or not player:
            return self.json(401, {"error": "invalid token"})
        if player.get("sealed"):
            return self.json(200, dict(player["sealed"], encrypted=True, name=player.get("name") or "Player"))
        self.json(200, {"providers": player.get("lines", [])})

    def store(self, form):
        """Portal form: mac, pw, name, security_password, lineN_url/_username/_password/_label."""
        g = lambda k: form.get(k, [""])[0].strip()  # noqa: E731
        mac, pw = g("mac"), form.get("pw", [""])[0]
        lines = [{"server_url": g("line%d_url" % i).rstrip("/"), "username": g("line%d_username" % i),
                  "password": g("line%d_password" % i), "label": g("line%d_label" % i) or "Line %d" % i}
                 for i in range(1, MAX_LINES + 1) if g("line%d_url" % i)]
        bad = [ln["label"] for ln in lines if not (ln["server_url"].startswith(("http://", "https://"))
                                                   and ln["username"] and ln["password"])]
        if not mac or not pw:
            return self.page(400, "<p>Player-ID und Passwort fehlen.</p>" + LOGIN)
        if not lines or bad:
            return self.page(400, "<p>Jede Line braucht eine http(s)-URL, Benutzername und Passwort%s.</p>%s"
                             % ((" (" + E(", ".join(bad)) + ")") if bad else "", pair_form(mac, pw, None)))
        player = {"pw": pw, "name": g("name"), "updated": int(time.time())}
        sec = form.get("security_password", [""])[0]
        if sec:
            player["sealed"] = seal(lines, sec, mac)
        else:
            player["lines"] = lines
        with LOCK:
            state = load()
            state["players"][mac] = player
            state["tokens"] = {t: m for t, m in state["tokens"].items() if m != mac}
            save(state)
        self.page(200, "<p>Gespeichert: %d Line(s) für Player <b>%s</b>%s. Im Player jetzt auf "
                       "„Jetzt verbinden &amp; Prüfen“ klicken.</p><ul>%s</ul>"
                  % (len(lines), E(mac), ", verschlüsselt" if sec else "",
                     "".join("<li>%s</li>" % E(ln["label"]) for ln in lines)))


if __name__ == "__main__":
    os.makedirs(RUN, exist_ok=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
    serve(Panel, PORT, ctx)
