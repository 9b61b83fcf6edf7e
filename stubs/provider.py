#!/usr/bin/python3
# Stand-in for an Xtream-Codes-style IPTV provider (a "line"): player_api.php, xmltv.php,
# /live/U/P/ID.m3u8|.ts, /movie/U/P/ID.EXT, /series/U/P/EPISODE.EXT (HTTP Range),
# /timeshift/U/P/HOURS/START/ID.m3u8, plus /images/*.png for stream icons and covers.
# Plain HTTP on 127.0.0.1:$PROVIDER_PORT (default 8088); catalogue from catalog.json
# ($PROVIDER_CATALOG); media made by ffmpeg into RUN_DIR/media.
#   provider.py --make-media RUN_DIR     make the media (cached: only what changed)
#   provider.py RUN_DIR                  serve
import base64
import hashlib
import json
import os
import re
import subprocess
import sys
import tempfile
import textwrap
import time
from concurrent.futures import ThreadPoolExecutor
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True
from common import Handler, programmes, serve, xmltv  # noqa: E402

CAT = json.load(open(os.environ.get("PROVIDER_CATALOG", os.path.join(HERE, "catalog.json")),
                     encoding="utf-8"))
PORT = int(os.environ.get("PROVIDER_PORT", "8088"))
SEG = CAT["segment_seconds"]
NSEG = CAT["live_clip_seconds"] // SEG
LIVE = {c["stream_id"]: c for c in CAT["live"]}
VOD = {m["stream_id"]: m for m in CAT["vod"]}
EPISODES = {e["id"]: (s, season, e) for s in CAT["series"] for season in s["seasons"]
            for e in season["episodes"]}
FONT = next((f for f in ("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf",
                         "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf") if os.path.exists(f)), None)
MEDIA = None  # RUN_DIR/media, set in main

# ---------------------------------------------------------------- media (ffmpeg)


def media_jobs():
    """name → (spec, maker); a cached file is remade when its spec's hash changes."""
    jobs = {}
    for c in CAT["live"]:
        spec = {"v": c["video"], "tone": c["tone"], "label": c["name"], "s": CAT["live_clip_seconds"], "seg": SEG}
        jobs["live/%d" % c["stream_id"]] = (spec, make_live)
        jobs["images/live_%d.png" % c["stream_id"]] = ({"v": c["video"], "label": c["name"], "size": "256x256"}, make_png)
    for m in CAT["vod"]:
        spec = {"v": m["video"], "tones": m["tones"], "label": m["name"], "s": m["seconds"], "ext": m["container_extension"]}
        jobs["movie/%d.%s" % (m["stream_id"], m["container_extension"])] = (spec, make_movie)
        jobs["images/movie_%d.png" % m["stream_id"]] = ({"v": m["video"], "label": m["name"], "size": "300x450"}, make_png)
    for s in CAT["series"]:
        jobs["images/series_%d.png" % s["series_id"]] = ({"v": s["video"], "label": s["name"], "size": "300x450"}, make_png)
        n = 0
        for season in s["seasons"]:
            for i, e in enumerate(season["episodes"]):
                n += 1
                label = "%s\nS%02dE%02d %s" % (s["name"], season["season_number"], i + 1, e["title"])
                spec = {"v": s["video"], "tone": s["tone"] + 40 * n, "hue": 45 * n, "label": label, "s": e["seconds"]}
                jobs["series/%s.%s" % (e["id"], e.get("container_extension", "mp4"))] = (spec, make_episode)
    return jobs


def ffmpeg(*args):
    subprocess.run(["ffmpeg", "-y", "-hide_banner", "-v", "error", *args], check=True)


def lavfi_video(src, size="640x360", rate=25):
    return ["-f", "lavfi", "-i", "%s%ssize=%s:rate=%d" % (src, ":" if "=" in src else "=", size, rate)]


def lavfi_tone(hz, beep=0):
    return ["-f", "lavfi", "-i", "sine=frequency=%d:sample_rate=48000%s" % (hz, ":beep_factor=%d" % beep if beep else "")]


def text_file(tmp, name, text):
    p = os.path.join(tmp, name)
    with open(p, "w", encoding="utf-8") as f:
        f.write(text)
    return p


def video_filter(tmp, label, seconds=0, timecode=False, credits=0, hue=0):
    """label at the top, a running time code, and for the last `credits` seconds a black, still
    end title (the player's CreditsWatcher looks for dark, quiet frames)."""
    vf = ["hue=h=%d" % hue] if hue else []
    end = seconds - credits
    if FONT:
        vf.append("drawtext=fontfile=%s:textfile=%s:fontsize=30:fontcolor=white:box=1:boxcolor=black@0.6:"
                  "boxborderw=10:line_spacing=8:x=(w-tw)/2:y=h/8" % (FONT, text_file(tmp, "label.txt", label)))
        if timecode:
            vf.append("drawtext=fontfile=%s:text='%%{pts\\:hms}':fontsize=26:fontcolor=yellow:box=1:"
                      "boxcolor=black@0.6:boxborderw=8:x=(w-tw)/2:y=h*3/4" % FONT)
    if credits:
        vf.append("drawbox=x=0:y=0:w=iw:h=ih:color=black:t=fill:enable='gte(t,%d)'" % end)
        if FONT:
            vf.append("drawtext=fontfile=%s:textfile=%s:fontsize=22:fontcolor=0x909090:line_spacing=10:"
                      "x=(w-tw)/2:y=(h-th)/2:enable='gte(t,%d)'"
                      % (FONT, text_file(tmp, "credits.txt", "Abspann\n\n" + label.split("\n")[0]), end))
    vf.append("format=yuv420p")
    return ",".join(vf)


X264 = ["-c:v", "libx264", "-preset", "ultrafast", "-crf", "28", "-maxrate", "700k", "-bufsize", "1400k"]


def make_live(spec, out, tmp):
    """The channel's clip as SEG-second MPEG-TS pieces out/0.ts … out/N-1.ts, one keyframe each."""
    os.makedirs(out)
    gop = SEG * 25
    ffmpeg(*lavfi_video(spec["v"]), *lavfi_tone(spec["tone"]), "-t", str(spec["s"]),
           "-vf", video_filter(tmp, spec["label"]), *X264, "-g", str(gop), "-keyint_min", str(gop),
           "-sc_threshold", "0", "-c:a", "aac", "-b:a", "96k", "-ac", "2", "-f", "hls", "-hls_time", str(SEG),
           "-hls_list_size", "0", "-hls_segment_filename", os.path.join(out, "%d.ts"), os.path.join(out, "index.m3u8"))
    durs = [float(x) for x in re.findall(r"#EXTINF:([\d.]+)", open(os.path.join(out, "index.m3u8")).read())]
    if len(durs) != spec["s"] // SEG or any(abs(d - SEG) > 0.1 for d in durs):
        raise RuntimeError("%s: segments %s are not %d x %ds" % (out, durs, spec["s"] // SEG, SEG))


def subtitles(title, seconds):
    def ts(t):
        return "%02d:%02d:%02d,000" % (t // 3600, t // 60 % 60, t % 60)
    cues = []
    for i, t in enumerate(range(2, seconds - 15, 10)):
        cues.append("%d\n%s --> %s\n%s\nUntertitel %d bei %d:%02d\n"
                    % (i + 1, ts(t), ts(t + 5), title, i + 1, t // 60, t % 60))
    return "\n".join(cues)


def make_movie(spec, out, tmp):
    """Two audio tracks (Deutsch/English) and one subtitle track, time code, 15 s end title."""
    mp4 = spec["ext"] == "mp4"
    srt = text_file(tmp, "subs.srt", subtitles(spec["label"], spec["s"]))
    ffmpeg(*lavfi_video(spec["v"]), *lavfi_tone(spec["tones"][0]), *lavfi_tone(spec["tones"][1], beep=4),
           "-i", srt, "-t", str(spec["s"]),
           "-filter_complex", "[0:v]%s[v]" % video_filter(tmp, spec["label"], spec["s"], True, 15),
           "-map", "[v]", "-map", "1:a", "-map", "2:a", "-map", "3:s", *X264, "-g", "50",
           "-c:a", "aac", "-b:a", "96k", "-ac", "2", "-c:s", "mov_text" if mp4 else "srt",
           "-metadata", "title=" + spec["label"],
           "-metadata:s:a:0", "language=deu", "-metadata:s:a:0", "title=Deutsch",
           "-metadata:s:a:1", "language=eng", "-metadata:s:a:1", "title=English",
           "-metadata:s:s:0", "language=deu", "-metadata:s:s:0", "title=Deutsch",
           "-disposition:a:0", "default", "-disposition:a:1", "0", "-disposition:s:0", "0",
           *(["-movflags", "+faststart"] if mp4 else []), "-f", "mp4" if mp4 else "matroska", out)


def make_episode(spec, out, tmp):
    """One audio track, time code, 12 s end title (so the next episode can follow)."""
    ffmpeg(*lavfi_video(spec["v"]), *lavfi_tone(spec["tone"]), "-t", str(spec["s"]),
           "-vf", video_filter(tmp, spec["label"], spec["s"], True, 12, spec["hue"]), *X264, "-g", "50",
           "-c:a", "aac", "-b:a", "96k", "-ac", "2", "-movflags", "+faststart", "-f", "mp4", out)


def make_png(spec, out, tmp):
    w = int(spec["size"].split("x")[0])
    vf = ["format=rgb24"]
    if FONT:
        label = "\n".join(textwrap.wrap(spec["label"], 12 if w < 300 else 14))
        vf.insert(0, "drawtext=fontfile=%s:textfile=%s:fontsize=%d:fontcolor=white:box=1:boxcolor=black@0.6:"
                     "boxborderw=10:line_spacing=6:x=(w-tw)/2:y=(h-th)/2"
                  % (FONT, text_file(tmp, "label.txt", label), 26 if w < 300 else 30))
    ffmpeg(*lavfi_video(spec["v"], spec["size"], 1), "-frames:v", "1", "-vf", ",".join(vf), "-f", "image2", out)


def make_media(run_dir):
    media = os.path.join(run_dir, "media")
    for d in ("live", "movie", "series", "images"):
        os.makedirs(os.path.join(media, d), exist_ok=True)
    stamp_file = os.path.join(media, "stamp.json")
    stamps = json.load(open(stamp_file)) if os.path.exists(stamp_file) else {}
    todo = []
    for name, (spec, maker) in media_jobs().items():
        h = hashlib.sha1(json.dumps([spec, maker.__name__, bool(FONT)], sort_keys=True).encode()).hexdigest()
        if stamps.get(name) != h or not os.path.exists(os.path.join(media, name)):
            todo.append((name, spec, maker, h))

    def run(job):
        name, spec, maker, h = job
        final = os.path.join(media, name)
        with tempfile.TemporaryDirectory(dir=media) as tmp:
            part = os.path.join(tmp, "out" + os.path.splitext(name)[1])
            maker(spec, part, tmp)
            subprocess.run(["rm", "-rf", final], check=True)
            os.rename(part, final)
        return name, h

    if todo:
        print("making %d media files in %s (ffmpeg)…" % (len(todo), media), flush=True)
    with ThreadPoolExecutor(max(1, min(4, os.cpu_count() or 1))) as ex:
        for name, h in ex.map(run, todo):
            stamps[name] = h
            with open(stamp_file, "w") as f:
                json.dump(stamps, f, indent=0)


# ---------------------------------------------------------------- live segments
# Segment i (counted in SEG steps since 1970) shows piece i % NSEG of the channel's clip. Its
# PTS/DTS/PCR are moved by the loops before it and its continuity counters renumbered, so the
# segments form one continuous MPEG-TS stream whichever i a player starts from.
COUNTS = {}  # channel dir → (payload packets per pid before each piece, per pid in the clip)


def counts(d):
    if d not in COUNTS:
        before, total = [], {}
        for k in range(NSEG):
            before.append(dict(total))
            data = open(os.path.join(d, "%d.ts" % k), "rb").read()
            for o in range(0, len(data) - 187, 188):
                if data[o + 3] & 0x10:
                    pid = (data[o + 1] & 0x1F) << 8 | data[o + 2]
                    total[pid] = total.get(pid, 0) + 1
        COUNTS[d] = (before, total)
    return COUNTS[d]


def shift_ts(b, o, shift):  # a 5-byte PES timestamp at b[o]
    v = ((b[o] >> 1) & 7) << 30 | b[o + 1] << 22 | (b[o + 2] >> 1) << 15 | b[o + 3] << 7 | b[o + 4] >> 1
    v = (v + shift) % (1 << 33)
    b[o] = (b[o] & 0xF1) | ((v >> 29) & 0x0E) | 1
    b[o + 1], b[o + 2] = (v >> 22) & 0xFF, ((v >> 14) & 0xFE) | 1
    b[o + 3], b[o + 4] = (v >> 7) & 0xFF, ((v << 1) & 0xFE) | 1


def segment(d, i):
    k, loop = i % NSEG, i // NSEG
    before, total = counts(d)
    b = bytearray(open(os.path.join(d, "%d.ts" % k), "rb").read())
    shift = loop * NSEG * SEG * 90000
    seen = {}
    for o in range(0, len(b) - 187, 188):
        pid, afc = (b[o + 1] & 0x1F) << 8 | b[o + 2], (b[o + 3] >> 4) & 3
        pay = o + 4
        if afc & 2:
            alen = b[o + 4]
            if alen and b[o + 5] & 0x10:  # PCR: move its 33-bit base
                base = b[o + 6] << 25 | b[o + 7] << 17 | b[o + 8] << 9 | b[o + 9] << 1 | b[o + 10] >> 7
                base = (base + shift) % (1 << 33)
                b[o + 6:o + 10] = (base >> 1).to_bytes(4, "big")
                b[o + 10] = (b[o + 10] & 0x7F) | (base & 1) << 7
            pay += 1 + alen
        if afc & 1:
            n = seen.get(pid, 0)
            seen[pid] = n + 1
            b[o + 3] = (b[o + 3] & 0xF0) | (before[k].get(pid, 0) + n + loop * total[pid]) & 15
            if b[o + 1] & 0x40 and b[pay:pay + 3] == b"\0\0\1" and 0xC0 <= b[pay + 3] <= 0xEF:
                flags = b[pay + 7] >> 6
                if flags & 2:
                    shift_ts(b, pay + 9, shift)
                if flags == 3:
                    shift_ts(b, pay + 14, shift)
    return bytes(b)


# ---------------------------------------------------------------- HTTP

def user_of(u, p):
    return next((x for x in CAT["users"] if x["username"] == u and x["password"] == p), None)


def visible(user, kind):
    """The user's items of a kind ("live", "vod", "series"), in the user's category order."""
    items = CAT[kind]
    return [i for cid in user[kind] for i in items if i["category_id"] == cid]


def local(ts):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(ts))


def b64(s):
    return base64.b64encode(s.encode("utf-8")).decode()


class Provider(Handler):
    def base_url(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % PORT)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        p = url.path
        try:
            if p == "/player_api.php":
                return self.player_api(q)
            if p == "/xmltv.php":
                return self.xmltv(q)
            m = re.match(r"^/images/([\w.-]+\.png)$", p)
            if m:
                return self.file(os.path.join(MEDIA, "images", m.group(1)), "image/png")
            m = re.match(r"^/live/([^/]+)/([^/]+)/(\d+)(?:\.(m3u8|ts)|/(\d+)\.ts)$", p)
            if m:
                return self.live(*m.groups())
            m = re.match(r"^/(movie|series)/([^/]+)/([^/]+)/(\w+)\.(\w+)$", p)
            if m:
                return self.vod(*m.groups())
            m = re.match(r"^/timeshift/([^/]+)/([^/]+)/(\d+)/(\d+)/(\d+)\.m3u8$", p)
            if m:
                return self.timeshift(*m.groups())
            self.send(404, "not found\n")
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    # -- player_api.php
    def player_api(self, q):
        u = user_of(q.get("username", ""), q.get("password", ""))
        if not u:
            return self.json(200, {"user_info": {"auth": 0}})
        act = q.get("action", "")
        host = urlsplit(self.base_url())
        if not act:
            now = int(time.time())
            return self.json(200, {
                "user_info": dict({k: u[k] for k in ("username", "password", "exp_date", "max_connections", "created_at")},
                                  auth=1, status="Active", active_cons="0", allowed_output_formats=["m3u8", "ts"]),
                "server_info": {"url": host.hostname, "port": str(host.port or 80), "server_protocol": "http",
                                "timezone": time.strftime("%Z"), "timestamp_now": now, "time_now": local(now)}})
        kind = {"get_live_categories": "live", "get_vod_categories": "vod",
                "get_series_categories": "series"}.get(act)
        if kind:
            cats = {c["category_id"]: c for c in CAT[kind + "_categories"]}
            return self.json(200, [{"category_id": cid, "category_name": cats[cid]["category_name"], "parent_id": 0}
                                   for cid in u[kind]])
        img = self.base_url() + "/images/"
        if act == "get_live_streams":
            return self.json(200, [
                {"num": i + 1, "name": c["name"], "stream_type": "live", "stream_id": c["stream_id"],
                 "stream_icon": img + "live_%d.png" % c["stream_id"], "epg_channel_id": c["epg_channel_id"],
                 "added": CAT["added"], "category_id": c["category_id"], "tv_archive": int(bool(c.get("tv_archive_duration"))),
                 "tv_archive_duration": c.get("tv_archive_duration", 0)} for i, c in enumerate(visible(u, "live"))])
        if act == "get_vod_streams":
            return self.json(200, [
                {"num": i + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
                 "stream_icon": img + "movie_%d.png" % m["stream_id"], "rating": m["rating"], "added": CAT["added"],
                 "category_id": m["category_id"], "container_extension": m["container_extension"], "tmdb": m["tmdb"]}
                for i, m in enumerate(visible(u, "vod"))])
        if act == "get_series":
            return self.json(200, [
                {"num": i + 1, "name": s["name"], "series_id": s["series_id"], "cover": img + "series_%d.png" % s["series_id"],
                 "plot": s["plot"], "genre": s["genre"], "releaseDate": s["releaseDate"], "rating": s["rating"],
                 "category_id": s["category_id"], "tmdb": s["tmdb"]} for i, s in enumerate(visible(u, "series"))])
        if act == "get_series_info":
            s = next((s for s in visible(u, "series") if str(s["series_id"]) == q.get("series_id")), None)
            if not s:
                return self.json(404, {"error": "unknown series_id"})
            cover = img + "series_%d.png" % s["series_id"]
            return self.json(200, {
                "seasons": [{"season_number": se["season_number"], "name": se["name"], "cover": cover} for se in s["seasons"]],
                "info": {k: s[k] for k in ("name", "plot", "genre", "releaseDate", "rating", "category_id", "tmdb")},
                "episodes": {str(se["season_number"]): [
                    {"id": e["id"], "episode_num": n + 1, "title": e["title"], "season": se["season_number"],
                     "container_extension": e.get("container_extension", "mp4"),
                     "info": {"duration_secs": e["seconds"], "duration": time.strftime("%H:%M:%S", time.gmtime(e["seconds"])),
                              "movie_image": cover}} for n, e in enumerate(se["episodes"])] for se in s["seasons"]}})
        if act == "get_short_epg":
            c = next((c for c in visible(u, "live") if str(c["stream_id"]) == q.get("stream_id")), None)
            if not c or not c.get("schedule") or not c["epg_channel_id"]:
                return self.json(200, {"epg_listings": []})
            now = time.time()
            progs = programmes(CAT["schedules"][c["schedule"]], c.get("offset_min", 0), now, now + 86400)
            return self.json(200, {"epg_listings": [
                {"id": "%d%d" % (c["stream_id"], start), "epg_id": str(c["stream_id"]), "title": b64(title),
                 "lang": "de", "start": local(start), "end": local(stop), "description": b64(desc),
                 "channel_id": c["epg_channel_id"], "start_timestamp": str(start), "stop_timestamp": str(stop)}
                for start, stop, title, desc in progs[:int(q.get("limit") or 4)]]})
        self.json(400, {"error": "unknown action " + act})

    def xmltv(self, q):
        u = user_of(q.get("username", ""), q.get("password", ""))
        if not u:
            return self.send(401, "wrong username or password\n")
        now = int(time.time())
        chans = [(c["epg_channel_id"], c["name"], CAT["schedules"][c["schedule"]], c.get("offset_min", 0))
                 for c in visible(u, "live") if c["epg_channel_id"] and c.get("schedule")]
        self.send(200, xmltv(chans, now - 12 * 3600, now + 36 * 3600, "galrolin-stub-provider"),
                  "application/xml; charset=utf-8")

    # -- media
    def allowed(self, u, p, kind, item):
        """The user for a media request, or None after answering 401/403/404."""
        user = user_of(u, p)
        if not user:
            self.send(401, "wrong username or password\n")
        elif not item:
            self.send(404, "not found\n")
        elif item["category_id"] not in user[kind]:
            self.send(403, "not in this line's package\n")
        else:
            return user
        return None

    def live(self, u, p, sid, ext, seq):
        c = LIVE.get(int(sid))
        if not self.allowed(u, p, "live", c):
            return
        d = os.path.join(MEDIA, "live", sid)
        if seq is not None:
            return self.send(200, segment(d, int(seq)), "video/mp2t")
        if ext == "ts":
            return self.endless(d)
        last = int(time.time() // SEG) - 1  # the newest segment that has fully "aired"
        self.playlist(u, p, sid, last - 5, last, None)

    def timeshift(self, u, p, hours, start, sid):
        c = LIVE.get(int(sid))
        if not self.allowed(u, p, "live", c):
            return
        now, start, hours, days = time.time(), int(start), int(hours), c.get("tv_archive_duration", 0)
        if not days:
            return self.send(404, "channel has no archive\n")
        if hours < 1 or start > now + 60 or start < now - days * 86400:
            return self.send(404, "outside the archive window (%d days)\n" % days)
        end = start + hours * 3600
        first = start // SEG
        if end <= now:  # the whole window has aired: a finished VOD playlist
            return self.playlist(u, p, sid, first, end // SEG - 1, "VOD")
        # still airing: an EVENT playlist that grows with the clock until START+HOURS
        self.playlist(u, p, sid, first, max(first, int(now // SEG) - 1), "EVENT")

    def playlist(self, u, p, sid, first, last, kind):
        """Segments first..last (absolute numbers, see segment())."""
        out = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEG, "#EXT-X-MEDIA-SEQUENCE:%d" % first]
        if kind:
            out.append("#EXT-X-PLAYLIST-TYPE:" + kind)
        for i in range(first, last + 1):
            out += ["#EXT-X-PROGRAM-DATE-TIME:%s.000Z" % time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(i * SEG)),
                    "#EXTINF:%d.000," % SEG, "/live/%s/%s/%s/%d.ts" % (u, p, sid, i)]
        if kind == "VOD":
            out.append("#EXT-X-ENDLIST")
        self.send(200, "\n".join(out) + "\n", "application/vnd.apple.mpegurl",
                  [("Cache-Control", "no-cache")])

    def endless(self, d):
        """The live segments back to back as one endless chunked MPEG-TS body (e.g. for
        recording), each sent when its time comes, one segment ahead of the clock."""
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        if self.command == "HEAD":
            return
        self.close_connection = True
        i = int(time.time() // SEG) - 1
        while True:
            time.sleep(max(0.0, (i - 1) * SEG - time.time()))
            data = segment(d, i)
            self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
            self.wfile.flush()
            i += 1

    def vod(self, kind, u, p, vid, ext):
        if kind == "movie":
            m = VOD.get(int(vid)) if vid.isdigit() else None
            ok = m and m["container_extension"] == ext
            path = os.path.join(MEDIA, "movie", "%s.%s" % (vid, ext))
        else:
            m, _, e = EPISODES.get(vid, (None, None, None))
            ok = e and e.get("container_extension", "mp4") == ext
            path = os.path.join(MEDIA, "series", "%s.%s" % (vid, ext))
        if self.allowed(u, p, kind if kind == "series" else "vod", m if ok else None):
            self.file(path, "video/mp4" if ext == "mp4" else "video/x-matroska" if ext == "mkv" else "video/mp2t")

    def file(self, path, ctype):
        """A file with HTTP Range (one range: 206 with Content-Range, else 200)."""
        if not os.path.isfile(path):
            return self.send(404, "not found\n")
        size = os.path.getsize(path)
        start, end, code = 0, size - 1, 200
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m.group(1) or m.group(2)):
            start, code = int(m.group(1)) if m.group(1) else max(0, size - int(m.group(2))), 206
            end = min(int(m.group(2)), end) if m.group(1) and m.group(2) else end
            if start > end:
                return self.send(416, "", headers=[("Content-Range", "bytes */%d" % size)])
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if code == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.end_headers()
        if self.command == "HEAD":
            return
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                data = f.read(min(left, 1 << 16))
                if not data:
                    break
                self.wfile.write(data)
                left -= len(data)


def main():
    global MEDIA
    args = sys.argv[1:]
    if args and args[0] == "--make-media":
        return make_media(os.path.abspath(args[1] if len(args) > 1 else os.path.join(HERE, "run")))
    MEDIA = os.path.join(os.path.abspath(args[0] if args else os.path.join(HERE, "run")), "media")
    serve(Provider, PORT)


if __name__ == "__main__":
    main()
