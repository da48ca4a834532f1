#!/usr/bin/env python3
"""Stand-in for every outside server the app talks to, for tests and local runs (one process,
Python standard library only, all data in memory):

- the app's backend at the root, in the GoTrue / PostgREST style its callers use:
  /auth/v1/* (sign-in by an email code "sent" to a mailbox this stub keeps, a Google stand-in
  account, token refresh, user), /rest/v1/<table> (filters, upsert, rows guarded by the
  bearer token), /rest/v1/rpc/<fn> (the functions the app calls), and /api/originals-file
  (upload, serve and delete of the originals' recordings and sheets);
- the site's data files under /site/ (files from STUB_SITE_DIR, default stubs/site);
- the update feed under /updates/ (files from STUB_UPDATES_DIR, default stubs/updates);
- the two audio sources /audio/main/<id>.mp3 and /audio/backup/<id>.mp3: a short WAV tone per
  song id (players sniff the body), either source made to fail (404) on request.

Test hooks under /_stub/ (or /stub/): GET mailbox?email=, GET files, POST fail?source=main|backup[&ids=a,b],
POST heal[?source=..], POST config {"expires_in": N}, POST sql {"sql": "...", "params": [...]}, POST reset, GET ping.

Usage: python3 stubs/server.py PORT
"""
import base64, hashlib, hmac, json, math, mimetypes, os, random, re, secrets, sqlite3
import struct, sys, threading, time, uuid
from array import array
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SITE_DIR = os.environ.get("STUB_SITE_DIR") or os.path.join(HERE, "site")
UPDATES_DIR = os.environ.get("STUB_UPDATES_DIR") or os.path.join(HERE, "updates")
SECRET = secrets.token_bytes(32)
LOCK = threading.RLock()

SCHEMA = """
CREATE TABLE auth_users (id TEXT PRIMARY KEY, email TEXT UNIQUE NOT NULL, name TEXT,
  provider TEXT NOT NULL, created_at TEXT NOT NULL);
CREATE TABLE auth_refresh (token TEXT PRIMARY KEY, user_id TEXT NOT NULL, revoked BOOL NOT NULL DEFAULT 0);
CREATE TABLE files (path TEXT PRIMARY KEY, user_id TEXT NOT NULL, type TEXT NOT NULL, body BLOB NOT NULL);
CREATE TABLE branetia_marks (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  song_id TEXT NOT NULL, kind TEXT NOT NULL CHECK (kind IN ('favorite','like','skip','more')),
  created_at TEXT, UNIQUE (user_id, song_id, kind));
CREATE TABLE branetia_playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  playlist_id TEXT NOT NULL, name TEXT NOT NULL, song_ids JSON NOT NULL DEFAULT '[]',
  updated_at INTEGER, deleted_at INTEGER, plan JSON, forked_from TEXT, public_id TEXT UNIQUE,
  published_at TEXT, created_at TEXT, UNIQUE (user_id, playlist_id));
CREATE TABLE branetia_profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL UNIQUE,
  code TEXT UNIQUE, name TEXT, created_at TEXT);
CREATE TABLE branetia_lyrics (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  song_id TEXT NOT NULL, kind TEXT NOT NULL DEFAULT 'original', lang TEXT NOT NULL, body TEXT NOT NULL,
  note TEXT, status TEXT NOT NULL DEFAULT 'pending', pinned BOOL NOT NULL DEFAULT 0, created_at TEXT,
  UNIQUE (user_id, song_id, kind, lang));
CREATE TABLE branetia_lyric_votes (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  lyric_id INTEGER NOT NULL REFERENCES branetia_lyrics(id) ON DELETE CASCADE,
  stance INTEGER NOT NULL CHECK (stance IN (-1, 1)), created_at TEXT, UNIQUE (lyric_id, user_id));
CREATE TABLE branetia_lyric_reports (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  lyric_id INTEGER NOT NULL REFERENCES branetia_lyrics(id) ON DELETE CASCADE, reason TEXT,
  created_at TEXT, UNIQUE (lyric_id, user_id));
CREATE TABLE branetia_objections (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  song_id TEXT NOT NULL, target TEXT NOT NULL DEFAULT 'overall', reason TEXT NOT NULL
  CHECK (length(trim(reason)) >= 10), scripture TEXT, rubric_version TEXT, status TEXT NOT NULL DEFAULT 'pending', created_at TEXT);
CREATE TABLE branetia_objection_agrees (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  objection_id INTEGER NOT NULL REFERENCES branetia_objections(id) ON DELETE CASCADE,
  stance INTEGER NOT NULL CHECK (stance IN (-1, 1)), created_at TEXT, UNIQUE (objection_id, user_id));
CREATE TABLE branetia_objection_reports (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  objection_id INTEGER NOT NULL REFERENCES branetia_objections(id) ON DELETE CASCADE, reason TEXT,
  created_at TEXT, UNIQUE (objection_id, user_id));
CREATE TABLE branetia_originals (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT UNIQUE NOT NULL,
  user_id TEXT NOT NULL, title TEXT NOT NULL CHECK (length(trim(title)) > 0), credits TEXT, lang TEXT,
  lyrics TEXT, chords TEXT, note TEXT, declared BOOL NOT NULL DEFAULT 0, audio_path TEXT,
  score_paths JSON NOT NULL DEFAULT '[]', status TEXT NOT NULL DEFAULT 'published', created_at TEXT);
CREATE TABLE branetia_original_reports (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL,
  code TEXT NOT NULL REFERENCES branetia_originals(code) ON DELETE CASCADE, reason TEXT,
  created_at TEXT, UNIQUE (code, user_id));
CREATE TABLE branetia_song_submissions (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT,
  kind TEXT, title TEXT NOT NULL CHECK (length(trim(title)) > 0), artist TEXT, link TEXT, note TEXT,
  email TEXT, source TEXT, created_at TEXT);
"""
# Tables the REST API serves; "own": a caller reads only his own rows (all others are public to read).
# Every one has user_id: writes need a token and touch only the caller's rows.
TABLES = {
    "branetia_marks": "own", "branetia_playlists": "own", "branetia_profiles": "public",
    "branetia_lyrics": "public", "branetia_lyric_votes": "own", "branetia_lyric_reports": "own",
    "branetia_objections": "public", "branetia_objection_agrees": "own", "branetia_objection_reports": "own",
    "branetia_originals": "own", "branetia_original_reports": "own", "branetia_song_submissions": "own",
}
CODED = {"branetia_profiles", "branetia_originals"}  # tables whose `code` gets a random default
FILE_TYPES = {"audio": {"audio/mpeg": "mp3", "audio/mp4": "m4a", "audio/aac": "aac", "audio/wav": "wav",
                        "audio/ogg": "ogg", "audio/flac": "flac"},
              "score": {"application/pdf": "pdf", "image/png": "png", "image/jpeg": "jpg"}}
FILE_MAX_MB = {"audio": 20, "score": 10}

state = {}


def reset():
    """A fresh, empty backend."""
    with LOCK:
        if "db" in state:
            state["db"].close()
        db = sqlite3.connect(":memory:", check_same_thread=False)
        db.row_factory = sqlite3.Row
        db.execute("PRAGMA foreign_keys = ON")
        db.executescript(SCHEMA)
        state.update(db=db, mailbox={}, fail={}, expires_in=3600)


class ApiError(Exception):
    def __init__(self, status, body):
        super().__init__(str(body))
        self.status, self.body = status, body


def pg_error(status, code, message):
    return ApiError(status, {"code": code, "message": message, "details": None, "hint": None})


def auth_error(status, error_code, msg):
    return ApiError(status, {"code": status, "error_code": error_code, "msg": msg})


def now_iso():
    """The time now, strictly later than the last one given (created_at is a paging cursor)."""
    t = max(datetime.now(timezone.utc), state.get("last_time", datetime.min.replace(tzinfo=timezone.utc))
            + timedelta(microseconds=1))
    state["last_time"] = t
    return t.isoformat(timespec="microseconds")


def new_code():
    return "".join(random.choice("abcdefghijklmnopqrstuvwxyz0123456789") for _ in range(8))


# ---------------------------------------------------------------- auth (GoTrue style)

def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64(s):
    return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))


def make_jwt(user_id, email, ttl):
    head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    body = b64(json.dumps({"sub": user_id, "email": email, "role": "authenticated",
                           "iat": int(time.time()), "exp": int(time.time()) + ttl}).encode())
    sig = b64(hmac.new(SECRET, f"{head}.{body}".encode(), hashlib.sha256).digest())
    return f"{head}.{body}.{sig}"


def jwt_user(token):
    """The user id a bearer token stands for; 401 for a forged, malformed or expired one."""
    try:
        head, body, sig = token.split(".")
        good = b64(hmac.new(SECRET, f"{head}.{body}".encode(), hashlib.sha256).digest())
        claims = json.loads(unb64(body)) if hmac.compare_digest(sig, good) else None
    except (ValueError, json.JSONDecodeError):
        claims = None
    if not claims:
        raise pg_error(401, "PGRST301", "JWSError JWSInvalidSignature")
    if claims["exp"] <= time.time():
        raise pg_error(401, "PGRST301", "JWT expired")
    return claims["sub"]


def bearer_user(headers):
    h = headers.get("Authorization") or ""
    return jwt_user(h[7:].strip()) if h.lower().startswith("bearer ") else None


def user_json(u):
    meta = {"name": u["name"]} if u["name"] else {}
    return {"id": u["id"], "aud": "authenticated", "role": "authenticated", "email": u["email"],
            "user_metadata": meta, "app_metadata": {"provider": u["provider"]}, "created_at": u["created_at"]}


def session_for(user_id):
    db = state["db"]
    u = db.execute("SELECT * FROM auth_users WHERE id = ?", (user_id,)).fetchone()
    ttl = state["expires_in"]
    refresh = secrets.token_urlsafe(24)
    db.execute("INSERT INTO auth_refresh (token, user_id) VALUES (?, ?)", (refresh, user_id))
    return {"access_token": make_jwt(u["id"], u["email"], ttl), "token_type": "bearer", "expires_in": ttl,
            "expires_at": int(time.time()) + ttl, "refresh_token": refresh, "user": user_json(u)}


def user_by_email(email, provider, name=None):
    db = state["db"]
    u = db.execute("SELECT id FROM auth_users WHERE email = ?", (email,)).fetchone()
    if u:
        return u["id"]
    uid = str(uuid.uuid4())
    db.execute("INSERT INTO auth_users (id, email, name, provider, created_at) VALUES (?, ?, ?, ?, ?)",
               (uid, email, name, provider, now_iso()))
    return uid


EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")


def auth(method, path, q, body, headers):
    db = state["db"]
    data = json.loads(body or b"{}") if method != "GET" else {}
    if method == "POST" and path == "otp":
        email = str(data.get("email") or "").strip().lower()
        if not EMAIL.match(email):
            raise auth_error(400, "validation_failed", "Unable to validate email address: invalid format")
        code = f"{secrets.randbelow(10 ** 6):06d}"
        # A new code replaces the old one, and lives ten minutes.
        state["mailbox"].setdefault(email, []).append({"code": code, "sent_at": time.time(), "used": False})
        return 200, {}
    if method == "POST" and path == "verify":
        email = str(data.get("email") or "").strip().lower()
        mails = state["mailbox"].get(email) or []
        last = mails[-1] if mails else None
        if (not last or last["used"] or time.time() - last["sent_at"] > 600
                or not hmac.compare_digest(last["code"], str(data.get("token") or "").strip())):
            raise auth_error(403, "otp_expired", "Token has expired or is invalid")
        last["used"] = True
        return 200, session_for(user_by_email(email, "email"))
    if method == "POST" and path == "token":
        grant = dict(q).get("grant_type")
        if grant == "refresh_token":
            row = db.execute("SELECT * FROM auth_refresh WHERE token = ?", (str(data.get("refresh_token")),)).fetchone()
            if not row or row["revoked"]:
                raise ApiError(400, {"error": "invalid_grant", "error_code": "refresh_token_not_found",
                                     "error_description": "Invalid Refresh Token: Refresh Token Not Found"})
            db.execute("UPDATE auth_refresh SET revoked = 1 WHERE token = ?", (row["token"],))
            return 200, session_for(row["user_id"])
        if grant == "id_token" and data.get("provider") == "google" and data.get("id_token"):
            # Sign-in services are not rebuilt: every Google sign-in is this one stand-in account.
            return 200, session_for(user_by_email("google.user@stand-in.example", "google", "Google User"))
        raise auth_error(400, "validation_failed", "Unsupported grant type")
    if path == "user" and method == "GET":
        uid = bearer_user(headers)
        u = uid and db.execute("SELECT * FROM auth_users WHERE id = ?", (uid,)).fetchone()
        if not u:
            raise auth_error(401, "no_authorization", "This endpoint requires a valid Bearer token")
        return 200, user_json(u)
    if method == "POST" and path == "logout":
        uid = bearer_user(headers)
        db.execute("UPDATE auth_refresh SET revoked = 1 WHERE user_id = ?", (uid,))
        return 204, None
    raise auth_error(404, "not_found", "Not found")


# ---------------------------------------------------------------- REST (PostgREST style)

def columns(table):
    return {r["name"]: (r["type"] or "").upper() for r in state["db"].execute(f'PRAGMA table_info("{table}")')}


def column(cols, table, name):
    name = name.strip()
    if name not in cols:
        raise pg_error(400, "42703", f"column {table}.{name} does not exist")
    return f'"{name}"'


def to_db(kind, v):
    if kind == "JSON":
        return None if v is None else json.dumps(v, ensure_ascii=False)
    if isinstance(v, (list, dict)):
        return json.dumps(v, ensure_ascii=False)
    return int(v) if isinstance(v, bool) else v


def from_db(cols, row):
    out = {}
    for k in row.keys():
        v = row[k]
        kind = cols.get(k, "")
        if v is not None and kind == "JSON":
            v = json.loads(v)
        elif v is not None and kind == "BOOL":
            v = bool(v)
        out[k] = v
    return out


def split_list(s):
    return [x.strip().strip('"') for x in s.split(",")] if s else []


OPS = {"eq": "=", "neq": "<>", "gt": ">", "gte": ">=", "lt": "<", "lte": "<=", "like": "LIKE", "ilike": "LIKE"}


def filters(table, cols, q):
    """WHERE parts and their parameters from PostgREST filters (col=op.value)."""
    where, params = [], []
    for key, val in q:
        if key in ("select", "order", "limit", "offset", "on_conflict", "columns"):
            continue
        col = column(cols, table, key)
        neg, (op, _, arg) = False, val.partition(".")
        if op == "not":
            neg, (op, _, arg) = True, arg.partition(".")
        if op in OPS:
            if cols[key.strip()] == "BOOL" and arg in ("true", "false"):
                arg = int(arg == "true")
            elif op in ("like", "ilike"):
                arg = arg.replace("*", "%")
            part = f"{col} {OPS[op]} ?"
            params.append(arg)
        elif op == "is" and arg in ("null", "true", "false"):
            part = f"{col} IS {'NULL' if arg == 'null' else int(arg == 'true')}"
        elif op == "in" and arg.startswith("(") and arg.endswith(")"):
            items = split_list(arg[1:-1])
            part = f"{col} IN ({','.join('?' * len(items))})"
            params += items
        else:
            raise pg_error(400, "PGRST100", f'"failed to parse filter ({val})"')
        where.append(f"NOT ({part})" if neg else part)
    return where, params


def order_by(table, cols, spec):
    parts = []
    for item in split_list(spec):
        name, *mods = item.split(".")
        desc = "desc" in mods
        nulls = "FIRST" if ("nullsfirst" in mods or (desc and "nullslast" not in mods)) else "LAST"
        parts.append(f"{column(cols, table, name)} {'DESC' if desc else 'ASC'} NULLS {nulls}")
    return parts


def rest(method, table, q, body, headers, uid):
    if table not in TABLES:
        raise pg_error(404, "42P01", f'relation "public.{table}" does not exist')
    db, cols, qd = state["db"], columns(table), dict(q)
    prefer = {p.strip() for p in (headers.get("Prefer") or "").split(",")}
    select = "*" if qd.get("select", "*").strip() == "*" else ", ".join(
        column(cols, table, c) for c in split_list(qd["select"]))
    where, params = filters(table, cols, q)
    if method == "GET":
        if TABLES[table] == "own":
            where.append('"user_id" = ?')
            params.append(uid)
        sql = f'SELECT {select} FROM "{table}"' + (f" WHERE {' AND '.join(where)}" if where else "")
        order = order_by(table, cols, qd["order"]) if "order" in qd else []
        sql += " ORDER BY " + ", ".join(order + ["rowid"])
        sql += " LIMIT ? OFFSET ?"
        params += [int(qd.get("limit", -1)), int(qd.get("offset", 0))]
        return 200, [from_db(cols, r) for r in db.execute(sql, params)]
    if uid is None:
        raise pg_error(401, "42501", f"permission denied for table {table}")
    returning = f" RETURNING {select}" if "return=representation" in prefer else ""
    data = json.loads(body) if body else None
    out = []
    if method == "POST":
        batch = data if isinstance(data, list) else [data]
        conflict = [column(cols, table, c) for c in split_list(qd.get("on_conflict") or "")] or ['"id"']
        for row in batch:
            if not isinstance(row, dict):
                raise pg_error(400, "PGRST102", "Invalid body: expected an object or an array of objects")
            given = [column(cols, table, k) for k in row]
            if row.get("user_id", uid) != uid:
                raise pg_error(403, "42501", f'new row violates row-level security policy for table "{table}"')
            values = {**row, "user_id": uid}
            if "created_at" in cols and "created_at" not in row:
                values["created_at"] = now_iso()
            if table in CODED and "code" not in row:
                values["code"] = new_code()
            names = [f'"{k}"' for k in values]
            sql = f'INSERT INTO "{table}" ({", ".join(names)}) VALUES ({", ".join("?" * len(names))})'
            if "resolution=merge-duplicates" in prefer:
                sets = [f"{c} = excluded.{c}" for c in given if c not in conflict and c != '"user_id"'] or \
                       [f"{conflict[0]} = excluded.{conflict[0]}"]
                sql += f' ON CONFLICT ({", ".join(conflict)}) DO UPDATE SET {", ".join(sets)} WHERE "{table}"."user_id" = ?'
            elif "resolution=ignore-duplicates" in prefer:
                sql += f' ON CONFLICT ({", ".join(conflict)}) DO NOTHING'
            args = [to_db(cols[k], v) for k, v in values.items()]
            if "resolution=merge-duplicates" in prefer:
                args.append(uid)
            out += db.execute(sql + returning, args).fetchall()
        status = 201
    elif method in ("PATCH", "DELETE"):
        where.append('"user_id" = ?')
        params.append(uid)
        cond = " WHERE " + " AND ".join(where)
        if method == "PATCH":
            if not isinstance(data, dict) or not data:
                raise pg_error(400, "PGRST102", "Invalid body: expected an object")
            if data.get("user_id", uid) != uid:
                raise pg_error(403, "42501", f'new row violates row-level security policy for table "{table}"')
            sets = [f"{column(cols, table, k)} = ?" for k in data]
            sql = f'UPDATE "{table}" SET {", ".join(sets)}{cond}'
            params = [to_db(cols[k], v) for k, v in data.items()] + params
        else:
            sql = f'DELETE FROM "{table}"{cond}'
        out = db.execute(sql + returning, params).fetchall()
        status = 200
    else:
        raise pg_error(405, "PGRST117", f"Unsupported HTTP method: {method}")
    if returning:
        return status, [from_db(cols, r) for r in out]
    return (201 if method == "POST" else 204), None


# ---------------------------------------------------------------- RPC functions

def rows(sql, params=()):
    return [dict(r) for r in state["db"].execute(sql, params)]


def need(uid):
    if uid is None:
        raise pg_error(401, "42501", "permission denied: sign-in required")
    return uid


def publish_playlist(a, uid):
    """Publishes (or unpublishes) the caller's playlist: the public code stays once given."""
    db = state["db"]
    p = db.execute("SELECT * FROM branetia_playlists WHERE user_id = ? AND playlist_id = ?",
                   (need(uid), str(a.get("p_playlist_id")))).fetchone()
    if not p:
        raise pg_error(404, "P0002", "playlist not found")
    code = p["public_id"] or new_code()
    at = now_iso() if a.get("p_on") else None
    db.execute("UPDATE branetia_playlists SET public_id = ?, published_at = ? WHERE id = ?", (code, at, p["id"]))
    return {"public_id": code, "published_at": at}


def public_playlists(a, uid):
    """Published, undeleted playlists, newest first; optionally one (p_code), one author's
    (p_author: profile code) or those published since p_since."""
    sql = """SELECT p.public_id, p.name, p.song_ids, COALESCE(pr.name, '') AS author_name,
               pr.code AS author_code, p.published_at, p.plan,
               (SELECT count(*) FROM branetia_playlists f WHERE f.forked_from = p.public_id
                  AND f.deleted_at IS NULL) AS forks
             FROM branetia_playlists p LEFT JOIN branetia_profiles pr ON pr.user_id = p.user_id
             WHERE p.published_at IS NOT NULL AND p.deleted_at IS NULL"""
    params = []
    if a.get("p_code"):
        sql += " AND p.public_id = ?"
        params.append(str(a["p_code"]))
    if a.get("p_author"):
        sql += " AND pr.code = ?"
        params.append(str(a["p_author"]))
    if a.get("p_since"):
        sql += " AND p.published_at >= ?"
        since = datetime.fromisoformat(str(a["p_since"])).astimezone(timezone.utc)
        params.append(since.isoformat(timespec="microseconds"))
    sql += " ORDER BY p.published_at DESC, p.id DESC LIMIT ?"
    params.append(int(a.get("lim") or -1))
    out = rows(sql, params)
    for r in out:
        r["song_ids"] = json.loads(r["song_ids"] or "[]")
        r["plan"] = json.loads(r["plan"]) if r["plan"] else None
    return out


# A user's public name: the profile's, else the part of the email before "@".
AUTHOR = "COALESCE(NULLIF(pr.name, ''), substr(u.email, 1, instr(u.email, '@') - 1))"
AUTHOR_JOIN = "LEFT JOIN branetia_profiles pr ON pr.user_id = t.user_id LEFT JOIN auth_users u ON u.id = t.user_id"


def voted(sql_table, votes, reports, key, song_id, uid):
    """Rows of one song with their vote and report counts, the caller's stance and flags."""
    out = rows(f"""SELECT t.*, {AUTHOR} AS author_name,
          (SELECT count(*) FROM {votes} v WHERE v.{key} = t.id AND v.stance = 1) AS agrees,
          (SELECT count(*) FROM {votes} v WHERE v.{key} = t.id AND v.stance = -1) AS disagrees,
          (SELECT count(*) FROM {reports} r WHERE r.{key} = t.id) AS reports,
          (SELECT stance FROM {votes} v WHERE v.{key} = t.id AND v.user_id = ?) AS my_stance,
          EXISTS (SELECT 1 FROM {reports} r WHERE r.{key} = t.id AND r.user_id = ?) AS reported,
          COALESCE(t.user_id = ?, 0) AS mine
        FROM {sql_table} t {AUTHOR_JOIN} WHERE t.song_id = ? ORDER BY t.id""", (uid, uid, uid, song_id))
    for r in out:
        del r["user_id"]
        r["reported"], r["mine"] = bool(r["reported"]), bool(r["mine"])
        r["votes"] = r["agrees"] - r["disagrees"]
    return out


def song_lyrics(a, uid):
    out = voted("branetia_lyrics", "branetia_lyric_votes", "branetia_lyric_reports", "lyric_id",
                str(a.get("p_song_id")), uid)
    for r in out:
        r["pinned"], r["source"], r["language"] = bool(r["pinned"]), r["note"], r["lang"]
    return out


def song_objections(a, uid):
    return voted("branetia_objections", "branetia_objection_agrees", "branetia_objection_reports",
                 "objection_id", str(a.get("p_song_id")), uid)


def chart_users(a, uid):
    """Contributors ranked by what they have posted (originals and lyrics)."""
    return rows(f"""SELECT {AUTHOR} AS username, COALESCE(pr.code, '') AS show_name, t.count
        FROM (SELECT user_id, count(*) AS count FROM (SELECT user_id FROM branetia_originals
              UNION ALL SELECT user_id FROM branetia_lyrics) GROUP BY user_id) t {AUTHOR_JOIN}
        ORDER BY t.count DESC, u.created_at LIMIT 50""")


def submit_song(a, uid):
    cur = state["db"].execute(
        """INSERT INTO branetia_song_submissions (user_id, kind, title, artist, link, note, email, source, created_at)
           VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        (uid, a.get("p_kind"), str(a.get("p_title") or ""), a.get("p_artist"), a.get("p_link"), a.get("p_note"),
         a.get("p_email"), a.get("p_from"), now_iso()))
    return cur.lastrowid


ORIGINAL = f"""SELECT t.*, {AUTHOR} AS author_name,
      EXISTS (SELECT 1 FROM branetia_original_reports r WHERE r.code = t.code AND r.user_id = ?) AS reported,
      COALESCE(t.user_id = ?, 0) AS mine
    FROM branetia_originals t {AUTHOR_JOIN}"""


def original_rows(sql, params):
    cols = columns("branetia_originals")
    out = [from_db(cols, r) for r in state["db"].execute(sql, params)]
    for r in out:
        r["reported"], r["mine"] = bool(r["reported"]), bool(r["mine"])
    return out


def originals_list(a, uid):
    """One page of the published feed, newest first; `before` is the created_at the page ends before."""
    sql, params = ORIGINAL + " WHERE t.status = 'published'", [uid, uid]
    if a.get("before"):
        sql += " AND t.created_at < ?"
        params.append(str(a["before"]))
    params.append(int(a.get("lim") or 50))
    return original_rows(sql + " ORDER BY t.created_at DESC LIMIT ?", params)


def original(a, uid):
    return original_rows(ORIGINAL + " WHERE t.code = ? AND (t.status = 'published' OR t.user_id IS ?)",
                         [uid, uid, str(a.get("p_code")), uid])


def report_original(a, uid):
    db = state["db"]
    code = str(a.get("p_code"))
    if not db.execute("SELECT 1 FROM branetia_originals WHERE code = ?", (code,)).fetchone():
        raise pg_error(404, "P0002", "original not found")
    if a.get("p_on"):
        db.execute("""INSERT INTO branetia_original_reports (user_id, code, reason, created_at) VALUES (?, ?, ?, ?)
                      ON CONFLICT (code, user_id) DO UPDATE SET reason = excluded.reason""",
                   (need(uid), code, a.get("p_reason"), now_iso()))
    else:
        db.execute("DELETE FROM branetia_original_reports WHERE code = ? AND user_id = ?", (code, need(uid)))
    return None


RPCS = {
    "branetia_publish_playlist": publish_playlist, "branetia_public_playlists": public_playlists,
    "branetia_song_lyrics": song_lyrics, "branetia_song_objections": song_objections,
    "branetia_chart_users": chart_users, "branetia_submit_song": submit_song,
    "branetia_originals_list": originals_list, "branetia_original": original,
    "branetia_report_original": report_original,
}


def rpc(fn, body, uid):
    if fn not in RPCS:
        raise pg_error(404, "PGRST202", f"Could not find the function public.{fn} in the schema cache")
    args = json.loads(body) if body else {}
    result = RPCS[fn](args if isinstance(args, dict) else {}, uid)
    return (204, None) if result is None else (200, result)


# ---------------------------------------------------------------- originals' files

def originals_file(method, q, body, headers):
    db, qd = state["db"], dict(q)
    if method == "GET":
        f = db.execute("SELECT * FROM files WHERE path = ?", (qd.get("path"),)).fetchone()
        if not f:
            return 404, {"message": "not found"}
        return 200, (f["type"], bytes(f["body"]))
    try:
        uid = bearer_user(headers)
    except ApiError:
        uid = None
    if uid is None:
        return 401, {"message": "sign-in required"}
    if method == "POST":
        kind, ctype = qd.get("kind"), (headers.get("Content-Type") or "").split(";")[0].strip().lower()
        if kind not in FILE_TYPES or ctype not in FILE_TYPES[kind]:
            return 415, {"message": "unsupported type"}
        if len(body) > FILE_MAX_MB[kind] * 1024 * 1024:
            return 413, {"message": "too large"}
        path = f"{uid}/{kind}/{secrets.token_hex(8)}.{FILE_TYPES[kind][ctype]}"
        db.execute("INSERT INTO files (path, user_id, type, body) VALUES (?, ?, ?, ?)", (path, uid, ctype, body))
        return 200, {"path": path}
    if method == "DELETE":
        f = db.execute("SELECT user_id FROM files WHERE path = ?", (qd.get("path"),)).fetchone()
        if not f:
            return 404, {"message": "not found"}
        if f["user_id"] != uid:
            return 403, {"message": "not your file"}
        db.execute("DELETE FROM files WHERE path = ?", (qd.get("path"),))
        return 204, None
    return 405, {"message": "method not allowed"}


# ---------------------------------------------------------------- audio, static files

TONES = {}


def tone(song_id, seconds=20, rate=8000):
    """A WAV tone whose pitch depends on the song id."""
    if song_id not in TONES:
        f = 220 + int(hashlib.md5(song_id.encode()).hexdigest()[:4], 16) % 660
        n = seconds * rate
        pcm = array("h", (int(8000 * math.sin(2 * math.pi * f * i / rate)) for i in range(n))).tobytes()
        head = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + len(pcm), b"WAVE", b"fmt ", 16, 1, 1, rate,
                           rate * 2, 2, 16, b"data", len(pcm))
        TONES[song_id] = head + pcm
    return TONES[song_id]


def static(root, rel):
    base = os.path.realpath(root)
    path = os.path.realpath(os.path.join(base, rel))
    if not path.startswith(base + os.sep) or not os.path.isfile(path):
        return 404, {"error": "not found"}
    ctype = "application/vnd.android.package-archive" if path.endswith(".apk") else \
        mimetypes.guess_type(path)[0] or "application/octet-stream"
    with open(path, "rb") as f:
        return 200, (ctype, f.read())


# ---------------------------------------------------------------- test hooks

def hooks(method, name, q, body):
    qd = dict(q)
    with LOCK:
        return hook(method, name, qd, body)


def hook(method, name, qd, body):
    if name == "ping":
        return 200, {"ok": True}
    if name == "mailbox":
        mails = state["mailbox"].get((qd.get("email") or "").strip().lower(), [])
        return 200, {"email": qd.get("email"), "code": mails[-1]["code"] if mails else None,
                     "messages": [m["code"] for m in mails]}
    if name == "files":
        return 200, [r["path"] for r in state["db"].execute("SELECT path FROM files ORDER BY path")]
    if name == "fail" and method == "POST":
        ids = split_list(qd.get("ids"))
        for src in split_list(qd.get("source") or "main"):
            state["fail"][src] = set(ids) or {"*"}
        return 200, {k: sorted(v) for k, v in state["fail"].items()}
    if name == "heal" and method == "POST":
        for src in split_list(qd.get("source")) or list(state["fail"]):
            state["fail"].pop(src, None)
        return 200, {k: sorted(v) for k, v in state["fail"].items()}
    if name == "config" and method == "POST":
        state["expires_in"] = int(json.loads(body or b"{}").get("expires_in", state["expires_in"]))
        return 200, {"expires_in": state["expires_in"]}
    if name == "sql" and method == "POST":
        a = json.loads(body)
        with state["db"] as db:
            cur = db.execute(a["sql"], a.get("params") or [])
            return 200, [dict(r) for r in cur.fetchall()] if cur.description else {"rowcount": cur.rowcount}
    if name == "reset" and method == "POST":
        reset()
        return 200, {"ok": True}
    return 404, {"error": "no such hook"}


# ---------------------------------------------------------------- HTTP

def dispatch(method, path, q, body, headers):
    if path.startswith("/audio/"):
        m = re.fullmatch(r"/audio/(main|backup)/(.+)\.mp3", path)
        fail = m and state["fail"].get(m.group(1), ())
        if not m or method not in ("GET", "HEAD") or "*" in fail or m.group(2) in fail:
            return 404, {"error": "not found"}
        return 200, ("audio/wav", tone(m.group(2)))
    if path.startswith("/site/"):
        return static(SITE_DIR, path[len("/site/"):])
    if path.startswith("/updates/"):
        return static(UPDATES_DIR, path[len("/updates/"):])
    if path.startswith("/_stub/") or path.startswith("/stub/"):
        return hooks(method, path.rsplit("/", 1)[1], q, body)
    with LOCK, state["db"]:
        if path.startswith("/auth/v1/"):
            return auth(method, path[len("/auth/v1/"):], q, body, headers)
        if path == "/api/originals-file":
            return originals_file(method, q, body, headers)
        if path.startswith("/rest/v1/rpc/"):
            return rpc(path[len("/rest/v1/rpc/"):], body, bearer_user(headers))
        if path.startswith("/rest/v1/"):
            return rest(method, path[len("/rest/v1/"):], q, body, headers, bearer_user(headers))
    return 404, {"error": "not found"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        method = self.command
        if method == "POST" and self.headers.get("X-HTTP-Method-Override"):
            method = self.headers["X-HTTP-Method-Override"].upper()
        u = urlsplit(self.path)
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size + 2)[:size]
                if not size:
                    break
                body += chunk
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            status, data = dispatch(method, unquote(u.path), parse_qsl(u.query, keep_blank_values=True),
                                    body, self.headers)
        except ApiError as e:
            status, data = e.status, e.body
        except sqlite3.IntegrityError as e:
            msg = str(e)
            code = "23505" if "UNIQUE" in msg else "23502" if "NOT NULL" in msg else \
                "23514" if "CHECK" in msg else "23503"
            status, data = (409 if code in ("23505", "23503") else 400), \
                {"code": code, "message": msg, "details": None, "hint": None}
        except (ValueError, KeyError, TypeError, sqlite3.Error) as e:
            status, data = 400, {"code": "PGRST100", "message": str(e), "details": None, "hint": None}
        except Exception as e:  # a fault of the stub itself: answer rather than drop the connection
            status, data = 500, {"code": "XX000", "message": repr(e), "details": None, "hint": None}
        self.reply(status, data)

    def reply(self, status, data):
        if isinstance(data, tuple):
            ctype, payload = data
        elif data is None:
            ctype, payload = None, b""
        else:
            ctype, payload = "application/json; charset=utf-8", json.dumps(data, ensure_ascii=False).encode()
        start, end = 0, len(payload) - 1
        rng = re.fullmatch(r"bytes=(\d+-\d*|-\d+)", self.headers.get("Range") or "")
        if status == 200 and isinstance(data, tuple) and rng and payload:
            first, last = rng.group(1).split("-")
            if first:
                start, end = int(first), min(int(last or end), end)
            else:
                start = max(0, len(payload) - int(last))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{len(payload)}")
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            status = 206
        body = payload[start:end + 1]
        self.send_response(status)
        if ctype:
            self.send_header("Content-Type", ctype)
        if isinstance(data, tuple):
            self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{len(payload)}")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_PATCH = do_PUT = do_DELETE = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


if __name__ == "__main__":
    reset()
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8787), Handler)
    server.daemon_threads = True
    print(f"stub server on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()
