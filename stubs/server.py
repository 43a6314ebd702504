#!/usr/bin/env python3
# Stand-in for the app's backend, which can't be had here: the REST API (/api/...), the WebSocket
# /ws/user/{id}, uploaded media (/uploads/), the update check and APK, and the mail service (codes go
# to an outbox file and GET /_test/outbox). Python 3 standard library only; listens on 127.0.0.1 only.
#   python3 stubs/server.py --port N [--seed stubs/seed.json] [--db PATH] [--outbox FILE] [--guest]
#          [--update-apk PATH --update-version N]      (--port 0: picks a free port, prints "PORT <n>")
# This file is the core (routes, requests, db, sessions, uploads, outbox, WebSocket, push); the
# endpoints live in the modules of MODULES beside it, which import it as `server`.
import argparse, base64, hashlib, hmac, importlib, json, mimetypes, os, re, secrets, sqlite3, struct
import sys, tempfile, threading, traceback, zlib
from contextlib import contextmanager
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

MODULES = ["srv_auth", "srv_social", "srv_wallet", "srv_live", "srv_chat"]
sys.modules.setdefault("server", sys.modules[__name__])
HERE = os.path.dirname(os.path.abspath(__file__))
CFG = {"port": 0, "guest_mode_enabled": False, "google_client_id": "stand-in-client.apps.googleusercontent.com",
       "resend_cooldown": 60, "reg_pow_bits": 12, "visitor_pow_bits": 14, "update_apk": None,
       "update_version": 0, "outbox": None, "seed": None, "verbose": False}
TARGETS = []   # each request's target (path and query) since the last reset, for GET /_test/requests
TMP = tempfile.mkdtemp(prefix="backend-stand-in-")
UPLOADS = os.path.join(TMP, "uploads")
os.makedirs(UPLOADS, exist_ok=True)

def now(delta=0):
    return (datetime.now(timezone.utc) + timedelta(seconds=delta)).strftime("%Y-%m-%dT%H:%M:%SZ")

def age(ts):
    """Seconds since an ISO timestamp written by now()."""
    t = datetime.strptime(ts, "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=timezone.utc)
    return (datetime.now(timezone.utc) - t).total_seconds()

# ---------------------------------------------------------------- database (one connection + lock)
class DB:
    def __init__(self, path=":memory:"):
        self.lock = threading.RLock()
        self.open(path)

    def open(self, path):
        with self.lock:
            self.c = sqlite3.connect(path, check_same_thread=False, isolation_level=None)
            self.c.row_factory = sqlite3.Row

    def all(self, sql, *p):
        with self.lock:
            return [dict(r) for r in self.c.execute(sql, p)]

    def one(self, sql, *p):
        with self.lock:
            r = self.c.execute(sql, p).fetchone()
            return dict(r) if r else None

    def val(self, sql, *p):
        with self.lock:
            r = self.c.execute(sql, p).fetchone()
            return r[0] if r else None

    def run(self, sql, *p):
        """Executes one statement; returns the cursor (lastrowid, rowcount)."""
        with self.lock:
            return self.c.execute(sql, p)

    @contextmanager
    def tx(self):
        """Holds the lock and runs the block as one transaction (nested blocks join the outer one)."""
        with self.lock:
            if self.c.in_transaction:
                yield self
                return
            self.c.execute("BEGIN")
            try:
                yield self
                self.c.execute("COMMIT")
            except BaseException:
                self.c.execute("ROLLBACK")
                raise

db = DB()
TS = "(strftime('%Y-%m-%dT%H:%M:%SZ','now'))"
CORE_SCHEMA = f"""
CREATE TABLE users(id INTEGER PRIMARY KEY, public_id TEXT UNIQUE, username TEXT UNIQUE NOT NULL COLLATE NOCASE,
 display_name TEXT, email TEXT UNIQUE COLLATE NOCASE, phone TEXT, pw_hash TEXT, pw_salt TEXT,
 has_google INTEGER DEFAULT 0, email_verified INTEGER DEFAULT 1, is_active INTEGER DEFAULT 1, is_verified INTEGER DEFAULT 0,
 bio TEXT, location TEXT, public_phone TEXT, job_title TEXT, website TEXT, social_links TEXT, birth_date TEXT,
 birth_date_visibility TEXT DEFAULT 'hidden', profile_image_url TEXT, cover_image_url TEXT, show_public_id INTEGER DEFAULT 0,
 pinned_post_id INTEGER, preferred_lang TEXT DEFAULT 'ar', pin_hash TEXT, pin_salt TEXT,
 hide_followers INTEGER DEFAULT 0, hide_following INTEGER DEFAULT 0, allow_voice_calls INTEGER DEFAULT 1,
 allow_video_calls INTEGER DEFAULT 1, allow_voice_messages INTEGER DEFAULT 1, allow_video_messages INTEGER DEFAULT 1,
 default_comment_privacy TEXT DEFAULT 'everyone', block_all_chat INTEGER DEFAULT 0, created_at TEXT DEFAULT {TS});
CREATE TABLE sessions(id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, token TEXT UNIQUE NOT NULL, device_name TEXT, device_id TEXT,
 device_type TEXT DEFAULT 'android', created_at TEXT DEFAULT {TS}, last_active TEXT DEFAULT {TS}, revoked INTEGER DEFAULT 0);
CREATE TABLE outbox(id INTEGER PRIMARY KEY, email TEXT NOT NULL COLLATE NOCASE, purpose TEXT NOT NULL, code TEXT NOT NULL,
 sent_at TEXT DEFAULT {TS}, used INTEGER DEFAULT 0, tries INTEGER DEFAULT 0);
CREATE TABLE currencies(code TEXT PRIMARY KEY, name TEXT NOT NULL, symbol TEXT, is_system INTEGER DEFAULT 0,
 sort_order INTEGER DEFAULT 0);
CREATE TABLE wallets(user_id INTEGER NOT NULL, currency_code TEXT NOT NULL, balance REAL NOT NULL DEFAULT 0,
 PRIMARY KEY(user_id, currency_code));
"""

def init_db(mods):
    with db.lock:
        for (name,) in db.c.execute("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'").fetchall():
            db.c.execute(f'DROP TABLE "{name}"')
        db.c.executescript(CORE_SCHEMA + "".join(getattr(m, "SCHEMA", "") for m in mods))
        if CFG["seed"]:
            load_seed(CFG["seed"])

def png(w, h, rgb):
    """A solid-colour PNG (seed media placeholders)."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

def load_seed(path):
    """Seed JSON: {"files": {name: "#rrggbb WxH"}, "<table>": [row, ...], ...}; users' "password"/"pin" are hashed;
    a value like "-3h" in a *_at column means that long ago."""
    data = json.load(open(path, encoding="utf-8"))
    for name, spec in data.get("files", {}).items():
        colour, _, size = spec.partition(" ")
        w, h = (int(x) for x in (size or "160x160").split("x"))
        with open(os.path.join(UPLOADS, os.path.basename(name)), "wb") as f:
            f.write(png(w, h, bytes.fromhex(colour.lstrip("#"))))
    tables = {r["name"] for r in db.all("SELECT name FROM sqlite_master WHERE type='table'")}
    for table, rows in data.items():
        if table in ("comment", "files"):
            continue
        if table not in tables:
            raise ValueError(f"seed: unknown table {table}")
        cols = {r["name"] for r in db.all(f'PRAGMA table_info("{table}")')}
        for row in rows:
            row = dict(row)
            if table == "users":
                for k, hk, sk in (("password", "pw_hash", "pw_salt"), ("pin", "pin_hash", "pin_salt")):
                    if row.get(k):
                        row[hk], row[sk] = hash_secret(str(row.pop(k)))
            for k, v in list(row.items()):
                if isinstance(v, (dict, list)):
                    row[k] = json.dumps(v, ensure_ascii=False)
                elif k.endswith("_at") and isinstance(v, str) and re.fullmatch(r"-\d+[mhd]", v):
                    row[k] = now(-int(v[1:-1]) * {"m": 60, "h": 3600, "d": 86400}[v[-1]])
            bad = set(row) - cols
            if bad:
                raise ValueError(f"seed: {table} has no column(s) {sorted(bad)}")
            db.run(f'INSERT INTO "{table}"({",".join(row)}) VALUES({",".join("?" * len(row))})', *row.values())
    for u in db.all("SELECT id, public_id FROM users"):
        if not u["public_id"]:
            db.run("UPDATE users SET public_id=? WHERE id=?", new_public_id(), u["id"])
        ensure_wallets(u["id"])

# ---------------------------------------------------------------- users, secrets, sessions, mail
def hash_secret(secret, salt=None):
    salt = salt or secrets.token_hex(16)
    return hashlib.pbkdf2_hmac("sha256", secret.encode(), bytes.fromhex(salt), 60000).hex(), salt

def check_secret(secret, h, salt):
    return bool(h and salt) and hmac.compare_digest(hash_secret(secret or "", salt)[0], h)

def new_public_id():
    while True:
        pid = str(secrets.randbelow(90000000) + 10000000)
        if not db.val("SELECT 1 FROM users WHERE public_id=?", pid):
            return pid

def ensure_wallets(uid):
    db.run("INSERT OR IGNORE INTO wallets(user_id, currency_code, balance) SELECT ?, code, 0 FROM currencies", uid)

def create_user(email, password=None, username=None, display_name=None, email_verified=0, has_google=0, phone=None, lang="ar"):
    base = re.sub(r"[^a-z0-9_.]", "", (username or email.split("@")[0]).lower())[:24] or "user"
    name, n = base, 1
    with db.tx():
        while db.val("SELECT 1 FROM users WHERE username=?", name):
            n += 1
            name = f"{base}{n}"
        h, s = hash_secret(password) if password else (None, None)
        uid = db.run("INSERT INTO users(email, username, display_name, phone, pw_hash, pw_salt, email_verified, has_google,"
                     " public_id, preferred_lang) VALUES(?,?,?,?,?,?,?,?,?,?)", email, name, display_name or name, phone, h, s,
                     email_verified, has_google, new_public_id(), lang).lastrowid
        ensure_wallets(uid)
    return uid

def user_row(uid):
    return db.one("SELECT * FROM users WHERE id=?", uid) if uid else None

def user_info(u):
    """A users row as the app's UserInfo / UserProfile / UpdatedProfileUser (media URLs absolute)."""
    return {"id": u["id"], "public_id": u["public_id"], "username": u["username"],
            "display_name": u["display_name"] or u["username"], "email": u["email"], "phone": u["phone"],
            "bio": u["bio"], "location": u["location"], "public_phone": u["public_phone"],
            "profile_image_url": media(u["profile_image_url"]), "cover_image_url": media(u["cover_image_url"]),
            "show_public_id": bool(u["show_public_id"]), "public_id_visible": bool(u["show_public_id"]),
            "job_title": u["job_title"], "website": u["website"],
            "social_links": json.loads(u["social_links"]) if u["social_links"] else None,
            "birth_date": u["birth_date"], "birth_date_visibility": u["birth_date_visibility"] or "hidden",
            "is_verified": bool(u["is_verified"]), "pinned_post_id": u["pinned_post_id"],
            "preferred_lang": u["preferred_lang"], "is_active": u["is_active"], "has_password": bool(u["pw_hash"]),
            "has_google": bool(u["has_google"]), "created_at": u["created_at"]}

def new_session(uid, device_name=None, device_type="android", device_id=None):
    token = secrets.token_urlsafe(32)
    sid = db.run("INSERT INTO sessions(user_id, token, device_name, device_type, device_id) VALUES(?,?,?,?,?)",
                 uid, token, device_name, device_type or "android", device_id).lastrowid
    return sid, token

def send_code(email, purpose):
    """The mail service: a 6-digit code for email, appended to the outbox file and the outbox table."""
    code = f"{secrets.randbelow(1000000):06d}"
    db.run("INSERT INTO outbox(email, purpose, code) VALUES(?,?,?)", email, purpose, code)
    with open(CFG["outbox"], "a", encoding="utf-8") as f:
        f.write(json.dumps({"to": email, "purpose": purpose, "code": code, "sent_at": now()}) + "\n")
    return code

# ---------------------------------------------------------------- requests, routes, responses
class HTTPError(Exception):
    def __init__(self, status, detail, headers=None):
        super().__init__(detail)
        self.status, self.detail, self.headers = status, detail, headers or {}

def fail(status, detail, headers=None):
    raise HTTPError(status, detail, headers)

class Raw:
    def __init__(self, data, ctype="application/octet-stream", status=200, headers=None):
        self.data, self.ctype, self.status, self.headers = data, ctype, status, headers or {}

REQUIRED = object()

def conv(v, typ, name):
    try:
        if typ is bool:
            return v if isinstance(v, bool) else str(v).lower() in ("1", "true", "yes", "on")
        if typ is str:
            return v if isinstance(v, str) else json.dumps(v) if isinstance(v, (dict, list)) else str(v)
        if typ in (dict, list):
            if not isinstance(v, typ):
                raise ValueError
            return v
        return typ(v)
    except (TypeError, ValueError):
        fail(422, f"Invalid value for '{name}'")

class Req:
    def __init__(self, handler, method, path, query, body):
        self.handler, self.method, self.path, self.query, self.body = handler, method, path, query, body
        self.headers, self.session, self._json, self._form = handler.headers, None, None, None
        self.lang = "en" if (self.headers.get("X-App-Lang") or "ar").lower().startswith("en") else "ar"

    def t(self, en, ar):
        """The text in the app's language (X-App-Lang; Arabic by default)."""
        return en if self.lang == "en" else ar

    @property
    def uid(self):
        return self.session["user_id"] if self.session else None

    def q(self, name, typ=str, default=None):
        v = self.query.get(name)
        return default if not v or v[0] == "" else conv(v[0], typ, name)

    def json(self):
        if self._json is None:
            try:
                self._json = json.loads(self.body.decode("utf-8") or "{}")
            except (ValueError, UnicodeDecodeError):
                fail(400, "Invalid JSON body")
            if not isinstance(self._json, dict):
                fail(400, "JSON body must be an object")
        return self._json

    def f(self, name, typ=str, default=REQUIRED):
        """A field of the JSON body (422 when a required one is missing)."""
        v = self.json().get(name)
        if v is None:
            if default is REQUIRED:
                fail(422, f"Field '{name}' is required")
            return default
        return conv(v, typ, name)

    def form(self):
        """(fields, files) of a multipart/form-data or urlencoded body; files: name -> (filename, ctype, bytes)."""
        if self._form is None:
            ctype = self.headers.get("Content-Type", "")
            fields, files = {}, {}
            m = re.search(r'boundary="?([^";]+)"?', ctype)
            if ctype.startswith("multipart/form-data") and m:
                for part in self.body.split(b"--" + m.group(1).encode())[1:]:
                    if part.startswith(b"--"):
                        break
                    head, _, data = part.partition(b"\r\n\r\n")
                    data = data[:-2] if data.endswith(b"\r\n") else data
                    hdrs = {}
                    for line in head.decode("utf-8", "replace").split("\r\n"):
                        k, _, v = line.partition(":")
                        if k.strip():
                            hdrs[k.strip().lower()] = v.strip()
                    disp = hdrs.get("content-disposition", "")
                    nm = re.search(r'\bname="([^"]*)"', disp)
                    fn = re.search(r'filename="([^"]*)"', disp)
                    if not nm:
                        continue
                    if fn:
                        files[nm.group(1)] = (fn.group(1), hdrs.get("content-type", "application/octet-stream"), data)
                    else:
                        fields[nm.group(1)] = data.decode("utf-8", "replace")
            elif ctype.startswith("application/x-www-form-urlencoded"):
                fields = {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace")).items()}
            self._form = (fields, files)
        return self._form

    def file(self, name="file"):
        f = self.form()[1].get(name)
        if not f or not f[2]:
            fail(422, f"File part '{name}' is required")
        return f

ROUTES = []

def route(method, pattern):
    """@route("GET", "/api/posts/{post_id}"): {x} is an int path parameter, {x:str} a string one.
    The handler gets (req, **params) and returns a dict (200 JSON), (status, dict[, headers]) or Raw."""
    names, types = [], []

    def part(m):
        names.append(m.group(1))
        types.append(str if m.group(2) == "str" else int)
        return r"([^/]+)" if m.group(2) == "str" else r"(-?\d+)"
    rx = re.compile("^" + re.sub(r"\{(\w+)(?::(\w+))?\}", part, re.escape(pattern).replace(r"\{", "{").replace(r"\}", "}")) + "$")

    def deco(fn):
        for meth in method.split("|"):
            ROUTES.append((meth, rx, names, types, fn))
        return fn
    return deco

def base_url():
    return f"http://127.0.0.1:{CFG['port']}"

def media(path):
    """A stored media path ("/uploads/x.jpg") as the absolute URL the app loads; absolute URLs pass through."""
    if not path:
        return None
    return path if path.startswith("http") else base_url() + path

def save_upload(req, name="file", kinds=None, max_mb=None):
    """Stores the multipart file part; returns its stored path "/uploads/<name>" (use media() for the URL).
    kinds: allowed main types, e.g. ("image",) or ("video",)."""
    filename, ctype, data = req.file(name)
    ext = os.path.splitext(filename)[1].lower()
    if not re.fullmatch(r"\.[a-z0-9]{1,5}", ext):
        ext = mimetypes.guess_extension(ctype) or ".bin"
    main = (ctype if ctype != "application/octet-stream" else (mimetypes.guess_type("x" + ext)[0] or "")).split("/")[0]
    if kinds and main not in kinds:
        fail(415, req.t(f"Unsupported file type ({ctype})", f"نوع الملف غير مدعوم ({ctype})"))
    if max_mb and len(data) > max_mb * 1024 * 1024:
        fail(413, req.t(f"The file is larger than {max_mb} MB", f"حجم الملف أكبر من {max_mb} ميغابايت"))
    return store_upload(data, ext)

def store_upload(data, ext):
    """Writes data under a new name among the uploads; returns its stored path "/uploads/<name>"."""
    stored = secrets.token_hex(12) + ext
    with open(os.path.join(UPLOADS, stored), "wb") as f:
        f.write(data)
    return "/uploads/" + stored

def me(req, explicit=None, required=True):
    """The acting user: the session's user (X-Session-Token), else the explicit user id the app sent.
    A session user differing from an explicit id is refused; required=False returns 0 for a guest."""
    uid, explicit = req.uid, int(explicit or 0)
    if uid and explicit and explicit != uid:
        fail(403, req.t("This action belongs to another account", "هذا الإجراء يخص حساباً آخر"))
    uid = uid or explicit
    u = user_row(uid) if uid > 0 else None
    if not u:
        if required:
            fail(401, req.t("Please sign in first", "يرجى تسجيل الدخول أولاً"))
        return 0
    if required and not u["is_active"]:
        fail(403, req.t("This account is suspended", "هذا الحساب موقوف"))
    return uid

def serve_file(req, path, ctype=None):
    if not os.path.isfile(path):
        fail(404, "Not Found")
    data = open(path, "rb").read()
    ctype = ctype or mimetypes.guess_type(path)[0] or "application/octet-stream"
    m = re.fullmatch(r"bytes=(\d*)-(\d*)", req.headers.get("Range", ""))
    if m and data and (m.group(1) or m.group(2)):
        a, b = m.group(1), m.group(2)
        start = int(a) if a else max(0, len(data) - int(b))
        end = min(int(b), len(data) - 1) if a and b else len(data) - 1
        if start >= len(data) or start > end:
            return Raw(b"", ctype, 416, {"Content-Range": f"bytes */{len(data)}"})
        return Raw(data[start:end + 1], ctype, 206, {"Content-Range": f"bytes {start}-{end}/{len(data)}", "Accept-Ranges": "bytes"})
    return Raw(data, ctype, 200, {"Accept-Ranges": "bytes"})

def handle(req):
    if CFG.get("down") and req.path.startswith("/api/"):
        fail(503, "Service Unavailable")
    blip = CFG.get("blip")
    if blip and req.path.startswith("/api/"):
        if blip[0] > 0:
            blip[0] -= 1
        elif blip[1] > 0:
            blip[1] -= 1
            fail(503, "Service Unavailable")
    token = req.headers.get("X-Session-Token")
    if token and req.path.startswith("/api/"):
        s = db.one("SELECT * FROM sessions WHERE token=?", token)
        if s and s["revoked"]:
            fail(401, "SESSION_REVOKED: this session was signed out")
        if s:
            db.run("UPDATE sessions SET last_active=? WHERE id=?", now(), s["id"])
            req.session = s
    m = re.fullmatch(r"/uploads/([A-Za-z0-9._-]+)", req.path)
    if m and req.method == "GET":
        return serve_file(req, os.path.join(UPLOADS, m.group(1)))
    allowed = False
    for meth, rx, names, types, fn in ROUTES:
        m = rx.match(req.path)
        if m:
            if meth != req.method:
                allowed = True
                continue
            return fn(req, **{n: t(v) for n, t, v in zip(names, types, m.groups())})
    fail(405 if allowed else 404, "Method Not Allowed" if allowed else "Not Found")

# ---------------------------------------------------------------- WebSocket (RFC 6455, by hand)
SOCKS, SOCK_LOCK = {}, threading.Lock()
WS_HANDLERS = {}
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

class WS:
    def __init__(self, handler, uid, lang):
        self.sock, self.rfile, self.uid, self.lang = handler.connection, handler.rfile, uid, lang
        self.wlock, self.closed = threading.Lock(), False

    def send(self, data, op=1):
        if isinstance(data, str):
            data = data.encode("utf-8")
        n = len(data)
        hdr = bytes([0x80 | op]) + (bytes([n]) if n < 126 else bytes([126]) + struct.pack(">H", n) if n < 65536
                                    else bytes([127]) + struct.pack(">Q", n))
        with self.wlock:
            self.sock.sendall(hdr + data)

    def read(self, n):
        b = self.rfile.read(n) if n else b""
        if len(b) < n:
            raise EOFError
        return b

    def frame(self):
        b0, b1 = self.read(2)
        n = b1 & 0x7f
        if n == 126:
            n = struct.unpack(">H", self.read(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self.read(8))[0]
        mask = self.read(4) if b1 & 0x80 else None
        data = self.read(n)
        if mask and n:
            data = (int.from_bytes(data, "big") ^ int.from_bytes((mask * (n // 4 + 1))[:n], "big")).to_bytes(n, "big")
        return bool(b0 & 0x80), b0 & 0x0f, data

    def loop(self):
        buf, kind = b"", 1
        while True:
            fin, op, data = self.frame()
            if op == 8:
                self.send(data[:2], 8)
                return
            if op == 9:
                self.send(data, 10)
                continue
            if op == 10:
                continue
            if op in (1, 2):
                buf, kind = data, op
            else:
                buf += data
            if fin:
                if kind == 1:
                    on_ws_text(self, buf.decode("utf-8", "replace"))
                buf = b""

def ws_handler(*types):
    """Registers fn(uid, msg) for client messages {"type": t, ...} (replaces the core's default for t)."""
    def deco(fn):
        for t in types:
            WS_HANDLERS[t] = fn
        return fn
    return deco

def on_ws_text(ws, text):
    try:
        msg = json.loads(text)
    except ValueError:
        return
    if not isinstance(msg, dict):
        return
    if msg.get("type") == "ping":
        ws.send(json.dumps({"event": "pong"}))
        return
    fn = WS_HANDLERS.get(msg.get("type"))
    if fn:
        try:
            fn(ws.uid, msg)
        except Exception:
            traceback.print_exc()

def online(uid):
    with SOCK_LOCK:
        return bool(SOCKS.get(int(uid)))

def push(user_id, event):
    """Sends event ({"event": ..., ...}) to every open socket of user_id; returns how many got it."""
    data, n = json.dumps(event, ensure_ascii=False), 0
    with SOCK_LOCK:
        socks = list(SOCKS.get(int(user_id), ()))
    for s in socks:
        try:
            s.send(data)
            n += 1
        except OSError:
            drop_socket(s)
    return n

def drop_socket(s):
    with SOCK_LOCK:
        SOCKS.get(s.uid, set()).discard(s)
    s.closed = True

def relay(uid, msg, to=None, **extra):
    """Forwards a client message to `to` (default msg["to_user_id"]) as {"event": type, ..., "from_user_id": uid}."""
    out = {k: v for k, v in msg.items() if k != "type"}
    out.update(event=msg.get("type"), from_user_id=uid, **extra)
    return push(int(to if to is not None else msg.get("to_user_id") or 0), out)

def conv_members(conv_id):
    """User ids of a conversation, from the chat module's conversations(user1_id, user2_id) table if present."""
    try:
        r = db.one("SELECT user1_id, user2_id FROM conversations WHERE id=?", int(conv_id or 0))
    except sqlite3.OperationalError:
        return None
    return {r["user1_id"], r["user2_id"]} if r else set()

@ws_handler("call_offer", "call_answer", "call_ice", "call_end", "call_reject", "call_busy", "live_webrtc_signal")
def ws_signal(uid, msg):
    extra = {}
    if msg.get("type") == "call_offer":
        u = user_row(uid) or {}
        extra = {"from_name": u.get("display_name") or u.get("username") or "", "from_avatar": media(u.get("profile_image_url")) or ""}
    if not relay(uid, msg, **extra) and msg.get("type") in ("call_offer", "call_answer", "call_ice"):
        push(uid, {"event": "call_offline", "to_user_id": msg.get("to_user_id"), "conversation_id": msg.get("conversation_id")})

@ws_handler("typing", "recording", "mark_read")
def ws_chat_state(uid, msg):
    members = conv_members(msg.get("conversation_id"))
    if members is not None and uid not in members:
        return
    if msg.get("type") == "mark_read" or not msg.get("to_user_id"):
        for other in (members or set()) - {uid}:
            relay(uid, msg, to=other)
    elif members is None or int(msg["to_user_id"]) in members:
        relay(uid, msg)

# ---------------------------------------------------------------- HTTP handler
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1"

    def log_message(self, fmt, *args):
        if CFG["verbose"]:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def do_PATCH(self):
        self.dispatch("PATCH")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return out
                out += self.rfile.read(n)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def dispatch(self, method):
        TARGETS.append(self.path)
        u = urlsplit(self.path)
        path = unquote(u.path)
        m = re.fullmatch(r"/ws/user/(-?\d+)", path)
        if m and method == "GET" and "websocket" in self.headers.get("Upgrade", "").lower():
            return self.websocket(int(m.group(1)), parse_qs(u.query))
        req = Req(self, method, path, parse_qs(u.query, keep_blank_values=True), self.read_body())
        try:
            res = handle(req)
        except HTTPError as e:
            res = (e.status, {"detail": e.detail}, e.headers)
        except Exception as e:
            traceback.print_exc()
            res = (500, {"detail": f"Internal server error: {e}"})
        if isinstance(res, Raw):
            status, body, ctype, headers = res.status, res.data, res.ctype, res.headers
        else:
            status, obj, headers = (res + ({},))[:3] if isinstance(res, tuple) else (200, res, {})
            body, ctype = json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers.items():
            self.send_header(k, str(v))
        self.end_headers()
        self.wfile.write(body)

    def websocket(self, uid, query):
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        ws = WS(self, uid, (query.get("lang") or [self.headers.get("X-App-Lang") or "ar"])[0])
        with ws.wlock:   # registered before the client sees the handshake; pushes wait until it is sent
            with SOCK_LOCK:
                SOCKS.setdefault(uid, set()).add(ws)
            self.send_response(101, "Switching Protocols")
            self.send_header("Upgrade", "websocket")
            self.send_header("Connection", "Upgrade")
            self.send_header("Sec-WebSocket-Accept", accept)
            self.end_headers()
            self.wfile.flush()
        try:
            ws.loop()
        except (EOFError, OSError, ValueError):
            pass
        finally:
            drop_socket(ws)
            self.close_connection = True

# ---------------------------------------------------------------- test control (state, outbox, settings)
@route("POST", "/_test/reset")
def t_reset(req):
    CFG["down"], CFG["blip"] = False, None
    TARGETS.clear()
    init_db(LOADED)
    return {"status": "success"}

@route("GET", "/_test/requests")
def t_requests(req):
    return {"requests": list(TARGETS)}

@route("GET", "/_test/outbox")
def t_outbox(req):
    email = req.q("email")
    r = db.one("SELECT email, purpose, code, sent_at FROM outbox WHERE email=? ORDER BY id DESC LIMIT 1", email)
    return r or fail(404, f"No mail to {email}")

@route("POST", "/_test/down")
def t_down(req):
    """{"down": true}: every /api/ request answers 503, as a server that is down; false (or a reset) ends it.
    {"after": A, "count": C}: a short outage instead: after A more /api/ requests, the next C answer 503."""
    CFG["down"] = bool(req.json().get("down"))
    CFG["blip"] = [req.f("after", int, 0), req.f("count", int)] if "count" in req.json() else None
    return {"down": CFG["down"], "blip": CFG["blip"]}

@route("POST", "/_test/config")
def t_config(req):
    for k in ("guest_mode_enabled", "resend_cooldown", "reg_pow_bits", "visitor_pow_bits", "google_client_id"):
        if k in req.json():
            CFG[k] = conv(req.json()[k], type(CFG[k]), k)
    return {k: CFG[k] for k in ("guest_mode_enabled", "resend_cooldown", "reg_pow_bits", "visitor_pow_bits", "google_client_id")}

LOADED = []

def main():
    ap = argparse.ArgumentParser(description="Stand-in backend for the app")
    ap.add_argument("--port", type=int, default=8000)
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"), help='seed JSON ("" for none)')
    ap.add_argument("--db", default=":memory:")
    ap.add_argument("--outbox", default=os.path.join(TMP, "outbox.jsonl"))
    ap.add_argument("--guest", action="store_true", help="public config reports guest mode enabled")
    ap.add_argument("--google-client-id", default=CFG["google_client_id"])
    ap.add_argument("--resend-cooldown", type=int, default=CFG["resend_cooldown"])
    ap.add_argument("--update-apk")
    ap.add_argument("--update-version", type=int, default=0)
    ap.add_argument("--verbose", action="store_true")
    a = ap.parse_args()
    CFG.update(seed=a.seed or None, outbox=a.outbox, guest_mode_enabled=a.guest, google_client_id=a.google_client_id,
               resend_cooldown=a.resend_cooldown, update_apk=a.update_apk, update_version=a.update_version, verbose=a.verbose)
    db.open(a.db)
    sys.path.insert(0, HERE)
    sys.dont_write_bytecode = True
    LOADED[:] = [importlib.import_module(m) for m in MODULES]
    if not db.val("SELECT 1 FROM sqlite_master WHERE type='table' AND name='users'"):
        init_db(LOADED)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    CFG["port"] = srv.server_address[1]
    print(f"PORT {CFG['port']}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
