# Helpers shared by the stand-ins provider.py (Xtream provider) and panel.py (maker's panel,
# portal, epg.pw): a threading HTTP server with a small handler base, and guide programmes
# computed from a repeating schedule plus the XMLTV text made from them. Stands in for nothing
# by itself.
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "GalrolinStub/1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"),
                                         self.address_string(), fmt % args))
        sys.stderr.flush()

    def send(self, code, body, ctype="text/plain; charset=utf-8", headers=()):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json(self, code, obj):
        self.send(code, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def do_HEAD(self):
        self.do_GET()


def serve(handler_cls, port, ssl_context=None):
    httpd = ThreadingHTTPServer(("127.0.0.1", port), handler_cls)
    httpd.daemon_threads = True
    if ssl_context is not None:
        # The handshake runs in the request's thread, so a stalled client cannot block accept().
        httpd.socket = ssl_context.wrap_socket(httpd.socket, server_side=True,
                                               do_handshake_on_connect=False)
    print("listening on 127.0.0.1:%d" % port, file=sys.stderr, flush=True)
    httpd.serve_forever()


def programmes(schedule, offset_min, t0, t1):
    """[(start, stop, title, desc)] overlapping [t0, t1): the schedule's items repeated back to
    back from 00:00 UTC of 1970 shifted by offset_min, so every day looks alike when the cycle
    divides 24 h."""
    items = [(title, int(minutes * 60), desc) for title, minutes, desc in schedule]
    cycle = sum(d for _, d, _ in items)
    if cycle <= 0:
        return []
    base = int(offset_min * 60)
    t = base + ((int(t0) - base) // cycle) * cycle
    out = []
    while t < t1:
        for title, d, desc in items:
            if t + d > t0 and t < t1:
                out.append((t, t + d, title, desc))
            t += d
    return out


def xmltv_time(ts):
    return time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(ts))


def xmltv(channels, t0, t1, generator):
    """channels: [(channel_id, display_name, schedule, offset_min)] → XMLTV text, all
    <channel> elements before the programmes."""
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<tv generator-info-name=%s>' % quoteattr(generator)]
    for cid, name, _, _ in channels:
        out.append('  <channel id=%s><display-name>%s</display-name></channel>'
                   % (quoteattr(cid), escape(name)))
    for cid, _, schedule, offset in channels:
        for start, stop, title, desc in programmes(schedule, offset, t0, t1):
            out.append('  <programme start="%s" stop="%s" channel=%s><title lang="de">%s</title>'
                       '<desc lang="de">%s</desc></programme>'
                       % (xmltv_time(start), xmltv_time(stop), quoteattr(cid),
                          escape(title), escape(desc)))
    out.append('</tv>\n')
    return "\n".join(out)
