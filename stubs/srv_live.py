# Stand-in backend, live rooms: lobby, create (audio stage / host video / multi video), details, settings, join,
# leave, end, comments (image upload, likes, delete), gifts and support in points, raised hands, moderation,
# relay parents for listeners (tree fallback) and reports. The app polls the room details; over the WebSocket
# it takes live_webrtc_signal, relayed here between members of the same live room. Loaded by stubs/server.py.
from datetime import datetime
from server import TS, db, fail, me, media, now, relay, route, save_upload, user_row, ws_handler
from srv_social import add_report, blocked, follows, name, ok, stored
from srv_wallet import SC, balance, gift, gifts, move

SCHEMA = f"""
CREATE TABLE live_rooms(id INTEGER PRIMARY KEY, host_id INTEGER NOT NULL, title TEXT NOT NULL, mode TEXT DEFAULT 'audio_stage',
 privacy TEXT DEFAULT 'everyone', allow_comments INTEGER DEFAULT 1, allow_comment_images INTEGER DEFAULT 1,
 max_speakers INTEGER DEFAULT 3, status TEXT DEFAULT 'live', share_post_id INTEGER, created_at TEXT DEFAULT {TS}, ended_at TEXT);
CREATE TABLE live_members(room_id INTEGER NOT NULL, user_id INTEGER NOT NULL, role TEXT DEFAULT 'listener', present INTEGER DEFAULT 1,
 is_room_admin INTEGER DEFAULT 0, is_muted_audio INTEGER DEFAULT 0, is_muted_video INTEGER DEFAULT 0,
 is_comment_banned INTEGER DEFAULT 0, is_banned INTEGER DEFAULT 0, hand_raised INTEGER DEFAULT 0, relay_parent_id INTEGER,
 backup_relay_id INTEGER, relay_avoid INTEGER, seq INTEGER DEFAULT 0, PRIMARY KEY(room_id, user_id));
CREATE TABLE live_comments(id INTEGER PRIMARY KEY, room_id INTEGER NOT NULL, user_id INTEGER NOT NULL, parent_id INTEGER,
 content TEXT NOT NULL DEFAULT '', image_url TEXT, created_at TEXT DEFAULT {TS});
CREATE TABLE live_comment_likes(comment_id INTEGER NOT NULL, user_id INTEGER NOT NULL, PRIMARY KEY(comment_id, user_id));
CREATE TABLE live_support(id INTEGER PRIMARY KEY, room_id INTEGER NOT NULL, sender_id INTEGER NOT NULL, receiver_id INTEGER NOT NULL,
 gift_id TEXT, amount REAL NOT NULL, created_at TEXT DEFAULT {TS});
"""
MODES = ("audio_stage", "host_video", "multi_video")
# Viewers a room holds by mode and guest slots 0..8 (the same table the lobby's create dialog shows).
CAPS = {"audio_stage": (1000, 800, 650, 550, 480, 400, 340, 290, 250), "host_video": (400, 320, 260, 220, 190, 160, 140, 120, 100),
        "multi_video": (400, 250, 160, 110, 80, 60, 45, 35, 28)}
STAGE_FANOUT, RELAY_FANOUT, COMBO_GAP = 4, 2, 10

def room(req, rid, live=True):
    r = db.one("SELECT * FROM live_rooms WHERE id=?", rid) or fail(404, req.t("This live room does not exist", "غرفة البث غير موجودة"))
    if live and r["status"] != "live":
        fail(404, req.t("This live has ended", "انتهى هذا البث"))
    return r

def member(rid, uid):
    return db.one("SELECT * FROM live_members WHERE room_id=? AND user_id=?", rid, uid)

def present(rid, uid):
    m = member(rid, uid)
    return m if m and m["present"] else None

def can_moderate(r, uid):
    m = present(r["id"], uid)
    return r["host_id"] == uid or bool(m and m["is_room_admin"])

def assign_relays(rid):
    """Listeners get their media through a relay parent: the host and speakers, or listeners already in the tree,
    each up to its fan-out; the backup is another member of the tree. A listener keeps a parent that is still
    there; the tree stays acyclic because a parent is always placed before its children."""
    ms = db.all("SELECT * FROM live_members WHERE room_id=? AND present=1 ORDER BY role<>'host', seq", rid)
    stage = [m["user_id"] for m in ms if m["role"] != "listener"]
    ids = {m["user_id"] for m in ms}
    fanout = lambda u: STAGE_FANOUT if u in stage else RELAY_FANOUT
    placed, load, parents, keep = list(stage), {u: 0 for u in ids}, {}, {}
    for m in ms:
        p = m["relay_parent_id"]
        if m["role"] == "listener" and p in ids and p != m["relay_avoid"] and load[p] < fanout(p):
            keep[m["user_id"]] = p
            load[p] += 1
    pending = [m for m in ms if m["role"] == "listener"]
    while pending:
        ready = [m for m in pending if keep.get(m["user_id"]) in placed]
        for m in ready:
            parents[m["user_id"]] = keep[m["user_id"]]
            placed.append(m["user_id"])
            pending.remove(m)
        if ready or not pending:
            continue
        waiting = {m["user_id"] for m in pending}
        m = next((m for m in pending if keep.get(m["user_id"]) not in waiting), pending[0])
        pending.remove(m)
        if m["user_id"] in keep:
            load[keep.pop(m["user_id"])] -= 1
        free = [u for u in placed if load[u] < fanout(u)]
        parent = parents[m["user_id"]] = next((u for u in free if u != m["relay_avoid"]), free[0] if free else None)
        if parent:
            load[parent] += 1
            placed.append(m["user_id"])
    avoid = {m["user_id"]: m["relay_avoid"] for m in ms}
    for uid in ids:
        parent = parents.get(uid)
        # Members placed before this one are never its descendants.
        backup = next((u for u in placed[:placed.index(uid)] if u not in (parent, avoid[uid])), None) if parent else None
        db.run("UPDATE live_members SET relay_parent_id=?, backup_relay_id=? WHERE room_id=? AND user_id=?", parent, backup, rid, uid)

def counts(rid):
    r = db.one("SELECT SUM(role='speaker') AS sp, SUM(role='listener') AS ls FROM live_members WHERE room_id=? AND present=1", rid)
    return r["sp"] or 0, r["ls"] or 0

def summary(r):
    h, (sp, ls) = user_row(r["host_id"]), counts(r["id"])
    cap = CAPS.get(r["mode"], CAPS["audio_stage"])[max(0, min(8, r["max_speakers"]))]
    return {"id": r["id"], "host_id": r["host_id"], "host_name": name(h), "host_username": h["username"],
            "host_avatar": media(h["profile_image_url"]), "title": r["title"], "mode": r["mode"], "mode_label": None,
            "privacy": r["privacy"], "allow_comments": bool(r["allow_comments"]), "allow_comment_images": bool(r["allow_comment_images"]),
            "max_speakers": r["max_speakers"], "max_listeners": cap, "speakers_count": sp, "listeners_count": ls,
            "is_full": ls >= cap, "status": r["status"], "created_at": r["created_at"], "video_profile": None}

def member_out(m):
    return {"user_id": m["user_id"], "display_name": name(m), "username": m["username"], "profile_image_url": media(m["profile_image_url"]),
            "role": m["role"], **{k: bool(m[k]) for k in ("is_room_admin", "is_muted_audio", "is_muted_video", "is_comment_banned",
                                                          "hand_raised")},
            "relay_parent_id": m["relay_parent_id"], "backup_relay_id": m["backup_relay_id"]}

def roster(rid):
    ms = [member_out(m) for m in db.all("SELECT m.*, u.username, u.display_name, u.profile_image_url FROM live_members m"
                                        " JOIN users u ON u.id=m.user_id WHERE m.room_id=? AND m.present=1 ORDER BY m.role<>'host', m.seq", rid)]
    speakers, listeners = [m for m in ms if m["role"] != "listener"], [m for m in ms if m["role"] == "listener"]
    return {"speakers": speakers, "listeners": listeners, "hand_requests": [m for m in listeners if m["hand_raised"]],
            "speakers_count": len(speakers), "listeners_count": len(listeners)}

def comment_out(c, r, viewer):
    m = member(r["id"], c["user_id"])
    return {"id": c["id"], "room_id": c["room_id"], "user_id": c["user_id"], "username": name(c), "profile_image_url": media(c["avatar"]),
            "parent_id": c["parent_id"], "reply_to_username": c["reply_to"], "content": c["content"], "image_url": media(c["image_url"]),
            "likes_count": db.val("SELECT COUNT(*) FROM live_comment_likes WHERE comment_id=?", c["id"]),
            "liked_by_me": bool(db.val("SELECT 1 FROM live_comment_likes WHERE comment_id=? AND user_id=?", c["id"], viewer)),
            "is_host": c["user_id"] == r["host_id"], "is_room_admin": bool(m and m["is_room_admin"]), "created_at": c["created_at"]}

COMMENT_SQL = ("SELECT c.*, u.username, u.display_name, u.profile_image_url AS avatar, COALESCE(pu.display_name, pu.username) AS reply_to"
               " FROM live_comments c JOIN users u ON u.id=c.user_id LEFT JOIN live_comments p ON p.id=c.parent_id"
               " LEFT JOIN users pu ON pu.id=p.user_id")

def support_summary(rid):
    top = db.all("SELECT s.sender_id, SUM(s.amount) AS total, u.username, u.display_name, u.profile_image_url FROM live_support s"
                 " JOIN users u ON u.id=s.sender_id WHERE s.room_id=? GROUP BY s.sender_id ORDER BY total DESC, MIN(s.id) LIMIT 5", rid)
    return {"room_total_stars": db.val("SELECT COALESCE(SUM(amount), 0) FROM live_support WHERE room_id=?", rid),
            "top_supporters": [{"user_id": t["sender_id"], "display_name": name(t), "profile_image_url": media(t["profile_image_url"]),
                                "total_amount": t["total"]} for t in top],
            "receiver_totals": {str(r["receiver_id"]): r["total"] for r in db.all(
                "SELECT receiver_id, SUM(amount) AS total FROM live_support WHERE room_id=? GROUP BY receiver_id", rid)}}

def refuse_banned(req, rid, uid):
    m = member(rid, uid)
    if m and m["is_banned"]:
        fail(403, req.t("You are banned from this live room", "أنت محظور من غرفة البث هذه"))

# ---------------------------------------------------------------- lobby, create, details, settings
@route("GET", "/api/live/rooms")
def list_rooms(req):
    uid = me(req, req.q("user_id", int))
    rows = db.all("SELECT r.* FROM live_rooms r WHERE r.status='live' ORDER BY (SELECT COUNT(*) FROM live_members m"
                  " WHERE m.room_id=r.id AND m.present=1) DESC, r.id DESC")
    rooms = [summary(r) for r in rows if not blocked(uid, r["host_id"]) and not (member(r["id"], uid) or {}).get("is_banned")
             and (r["privacy"] != "followers" or r["host_id"] == uid or follows(uid, r["host_id"]))]
    return {"status": "success", "rooms": rooms, "gifts": gifts(req)}

@route("POST", "/api/live/rooms")
def create_room(req):
    uid = me(req, req.f("user_id", int))
    title, mode, privacy = req.f("title").strip(), req.f("mode", str, "audio_stage"), req.f("privacy", str, "everyone")
    if len(title) < 2:
        fail(422, req.t("Enter a title of at least 2 characters", "أدخل عنواناً من حرفين على الأقل"))
    if mode not in MODES or privacy not in ("everyone", "followers"):
        fail(422, req.t("Unknown room mode or privacy", "نوع الغرفة أو الخصوصية غير معروف"))
    if db.val("SELECT 1 FROM live_rooms WHERE host_id=? AND status='live'", uid):
        fail(409, req.t("You already have a live room; end it first", "لديك بث مباشر قائم، أنهِه أولاً"))
    with db.tx():
        rid = db.run("INSERT INTO live_rooms(host_id, title, mode, privacy, allow_comments, allow_comment_images, max_speakers)"
                     " VALUES(?,?,?,?,?,?,?)", uid, title, mode, privacy, req.f("allow_comments", bool, True),
                     req.f("allow_comment_images", bool, True), max(0, min(8, req.f("max_speakers", int, 3)))).lastrowid
        db.run("INSERT INTO live_members(room_id, user_id, role, seq) VALUES(?,?,'host',1)", rid, uid)
        pid = None
        if req.f("share_to_feed", bool, True):
            # The feed shows a post carrying [SELA_LIVE:<id>] as an invitation into the room.
            pid = db.run("INSERT INTO posts(user_id, content) VALUES(?,?)", uid, f"🔴 {title}\n[SELA_LIVE:{rid}]").lastrowid
            db.run("UPDATE live_rooms SET share_post_id=? WHERE id=?", pid, rid)
    return {"status": "success", "room_id": rid, "share_post_id": pid, "mode": mode}

@route("GET", "/api/live/rooms/{room_id}")
def room_details(req, room_id):
    uid, r = me(req, req.q("user_id", int)), room(req, room_id, live=False)
    refuse_banned(req, room_id, uid)
    m = member(room_id, uid)
    comments = db.all(f"SELECT * FROM ({COMMENT_SQL} WHERE c.room_id=? ORDER BY c.id DESC LIMIT 100) ORDER BY id", room_id)
    me_state = {"is_member": bool(m and m["present"]), "role": m["role"] if m else None, "is_host": r["host_id"] == uid,
                "is_room_admin": bool(m and m["is_room_admin"]), "is_comment_banned": bool(m and m["is_comment_banned"]),
                "hand_raised": bool(m and m["hand_raised"]), "relay_parent_id": m and m["relay_parent_id"],
                "backup_relay_id": m and m["backup_relay_id"]}
    return {"status": "success", "room": summary(r), "roster": roster(room_id), "me": me_state,
            "comments": [comment_out(c, r, uid) for c in comments], "gifts": gifts(req), "my_sc_balance": balance(uid, SC),
            "support_summary": support_summary(room_id)}

@route("PUT", "/api/live/rooms/{room_id}")
def update_room(req, room_id):
    uid, r = me(req, req.f("user_id", int)), room(req, room_id)
    if r["host_id"] != uid:
        fail(403, req.t("Only the host can change the room", "فقط المضيف يمكنه تعديل الغرفة"))
    title, privacy = (req.f("title", str, None) or r["title"]).strip(), req.f("privacy", str, r["privacy"])
    if len(title) < 2 or privacy not in ("everyone", "followers"):
        fail(422, req.t("Enter a title of at least 2 characters", "أدخل عنواناً من حرفين على الأقل"))
    db.run("UPDATE live_rooms SET title=?, privacy=?, allow_comments=?, allow_comment_images=? WHERE id=?", title, privacy,
           req.f("allow_comments", bool, bool(r["allow_comments"])), req.f("allow_comment_images", bool, bool(r["allow_comment_images"])),
           room_id)
    return ok(req, "Room updated", "تم تحديث الغرفة")

@route("GET", "/api/live/gifts")
def live_gifts(req):
    return {"status": "success", "gifts": gifts(req)}

# ---------------------------------------------------------------- join, leave, end
@route("POST", "/api/live/rooms/{room_id}/join")
def join(req, room_id):
    uid, r = me(req, req.f("user_id", int)), room(req, room_id)
    refuse_banned(req, room_id, uid)
    host = r["host_id"] == uid
    if not host and blocked(uid, r["host_id"]):
        fail(403, req.t("You can't join this room", "لا يمكنك دخول هذه الغرفة"))
    if not host and r["privacy"] == "followers" and not follows(uid, r["host_id"]):
        fail(403, req.t("This room is for the host's followers", "هذه الغرفة لمتابعي المضيف فقط"))
    with db.tx():
        m = member(room_id, uid)
        if not (m and m["present"]):
            if not host and counts(room_id)[1] >= summary(r)["max_listeners"]:
                fail(409, req.t("The room is full", "الغرفة ممتلئة"))
            seq = db.val("SELECT COALESCE(MAX(seq), 0) + 1 FROM live_members WHERE room_id=?", room_id)
            db.run("INSERT INTO live_members(room_id, user_id, role, seq) VALUES(?,?,?,?) ON CONFLICT(room_id, user_id) DO UPDATE SET"
                   " present=1, role=excluded.role, hand_raised=0, relay_avoid=NULL, seq=excluded.seq", room_id, uid,
                   "host" if host else "listener", seq)
        assign_relays(room_id)
    m = member(room_id, uid)
    return {"status": "success", "roster": roster(room_id), "relay_parent_id": m["relay_parent_id"], "backup_relay_id": m["backup_relay_id"]}

def step_out(rid, uid, **extra):
    sets = "".join(f", {k}=?" for k in extra)
    db.run(f"UPDATE live_members SET present=0, hand_raised=0, relay_parent_id=NULL, backup_relay_id=NULL,"
           f" role=CASE role WHEN 'host' THEN 'host' ELSE 'listener' END{sets} WHERE room_id=? AND user_id=?", *extra.values(), rid, uid)
    assign_relays(rid)

@route("POST", "/api/live/rooms/{room_id}/leave")
def leave(req, room_id):
    uid = me(req, req.f("user_id", int))
    room(req, room_id, live=False)
    step_out(room_id, uid)
    return ok(req, "You left the room", "غادرت الغرفة")

@route("POST", "/api/live/rooms/{room_id}/end")
def end(req, room_id):
    uid, r = me(req, req.f("user_id", int)), room(req, room_id)
    if r["host_id"] != uid:
        fail(403, req.t("Only the host can end the live", "فقط المضيف يمكنه إنهاء البث"))
    db.run("UPDATE live_rooms SET status='ended', ended_at=? WHERE id=?", now(), room_id)
    db.run("UPDATE live_members SET present=0, hand_raised=0, relay_parent_id=NULL, backup_relay_id=NULL WHERE room_id=?", room_id)
    return ok(req, "The live has ended", "انتهى البث")

# ---------------------------------------------------------------- comments
def commenter(req, r, uid, image):
    m = present(r["id"], uid) or fail(403, req.t("Join the room first", "ادخل الغرفة أولاً"))
    mod = can_moderate(r, uid)
    if m["is_comment_banned"]:
        fail(403, req.t("You can't comment in this room", "لا يمكنك التعليق في هذه الغرفة"))
    if not mod and (not r["allow_comments"] or (image and not r["allow_comment_images"])):
        fail(403, req.t("Comments are closed here", "التعليقات مغلقة هنا"))

@route("POST", "/api/live/rooms/{room_id}/comments")
def post_comment(req, room_id):
    uid, r = me(req, req.f("user_id", int)), room(req, room_id)
    content, image = req.f("content", str, "").strip(), stored(req.f("image_url", str, None))
    commenter(req, r, uid, image)
    if not content and not image:
        fail(422, req.t("Write a comment", "اكتب تعليقاً"))
    if db.val("SELECT COUNT(*) FROM live_comments WHERE room_id=? AND user_id=? AND created_at>=?", room_id, uid, now(-10)) >= 5:
        fail(429, req.t("Slow down a little", "تمهّل قليلاً"))
    parent = req.f("parent_id", int, None)
    if parent and not db.val("SELECT 1 FROM live_comments WHERE id=? AND room_id=?", parent, room_id):
        fail(404, req.t("Comment not found", "التعليق غير موجود"))
    cid = db.run("INSERT INTO live_comments(room_id, user_id, parent_id, content, image_url) VALUES(?,?,?,?,?)", room_id, uid,
                 parent, content[:1000], image).lastrowid
    return {"status": "success", "comment": comment_out(db.one(COMMENT_SQL + " WHERE c.id=?", cid), r, uid)}

@route("POST", "/api/live/rooms/{room_id}/upload-comment-image")
def upload_comment_image(req, room_id):
    uid, r = me(req, req.form()[0].get("user_id")), room(req, room_id)
    commenter(req, r, uid, True)
    # The app joins this to its own host, so it stays a path.
    return {"status": "success", "image_url": save_upload(req, kinds=("image",), max_mb=10)}

@route("POST", "/api/live/comments/{comment_id}/like")
def like_comment(req, comment_id):
    uid = me(req, req.f("user_id", int))
    db.one("SELECT 1 FROM live_comments WHERE id=?", comment_id) or fail(404, req.t("Comment not found", "التعليق غير موجود"))
    liked = not db.run("DELETE FROM live_comment_likes WHERE comment_id=? AND user_id=?", comment_id, uid).rowcount
    if liked:
        db.run("INSERT INTO live_comment_likes(comment_id, user_id) VALUES(?,?)", comment_id, uid)
    return {"status": "success", "liked": liked,
            "likes_count": db.val("SELECT COUNT(*) FROM live_comment_likes WHERE comment_id=?", comment_id)}

@route("DELETE", "/api/live/comments/{comment_id}")
def delete_comment(req, comment_id):
    uid = me(req, req.q("user_id", int))
    c = db.one("SELECT * FROM live_comments WHERE id=?", comment_id) or fail(404, req.t("Comment not found", "التعليق غير موجود"))
    if c["user_id"] != uid and not can_moderate(room(req, c["room_id"], live=False), uid):
        fail(403, req.t("You can't delete this comment", "لا يمكنك حذف هذا التعليق"))
    db.run("DELETE FROM live_comment_likes WHERE comment_id=?", comment_id)
    db.run("DELETE FROM live_comments WHERE id=?", comment_id)
    return ok(req, "Comment deleted", "تم حذف التعليق")

# ---------------------------------------------------------------- support
def gap(newer, older):
    p = lambda ts: datetime.strptime(ts, "%Y-%m-%dT%H:%M:%SZ")
    return (p(newer) - p(older)).total_seconds()

@route("POST", "/api/live/rooms/{room_id}/support")
def support(req, room_id):
    uid, r = me(req, req.f("sender_id", int)), room(req, room_id)
    to = req.f("receiver_id", int)
    present(room_id, uid) or fail(403, req.t("Join the room first", "ادخل الغرفة أولاً"))
    if to == uid:
        fail(400, req.t("You can't support yourself", "لا يمكنك دعم نفسك"))
    if not (to == r["host_id"] or present(room_id, to)):
        fail(404, req.t("This person is not in the room", "هذا الشخص ليس في الغرفة"))
    g = gift(req, req.f("gift_id")) if req.f("gift_id", str, None) else None
    amount = g["cost"] if g else req.f("amount", int)
    what, n, rn = f"{g['emoji']} " if g else "", name(user_row(uid)), name(user_row(to))
    with db.tx():
        amount = move(req, uid, to, amount, SC, "support_user", f"Live gift {what}from {n} to {rn} ({r['title']})",
                      f"هدية بث {what}من {n} إلى {rn} ({r['title']})", ref=room_id)
        db.run("INSERT INTO live_support(room_id, sender_id, receiver_id, gift_id, amount) VALUES(?,?,?,?,?)", room_id, uid, to,
               g and g["id"], amount)
    mine = db.all("SELECT * FROM live_support WHERE room_id=? AND sender_id=? ORDER BY id DESC LIMIT 100", room_id, uid)
    combo = 1
    while combo < len(mine) and (mine[combo]["receiver_id"], mine[combo]["gift_id"], mine[combo]["amount"]) == (to, g and g["id"], amount) \
            and gap(mine[combo - 1]["created_at"], mine[combo]["created_at"]) <= COMBO_GAP:
        combo += 1
    total = lambda col, who: db.val(f"SELECT COALESCE(SUM(amount), 0) FROM live_support WHERE room_id=? AND {col}=?", room_id, who)
    mine_total = total("sender_id", uid)
    rank = 1 + db.val("SELECT COUNT(*) FROM (SELECT SUM(amount) AS t FROM live_support WHERE room_id=? GROUP BY sender_id) WHERE t>?",
                      room_id, mine_total)
    return {"status": "success", "message": req.t(f"Sent {amount:g} points to {rn}", f"تم إرسال {amount:g} نقطة إلى {rn}"),
            "sender_sc_balance": balance(uid, SC), "combo_count": combo, "sender_total_in_room": mine_total,
            "receiver_total_in_room": total("receiver_id", to), "supporter_rank": rank, "support_summary": support_summary(room_id)}

# ---------------------------------------------------------------- hands, moderation, relay, reports
@route("POST", "/api/live/rooms/{room_id}/hand")
def hand(req, room_id):
    uid = me(req, req.f("user_id", int))
    room(req, room_id)
    m = present(room_id, uid) or fail(403, req.t("Join the room first", "ادخل الغرفة أولاً"))
    if m["role"] != "listener":
        fail(400, req.t("You are already on the stage", "أنت على المنصة بالفعل"))
    db.run("UPDATE live_members SET hand_raised=? WHERE room_id=? AND user_id=?", 0 if m["hand_raised"] else 1, room_id, uid)
    return {"status": "success", "hand_raised": not m["hand_raised"], "roster": roster(room_id)}

FLAGS = {"mute_audio": ("is_muted_audio", 1), "unmute_audio": ("is_muted_audio", 0), "mute_video": ("is_muted_video", 1),
         "unmute_video": ("is_muted_video", 0), "ban_comment": ("is_comment_banned", 1), "unban_comment": ("is_comment_banned", 0),
         "make_admin": ("is_room_admin", 1), "remove_admin": ("is_room_admin", 0), "reject_hand": ("hand_raised", 0)}

@route("POST", "/api/live/rooms/{room_id}/moderate")
def moderate(req, room_id):
    uid, r = me(req, req.f("actor_id", int)), room(req, room_id)
    action, target = req.f("action"), req.f("target_user_id", int)
    t = member(room_id, target) or fail(404, req.t("This person is not in the room", "هذا الشخص ليس في الغرفة"))
    if not can_moderate(r, uid) or target == r["host_id"] or target == uid or (t["is_room_admin"] and r["host_id"] != uid) \
            or (action in ("make_admin", "remove_admin") and r["host_id"] != uid):
        fail(403, req.t("You can't do this", "لا يمكنك القيام بهذا"))
    where = (room_id, target)
    with db.tx():
        if action in FLAGS:
            col, v = FLAGS[action]
            db.run(f"UPDATE live_members SET {col}=? WHERE room_id=? AND user_id=?", v, *where)
        elif action == "promote":
            if not t["present"]:
                fail(404, req.t("This person is not in the room", "هذا الشخص ليس في الغرفة"))
            if t["role"] == "listener" and counts(room_id)[0] >= r["max_speakers"]:
                fail(409, req.t("The stage is full", "المنصة ممتلئة"))
            db.run("UPDATE live_members SET role='speaker', hand_raised=0, relay_avoid=NULL WHERE room_id=? AND user_id=?", *where)
        elif action == "demote":
            db.run("UPDATE live_members SET role='listener', is_muted_audio=0, is_muted_video=0 WHERE room_id=? AND user_id=?", *where)
        elif action in ("kick", "ban"):
            step_out(room_id, target, **({"is_banned": 1} if action == "ban" else {}))
        else:
            fail(400, req.t(f"Unknown action {action}", f"إجراء غير معروف {action}"))
        assign_relays(room_id)
    return {"status": "success", "roster": roster(room_id)}

@route("POST", "/api/live/rooms/{room_id}/relay-fallback")
def relay_fallback(req, room_id):
    uid = me(req, req.f("user_id", int))
    room(req, room_id)
    present(room_id, uid) or fail(403, req.t("Join the room first", "ادخل الغرفة أولاً"))
    with db.tx():
        db.run("UPDATE live_members SET relay_avoid=?, relay_parent_id=CASE WHEN relay_parent_id=? THEN NULL ELSE relay_parent_id END"
               " WHERE room_id=? AND user_id=?", req.f("failed_parent_id", int, None), req.f("failed_parent_id", int, 0), room_id, uid)
        assign_relays(room_id)
    m = member(room_id, uid)
    return {"status": "success", "relay_parent_id": m["relay_parent_id"], "backup_relay_id": m["backup_relay_id"]}

@route("POST", "/api/live/rooms/{room_id}/report")
def report(req, room_id):
    uid = me(req, req.f("reporter_id", int))
    room(req, room_id, live=False)
    cid, target = req.f("comment_id", int, None), req.f("reported_user_id", int, None)
    if cid:
        return add_report(req, "live_comment", cid, uid)
    return add_report(req, "live_user", target, uid) if target else add_report(req, "live_room", room_id, uid)

@ws_handler("live_webrtc_signal")
def ws_live_signal(uid, msg):
    """Relays WebRTC signalling between two members present in the same live room."""
    rid, to = int(msg.get("room_id") or 0), int(msg.get("to_user_id") or 0)
    if db.val("SELECT 1 FROM live_rooms WHERE id=? AND status='live'", rid) and present(rid, uid) and present(rid, to):
        relay(uid, msg)
