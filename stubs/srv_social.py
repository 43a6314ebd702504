# Stand-in backend, social endpoints: users and profiles, follows, blocks, privacy, uploads of avatar and
# cover, posts and feed, comments, likes and reactions, stories, notifications (pushed over the WebSocket).
# Loaded by stubs/server.py. Other modules may call notify(...) to create a notification.
import json, mimetypes, re, urllib.request
from html.parser import HTMLParser
from urllib.parse import urljoin, urlsplit
from server import (TS, base_url, check_secret, db, fail, hash_secret, me, media, now, push, route, save_upload,
                    store_upload, user_info, user_row, ws_handler, ws_signal)

SCHEMA = f"""
CREATE TABLE follows(follower_id INTEGER NOT NULL, following_id INTEGER NOT NULL, created_at TEXT DEFAULT {TS},
 PRIMARY KEY(follower_id, following_id));
CREATE TABLE blocks(blocker_id INTEGER NOT NULL, blocked_id INTEGER NOT NULL, created_at TEXT DEFAULT {TS},
 PRIMARY KEY(blocker_id, blocked_id));
CREATE TABLE not_interested(user_id INTEGER NOT NULL, target_id INTEGER NOT NULL, created_at TEXT DEFAULT {TS},
 PRIMARY KEY(user_id, target_id));
CREATE TABLE categories(id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_en TEXT, icon TEXT, parent_id INTEGER,
 sort_order INTEGER DEFAULT 0);
CREATE TABLE posts(id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, content TEXT NOT NULL DEFAULT '', image_url TEXT,
 video_url TEXT, category_id INTEGER, country TEXT, city TEXT, district TEXT, comment_privacy TEXT DEFAULT 'everyone',
 shared_post_id INTEGER, created_at TEXT DEFAULT {TS}, updated_at TEXT);
CREATE TABLE post_likes(post_id INTEGER NOT NULL, user_id INTEGER NOT NULL, emoji TEXT NOT NULL DEFAULT '❤️',
 created_at TEXT DEFAULT {TS}, PRIMARY KEY(post_id, user_id));
CREATE TABLE post_views(id INTEGER PRIMARY KEY, post_id INTEGER NOT NULL, user_id INTEGER NOT NULL DEFAULT 0,
 created_at TEXT DEFAULT {TS});
CREATE UNIQUE INDEX post_views_once ON post_views(post_id, user_id) WHERE user_id > 0;
CREATE TABLE post_shares(id INTEGER PRIMARY KEY, post_id INTEGER NOT NULL, user_id INTEGER NOT NULL, share_type TEXT,
 repost_id INTEGER, created_at TEXT DEFAULT {TS});
CREATE TABLE post_mutes(post_id INTEGER NOT NULL, user_id INTEGER NOT NULL, PRIMARY KEY(post_id, user_id));
CREATE TABLE reports(id INTEGER PRIMARY KEY, kind TEXT NOT NULL, target_id INTEGER NOT NULL, reporter_id INTEGER NOT NULL,
 reason TEXT NOT NULL, details TEXT, created_at TEXT DEFAULT {TS});
CREATE TABLE comments(id INTEGER PRIMARY KEY, post_id INTEGER NOT NULL, user_id INTEGER NOT NULL, parent_id INTEGER,
 content TEXT NOT NULL, is_hidden INTEGER DEFAULT 0, edited INTEGER DEFAULT 0, created_at TEXT DEFAULT {TS});
CREATE TABLE comment_reactions(comment_id INTEGER NOT NULL, user_id INTEGER NOT NULL, emoji TEXT NOT NULL,
 created_at TEXT DEFAULT {TS}, PRIMARY KEY(comment_id, user_id));
CREATE TABLE stories(id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, story_type TEXT NOT NULL, content TEXT DEFAULT '',
 media_url TEXT, bg_color TEXT DEFAULT '#1573D4', duration_sec INTEGER DEFAULT 6, hidden INTEGER DEFAULT 0,
 created_at TEXT DEFAULT {TS}, expires_at TEXT DEFAULT (strftime('%Y-%m-%dT%H:%M:%SZ','now','+1 day')));
CREATE TABLE story_views(story_id INTEGER NOT NULL, user_id INTEGER NOT NULL, viewed_at TEXT DEFAULT {TS},
 PRIMARY KEY(story_id, user_id));
CREATE TABLE story_likes(story_id INTEGER NOT NULL, user_id INTEGER NOT NULL, emoji TEXT NOT NULL DEFAULT '❤️',
 created_at TEXT DEFAULT {TS}, PRIMARY KEY(story_id, user_id));
CREATE TABLE story_comments(id INTEGER PRIMARY KEY, story_id INTEGER NOT NULL, user_id INTEGER NOT NULL, parent_id INTEGER,
 content TEXT NOT NULL, created_at TEXT DEFAULT {TS});
CREATE TABLE notifications(id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, type TEXT NOT NULL, message TEXT NOT NULL,
 actor_id INTEGER, post_id INTEGER, comment_id INTEGER, conversation_id INTEGER, story_id INTEGER, admin_message_id INTEGER,
 is_read INTEGER DEFAULT 0, created_at TEXT DEFAULT {TS});
"""
PRIVACY = ("everyone", "following", "mutual", "nobody")
HEART = "❤️"
VIDEO_SETTINGS = {"max_video_duration": 120, "max_video_size_mb": 100}
STORY_SETTINGS = {"max_video_duration_sec": 30, "max_video_size_mb": 15, "max_image_size_mb": 5, "max_text_length": 300,
                  "auto_hide_reports_limit": 3}
NOTES = {"like": ("{n} liked your post", "أعجب {n} بمنشورك"),
         "comment_like": ("{n} reacted to your comment", "تفاعل {n} مع تعليقك"),
         "comment": ("{n} commented on your post", "علّق {n} على منشورك"),
         "reply": ("{n} replied to your comment", "ردّ {n} على تعليقك"),
         "follow": ("{n} started following you", "بدأ {n} بمتابعتك"),
         "story_like": ("{n} liked your story", "أعجب {n} بقصتك"),
         "story_comment": ("{n} commented on your story", "علّق {n} على قصتك"),
         "message": ("{n} sent you a message", "أرسل لك {n} رسالة")}

def ok(req, en, ar, **extra):
    return {"status": "success", "message": req.t(en, ar), **extra}

def name(u):
    return u["display_name"] or u["username"]

def blocked(a, b):
    return bool(a and b and db.val("SELECT 1 FROM blocks WHERE (blocker_id=? AND blocked_id=?) OR (blocker_id=? AND blocked_id=?)",
                                   a, b, b, a))

def follows(a, b):
    return bool(a and b and db.val("SELECT 1 FROM follows WHERE follower_id=? AND following_id=?", a, b))

def target(req, uid):
    u = user_row(uid)
    return u or fail(404, req.t("User not found", "المستخدم غير موجود"))

def stored(url):
    """A media URL the app sends back, as stored: this server's URLs become their path."""
    if url and url.startswith(base_url()):
        return urlsplit(url).path
    return url or None

def page(req, default=20):
    return max(1, min(100, req.q("limit", int, default))), max(0, req.q("offset", int, 0))

def notify(user_id, type, actor_id=None, tmpl=None, message=None, post_id=None, comment_id=None, story_id=None,
           conversation_id=None, admin_message_id=None):
    """Stores a notification for user_id (in their language) and pushes it as new_notification; returns its id.
    Skipped for oneself, across a block, and for a post the user muted."""
    u, a = user_row(user_id), user_row(actor_id)
    if not u or (actor_id and (actor_id == user_id or blocked(user_id, actor_id))):
        return None
    if post_id and db.val("SELECT 1 FROM post_mutes WHERE post_id=? AND user_id=?", post_id, user_id):
        return None
    if message is None:
        en, ar = NOTES[tmpl or type]
        message = (en if u["preferred_lang"] == "en" else ar).format(n=name(a) if a else "")
    nid = db.run("INSERT INTO notifications(user_id, type, message, actor_id, post_id, comment_id, conversation_id, story_id,"
                 " admin_message_id) VALUES(?,?,?,?,?,?,?,?,?)", user_id, type, message, actor_id, post_id, comment_id,
                 conversation_id, story_id, admin_message_id).lastrowid
    n = notif_out(db.one(NOTIF_SQL + " WHERE n.id=?", nid))
    if type != "message":   # a chat message reaches the app as new_message (srv_chat); its notification is only listed
        push(user_id, {"event": "new_notification", "notif_type": type, "notification": n, **n})
    return nid

NOTIF_SQL = ("SELECT n.*, u.username AS a_username, u.display_name AS a_display, u.profile_image_url AS a_avatar "
             "FROM notifications n LEFT JOIN users u ON u.id=n.actor_id")

def notif_out(n):
    return {k: n[k] for k in ("id", "type", "message", "post_id", "comment_id", "conversation_id", "actor_id", "created_at",
                              "admin_message_id", "story_id")} | {
        "is_read": bool(n["is_read"]), "actor_username": n["a_display"] or n["a_username"], "actor_avatar": media(n["a_avatar"])}

# ---------------------------------------------------------------- users
def follow_user_out(u, viewer, reason=None):
    return {"id": u["id"], "public_id": u["public_id"] or "", "username": u["username"], "display_name": name(u),
            "profile_image_url": media(u["profile_image_url"]), "suggestion_reason": reason,
            "is_following": follows(viewer, u["id"]), "is_verified": bool(u["is_verified"])}

def birth_display(u):
    b, vis = u["birth_date"], u["birth_date_visibility"] or "hidden"
    return None if not b or vis == "hidden" else b if vis == "full" else b[5:]

@route("GET", "/api/users/search")
def search_users(req):
    viewer = me(req, req.q("current_user_id", int), required=False)
    limit, offset = page(req)
    like = f"%{req.q('query', str, '').strip()}%"
    rows = db.all("SELECT * FROM users WHERE is_active=1 AND id<>? AND (username LIKE ? OR display_name LIKE ? OR public_id=?)"
                  " AND id NOT IN (SELECT blocked_id FROM blocks WHERE blocker_id=?)"
                  " AND id NOT IN (SELECT blocker_id FROM blocks WHERE blocked_id=?) ORDER BY username LIMIT ? OFFSET ?",
                  viewer, like, like, req.q("query", str, "").strip(), viewer, viewer, limit + 1, offset)
    users = [{"id": u["id"], "public_id": u["public_id"] or "", "username": u["username"], "display_name": name(u),
              "email": u["email"] if u["id"] == viewer else "", "phone": None, "is_active": u["is_active"],
              "profile_image_url": media(u["profile_image_url"]), "is_verified": bool(u["is_verified"]),
              "job_title": u["job_title"]} for u in rows[:limit]]
    return {"status": "success", "users": users, "count": len(users), "has_more": len(rows) > limit}

def follow_list(req, user_id, col, other, hide_col):
    viewer = me(req, req.q("current_user_id", int), required=False)
    u = target(req, user_id)
    total = db.val(f"SELECT COUNT(*) FROM follows WHERE {col}=?", user_id)
    if u[hide_col] and viewer != user_id:
        return {"status": "success", "users": [], "count": total, "hidden": True, "has_more": False}
    limit, offset = page(req)
    rows = db.all(f"SELECT u.* FROM follows f JOIN users u ON u.id=f.{other} WHERE f.{col}=? AND u.is_active=1"
                  " ORDER BY f.created_at DESC LIMIT ? OFFSET ?", user_id, limit + 1, offset)
    return {"status": "success", "users": [follow_user_out(r, viewer) for r in rows[:limit]], "count": total,
            "hidden": False, "has_more": len(rows) > limit}

@route("GET", "/api/users/{user_id}/followers")
def followers(req, user_id):
    return follow_list(req, user_id, "following_id", "follower_id", "hide_followers")

@route("GET", "/api/users/{user_id}/following")
def following(req, user_id):
    return follow_list(req, user_id, "follower_id", "following_id", "hide_following")

@route("GET", "/api/users/{user_id}/follow-suggestions")
def suggestions(req, user_id):
    uid = me(req, req.q("current_user_id", int) or user_id, required=False) or user_id
    exclude = {int(x) for x in re.findall(r"-?\d+", req.q("exclude_ids", str, ""))}
    rows = db.all("SELECT u.*, (SELECT COUNT(*) FROM follows a JOIN follows b ON b.follower_id=a.following_id"
                  " WHERE a.follower_id=? AND b.following_id=u.id) AS mutual,"
                  " (SELECT COUNT(*) FROM follows WHERE following_id=u.id) AS fans,"
                  " EXISTS(SELECT 1 FROM follows WHERE follower_id=u.id AND following_id=?) AS follows_me"
                  " FROM users u WHERE u.id<>? AND u.is_active=1"
                  " AND u.id NOT IN (SELECT following_id FROM follows WHERE follower_id=?)"
                  " AND u.id NOT IN (SELECT blocked_id FROM blocks WHERE blocker_id=?)"
                  " AND u.id NOT IN (SELECT blocker_id FROM blocks WHERE blocked_id=?)"
                  " ORDER BY follows_me DESC, mutual DESC, fans DESC, u.id DESC", uid, uid, uid, uid, uid, uid)
    rows = [r for r in rows if r["id"] not in exclude][:max(1, min(50, req.q("limit", int, 12)))]
    out = []
    for r in rows:
        reason = (req.t("Follows you", "يتابعك") if r["follows_me"] else
                  req.t(f"Followed by {r['mutual']} people you follow", f"يتابعه {r['mutual']} ممن تتابعهم") if r["mutual"] else
                  req.t("Popular", "رائج") if r["fans"] else req.t("New here", "جديد هنا"))
        out.append(follow_user_out(r, uid, reason))
    return {"status": "success", "users": out, "count": len(out), "hidden": False, "has_more": False}

@route("POST|DELETE", "/api/users/{following_id}/follow")
def follow(req, following_id):
    uid, t = me(req, req.q("follower_id", int)), target(req, following_id)
    if req.method == "DELETE":
        db.run("DELETE FROM follows WHERE follower_id=? AND following_id=?", uid, following_id)
        return ok(req, "Unfollowed", "تم إلغاء المتابعة")
    if uid == following_id:
        fail(400, req.t("You can't follow yourself", "لا يمكنك متابعة نفسك"))
    if blocked(uid, following_id) or not t["is_active"]:
        fail(403, req.t("You can't follow this user", "لا يمكنك متابعة هذا المستخدم"))
    if db.run("INSERT OR IGNORE INTO follows(follower_id, following_id) VALUES(?,?)", uid, following_id).rowcount:
        notify(following_id, "follow", uid)
    return ok(req, "Following", "تمت المتابعة")

@route("POST|DELETE", "/api/users/{target_id}/not-interested")
def not_interested(req, target_id):
    uid = me(req, req.q("user_id", int))
    target(req, target_id)
    if req.method == "DELETE":
        db.run("DELETE FROM not_interested WHERE user_id=? AND target_id=?", uid, target_id)
        return ok(req, "Their posts will show again", "ستظهر منشوراته مجدداً")
    if uid == target_id:
        fail(400, req.t("Not possible for your own posts", "غير ممكن لمنشوراتك"))
    db.run("INSERT OR IGNORE INTO not_interested(user_id, target_id) VALUES(?,?)", uid, target_id)
    return ok(req, "You will see fewer posts like this", "سترى منشورات أقل من هذا المستخدم")

@route("POST|DELETE", "/api/users/{blocked_id}/block")
def block(req, blocked_id):
    uid = me(req, req.q("blocker_id", int))
    target(req, blocked_id)
    if req.method == "DELETE":
        db.run("DELETE FROM blocks WHERE blocker_id=? AND blocked_id=?", uid, blocked_id)
        return ok(req, "Unblocked", "تم إلغاء الحظر")
    if uid == blocked_id:
        fail(400, req.t("You can't block yourself", "لا يمكنك حظر نفسك"))
    with db.tx():
        db.run("INSERT OR IGNORE INTO blocks(blocker_id, blocked_id) VALUES(?,?)", uid, blocked_id)
        db.run("DELETE FROM follows WHERE (follower_id=? AND following_id=?) OR (follower_id=? AND following_id=?)",
               uid, blocked_id, blocked_id, uid)
    return ok(req, "Blocked", "تم الحظر")

@route("GET", "/api/users/{user_id}/blocked-list")
def blocked_list(req, user_id):
    uid = me(req, user_id)
    rows = db.all("SELECT u.* FROM blocks b JOIN users u ON u.id=b.blocked_id WHERE b.blocker_id=? ORDER BY b.created_at DESC", uid)
    return {"status": "success", "blocked": [{"id": u["id"], "display_name": name(u), "username": u["username"],
                                              "profile_image_url": media(u["profile_image_url"])} for u in rows]}

@route("POST", "/api/users/{reported_id}/report")
def report_user(req, reported_id):
    uid = me(req, req.f("reporter_id", int))
    target(req, reported_id)
    return add_report(req, "user", reported_id, uid)

def add_report(req, kind, target_id, uid):
    reason = req.f("reason").strip() or fail(422, req.t("Choose a reason", "اختر سبباً"))
    if db.val("SELECT 1 FROM reports WHERE kind=? AND target_id=? AND reporter_id=?", kind, target_id, uid):
        fail(409, req.t("You already reported this", "لقد أبلغت عن هذا مسبقاً"))
    db.run("INSERT INTO reports(kind, target_id, reporter_id, reason, details) VALUES(?,?,?,?,?)",
           kind, target_id, uid, reason, req.f("details", str, None))
    return ok(req, "Thanks, the report was sent", "شكراً، تم إرسال البلاغ")

@route("GET", "/api/users/{target_id}/profile")
def public_profile(req, target_id):
    viewer = me(req, req.q("current_user_id", int), required=False)
    u = target(req, target_id)
    if viewer != target_id and db.val("SELECT 1 FROM blocks WHERE blocker_id=? AND blocked_id=?", target_id, viewer):
        fail(403, req.t("This profile is not available", "هذا الملف غير متاح"))
    own = viewer == target_id
    return {"status": "success", "user": {
        "id": u["id"], "public_id": u["public_id"] if own or u["show_public_id"] else None, "username": u["username"],
        "display_name": name(u), "phone": u["phone"] if own else None, "bio": u["bio"], "location": u["location"],
        "public_phone": u["public_phone"], "job_title": u["job_title"], "website": u["website"],
        "social_links": json.loads(u["social_links"]) if u["social_links"] else None, "birth_date_display": birth_display(u),
        "is_verified": bool(u["is_verified"]), "pinned_post_id": u["pinned_post_id"], "is_active": u["is_active"],
        "created_at": u["created_at"], "is_following": follows(viewer, target_id),
        "followers_count": db.val("SELECT COUNT(*) FROM follows WHERE following_id=?", target_id),
        "following_count": db.val("SELECT COUNT(*) FROM follows WHERE follower_id=?", target_id),
        "profile_image_url": media(u["profile_image_url"]), "cover_image_url": media(u["cover_image_url"]),
        "show_public_id": bool(u["show_public_id"]),
        "posts_count": db.val("SELECT COUNT(*) FROM posts WHERE user_id=?", target_id)}}

@route("GET", "/api/user/profile/{user_id}")
def own_profile(req, user_id):
    u = user_row(me(req, user_id))
    return {"status": "success", "user": user_info(u) | {"birth_date_display": birth_display(u)}}

def set_image(req, col, kind):
    uid = me(req, req.q("user_id", int))
    path = save_upload(req, kinds=("image",), max_mb=10)
    db.run(f"UPDATE users SET {col}=? WHERE id=?", path, uid)
    return {"status": "success", "image_url": media(path),
            "message": req.t(f"{kind} updated", "تم تحديث الصورة")}

@route("POST", "/api/user/upload-avatar")
def upload_avatar(req):
    return set_image(req, "profile_image_url", "Photo")

@route("POST", "/api/user/upload-cover")
def upload_cover(req):
    return set_image(req, "cover_image_url", "Cover")

@route("DELETE", "/api/user/avatar/{user_id}")
def delete_avatar(req, user_id):
    db.run("UPDATE users SET profile_image_url=NULL WHERE id=?", me(req, user_id))
    return ok(req, "Photo removed", "تم حذف الصورة")

@route("DELETE", "/api/user/cover/{user_id}")
def delete_cover(req, user_id):
    db.run("UPDATE users SET cover_image_url=NULL WHERE id=?", me(req, user_id))
    return ok(req, "Cover removed", "تم حذف الغلاف")

@route("GET", "/api/user/has-pin/{user_id}")
def has_pin(req, user_id):
    return {"status": "success", "has_pin": bool(user_row(me(req, user_id))["pin_hash"])}

@route("POST", "/api/user/set-pin")
def set_pin(req):
    u = user_row(me(req, req.f("user_id", int)))
    if u["pw_hash"] and not check_secret(req.f("current_password", str, ""), u["pw_hash"], u["pw_salt"]):
        fail(400, req.t("The password is wrong", "كلمة المرور غير صحيحة"))
    pin = req.f("new_pin")
    if not re.fullmatch(r"\d{4,6}", pin):
        fail(422, req.t("The PIN must be 4 to 6 digits", "الرمز السري يجب أن يكون من 4 إلى 6 أرقام"))
    db.run("UPDATE users SET pin_hash=?, pin_salt=? WHERE id=?", *hash_secret(pin), u["id"])
    return ok(req, "PIN saved", "تم حفظ الرمز السري")

def username_problem(req, username, exclude=0):
    if not re.fullmatch(r"[A-Za-z0-9_.]{3,24}", username or ""):
        return 422, req.t("Use 3-24 letters, digits, _ or .", "استخدم من 3 إلى 24 حرفاً لاتينياً أو رقماً أو _ أو .")
    if db.val("SELECT 1 FROM users WHERE username=? AND id<>?", username, exclude or 0):
        return 409, req.t("This username is taken", "اسم المستخدم محجوز")
    return None

@route("GET", "/api/check-username")
def check_username(req):
    p = username_problem(req, req.q("username", str, "").strip(), req.q("exclude_user_id", int, 0))
    return {"status": "success", "available": p is None, "message": p[1] if p else req.t("Available", "متاح")}

@route("PUT", "/api/user/update")
def update_user(req):
    uid = me(req, req.f("user_id", int))
    username, phone = req.f("username", str, None), req.f("phone", str, None)
    if username is not None:
        p = username_problem(req, username.strip(), uid)
        if p:
            fail(*p)
        db.run("UPDATE users SET username=? WHERE id=?", username.strip(), uid)
    if phone is not None:
        if phone.strip() and not re.fullmatch(r"\+?[0-9 ]{6,20}", phone.strip()):
            fail(422, req.t("The phone number is not valid", "رقم الهاتف غير صالح"))
        db.run("UPDATE users SET phone=? WHERE id=?", phone.strip() or None, uid)
    return ok(req, "Saved", "تم الحفظ", user=user_info(user_row(uid)))

@route("PUT", "/api/user/display-name")
def display_name(req):
    uid, dn = me(req, req.f("user_id", int)), req.f("display_name").strip()
    if not 1 <= len(dn) <= 50:
        fail(422, req.t("The name must be 1 to 50 characters", "الاسم يجب أن يكون من 1 إلى 50 حرفاً"))
    db.run("UPDATE users SET display_name=? WHERE id=?", dn, uid)
    return ok(req, "Name updated", "تم تحديث الاسم")

@route("PUT", "/api/user/profile")
def update_profile(req):
    uid = me(req, req.f("user_id", int))
    sets = {}
    for k in ("display_name", "bio", "location", "public_phone", "job_title", "website", "birth_date", "birth_date_visibility"):
        v = req.f(k, str, None)
        if v is not None:
            sets[k] = v.strip() or None
    if "display_name" in sets and not sets["display_name"]:
        fail(422, req.t("The name can't be empty", "لا يمكن أن يكون الاسم فارغاً"))
    if sets.get("birth_date") and not re.fullmatch(r"\d{4}-\d{2}-\d{2}", sets["birth_date"]):
        fail(422, req.t("The birth date must look like 1990-05-31", "تاريخ الميلاد يجب أن يكون بالشكل 1990-05-31"))
    if "birth_date_visibility" in sets and sets["birth_date_visibility"] not in ("hidden", "day_month", "full"):
        fail(422, req.t("Unknown birth date visibility", "خيار إظهار تاريخ الميلاد غير معروف"))
    links = req.f("social_links", dict, None)
    if links is not None:
        sets["social_links"] = json.dumps({k: v for k, v in links.items() if v}, ensure_ascii=False) if links else None
    for k, v in sets.items():
        db.run(f"UPDATE users SET {k}=? WHERE id=?", v, uid)
    return ok(req, "Profile saved", "تم حفظ الملف الشخصي", user=user_info(user_row(uid)))

@route("POST", "/api/user/pinned-post")
def pin_post(req):
    uid, pid = me(req, req.f("user_id", int)), req.f("post_id", int, None)
    if pid and not db.val("SELECT 1 FROM posts WHERE id=? AND user_id=?", pid, uid):
        fail(404, req.t("Post not found", "المنشور غير موجود"))
    db.run("UPDATE users SET pinned_post_id=? WHERE id=?", pid, uid)
    return ok(req, "Post pinned" if pid else "Post unpinned", "تم تثبيت المنشور" if pid else "تم إلغاء التثبيت", pinned_post_id=pid)

PRIVACY_BOOLS = ("hide_following", "hide_followers", "allow_voice_calls", "allow_video_calls", "allow_voice_messages",
                 "allow_video_messages")

@route("GET|PUT", "/api/user/privacy/{user_id}")
def privacy(req, user_id):
    uid = me(req, user_id)
    if req.method == "PUT":
        for k in PRIVACY_BOOLS:
            if req.f(k, bool, None) is not None:
                db.run(f"UPDATE users SET {k}=? WHERE id=?", int(req.f(k, bool)), uid)
        cp, bv = req.f("default_comment_privacy", str, None), req.f("birth_date_visibility", str, None)
        if cp is not None:
            cp in PRIVACY or fail(422, req.t("Unknown comment privacy", "خيار التعليق غير معروف"))
            db.run("UPDATE users SET default_comment_privacy=? WHERE id=?", cp, uid)
        if bv is not None:
            bv in ("hidden", "day_month", "full") or fail(422, req.t("Unknown birth date visibility", "خيار غير معروف"))
            db.run("UPDATE users SET birth_date_visibility=? WHERE id=?", bv, uid)
        return ok(req, "Privacy settings saved", "تم حفظ إعدادات الخصوصية")
    u = user_row(uid)
    return {"status": "success", **{k: bool(u[k]) for k in PRIVACY_BOOLS},
            "default_comment_privacy": u["default_comment_privacy"], "birth_date_visibility": u["birth_date_visibility"]}

@route("PUT", "/api/user/comment-privacy")
def comment_privacy(req):
    uid, cp = me(req, req.f("user_id", int)), req.f("default_comment_privacy")
    cp in PRIVACY or fail(422, req.t("Unknown comment privacy", "خيار التعليق غير معروف"))
    db.run("UPDATE users SET default_comment_privacy=? WHERE id=?", cp, uid)
    return ok(req, "Saved", "تم الحفظ")

@route("POST", "/api/user/block-all-chat")
def block_all_chat(req):
    on = req.q("block", bool, False)
    db.run("UPDATE users SET block_all_chat=? WHERE id=?", int(on), me(req, req.q("user_id", int)))
    return ok(req, "New chats are blocked" if on else "New chats are allowed",
              "تم منع المحادثات الجديدة" if on else "تم السماح بالمحادثات الجديدة")

@route("GET", "/api/user/block-all-chat/{user_id}")
def block_all_status(req, user_id):
    return {"status": "success", "block_all": bool(user_row(me(req, user_id))["block_all_chat"])}

@ws_handler("call_offer")
def ws_call_offer(uid, msg):
    callee = user_row(int(msg.get("to_user_id") or 0))
    video = msg.get("call_type") == "video"
    if callee and blocked(uid, callee["id"]):
        push(uid, {"event": "call_rejected", "from_user_id": callee["id"], "reason": "blocked"})
    elif callee and not callee["allow_video_calls" if video else "allow_voice_calls"]:
        push(uid, {"event": "call_rejected", "from_user_id": callee["id"], "reason": "disabled"})
    else:
        ws_signal(uid, msg)

# ---------------------------------------------------------------- posts
POST_SQL = ("SELECT p.*, u.username AS a_username, u.display_name AS a_display, u.profile_image_url AS a_avatar,"
            " u.is_verified AS a_verified, u.pinned_post_id AS a_pinned FROM posts p JOIN users u ON u.id=p.user_id")
VISIBLE = (" u.is_active=1 AND p.user_id NOT IN (SELECT blocked_id FROM blocks WHERE blocker_id=?)"
           " AND p.user_id NOT IN (SELECT blocker_id FROM blocks WHERE blocked_id=?)")

def category(req, cid):
    c = db.one("SELECT * FROM categories WHERE id=?", cid) if cid else None
    return (c["name_en"] or c["name"] if req.lang == "en" else c["name"], c["icon"]) if c else (None, None)

PREVIEWS = {}   # url -> its preview: each page is fetched once, as a backend keeps its previews

class PageMeta(HTMLParser):
    """A page's <meta property|name=... content=...> values and its <title>."""
    def __init__(self):
        super().__init__()
        self.meta, self.title, self.in_title = {}, "", False

    def handle_starttag(self, tag, attrs):
        a = dict(attrs)
        if tag == "meta" and a.get("content"):
            self.meta.setdefault((a.get("property") or a.get("name") or "").lower(), a["content"].strip())
        self.in_title = tag == "title"

    def handle_endtag(self, tag):
        self.in_title = False

    def handle_data(self, data):
        if self.in_title:
            self.title += data

def fetch(url, limit):
    with urllib.request.urlopen(urllib.request.Request(url, headers={"User-Agent": "link-preview"}), timeout=4) as r:
        return r.headers.get_content_type(), r.read(limit)

def preview_image(url):
    """The page's image, kept among the uploads (the app shows https and /uploads/ images only)."""
    try:
        ctype, data = fetch(url, 5 << 20)
    except Exception:
        return url if url.startswith("https://") else None
    return store_upload(data, mimetypes.guess_extension(ctype) or ".img") if ctype.startswith("image/") else None

def link_preview(text):
    """The first link's card from the page's og: tags (or its <title>); the domain alone when the page can't be read."""
    m = re.search(r"https?://[^\s<>\"']+", text or "")
    if not m:
        return None
    url = m.group(0)
    if url not in PREVIEWS:
        host = urlsplit(url).hostname or ""
        lp = {"url": url, "domain": host, "site_name": host, "title": None, "description": None, "image_url": None,
              "type": "link", "is_fallback": True}
        try:
            ctype, body = fetch(url, 512 << 10)
            if ctype == "text/html":
                page = PageMeta()
                page.feed(body.decode("utf-8", "replace"))
                meta, title = page.meta, page.meta.get("og:title") or page.title.strip() or None
                image = meta.get("og:image")
                lp.update(title=title, description=meta.get("og:description") or meta.get("description"),
                          site_name=meta.get("og:site_name") or host, is_fallback=title is None,
                          image_url=preview_image(urljoin(url, image)) if image else None,
                          type="video" if meta.get("og:type", "").startswith("video") else "link")
        except Exception:
            pass
        PREVIEWS[url] = lp
    return PREVIEWS[url]

def post_counts(pid):
    return {"likes_count": db.val("SELECT COUNT(*) FROM post_likes WHERE post_id=?", pid),
            "comments_count": db.val("SELECT COUNT(*) FROM comments WHERE post_id=?", pid),
            "views_count": db.val("SELECT COUNT(*) FROM post_views WHERE post_id=?", pid),
            "shares_count": db.val("SELECT COUNT(*) FROM post_shares WHERE post_id=?", pid)}

def summary(table, key, id):
    return db.all(f"SELECT emoji, COUNT(*) AS count FROM {table} WHERE {key}=? GROUP BY emoji ORDER BY count DESC, emoji", id)

def comment_block(req, p, uid):
    """Why uid may not comment on post p (None: allowed)."""
    author, cp = p["user_id"], p["comment_privacy"] or "everyone"
    if not uid or uid == author:
        return None
    if blocked(uid, author):
        return req.t("You can't comment on this post", "لا يمكنك التعليق على هذا المنشور")
    if cp == "nobody":
        return req.t("Comments are turned off for this post", "التعليقات مغلقة على هذا المنشور")
    if cp == "following" and not follows(author, uid):
        return req.t("Only people the author follows can comment", "التعليق متاح فقط لمن يتابعهم صاحب المنشور")
    if cp == "mutual" and not (follows(author, uid) and follows(uid, author)):
        return req.t("Only mutual followers can comment", "التعليق متاح فقط للمتابَعين المتبادلين")
    return None

def shared_out(req, pid):
    p = db.one(POST_SQL + " WHERE p.id=?", pid) if pid else None
    if not p:
        return None
    return {"id": p["id"], "user_id": p["user_id"], "username": p["a_display"] or p["a_username"], "content": p["content"],
            "image_url": media(p["image_url"]), "video_url": media(p["video_url"]), "created_at": p["created_at"],
            "profile_image_url": media(p["a_avatar"]), "category_name": category(req, p["category_id"])[0],
            "country": p["country"], "city": p["city"], "district": p["district"], **post_counts(pid),
            "link_preview": link_preview(p["content"]), "is_verified": bool(p["a_verified"])}

def post_out(req, p, viewer):
    mine = db.val("SELECT emoji FROM post_likes WHERE post_id=? AND user_id=?", p["id"], viewer) if viewer else None
    cname, cicon = category(req, p["category_id"])
    why = comment_block(req, p, viewer)
    return {"id": p["id"], "user_id": p["user_id"], "username": p["a_display"] or p["a_username"], "content": p["content"],
            "image_url": media(p["image_url"]), "video_url": media(p["video_url"]), "created_at": p["created_at"],
            **post_counts(p["id"]), "is_liked_by_me": mine is not None, "my_reaction": mine,
            "reaction_summary": summary("post_likes", "post_id", p["id"]), "can_edit": viewer == p["user_id"],
            "can_delete": viewer == p["user_id"], "is_following": follows(viewer, p["user_id"]),
            "profile_image_url": media(p["a_avatar"]), "category_id": p["category_id"], "category_name": cname,
            "category_icon": cicon, "country": p["country"], "city": p["city"], "district": p["district"],
            "comment_privacy": p["comment_privacy"] or "everyone", "can_comment": why is None,
            "comment_restriction_reason": why, "shared_post_id": p["shared_post_id"],
            "link_preview": link_preview(p["content"]), "shared_post": shared_out(req, p["shared_post_id"]),
            "is_verified": bool(p["a_verified"]), "is_pinned": p["a_pinned"] == p["id"]}

def get_post(req, pid, viewer=0):
    p = db.one(POST_SQL + " WHERE p.id=?", pid) or fail(404, req.t("Post not found", "المنشور غير موجود"))
    if viewer and blocked(viewer, p["user_id"]):
        fail(403, req.t("This post is not available", "هذا المنشور غير متاح"))
    return p

def post_list(req, viewer, where, params, order="p.created_at DESC, p.id DESC", default=20):
    limit, offset = page(req, default)
    rows = db.all(f"{POST_SQL} WHERE {VISIBLE} AND {where} ORDER BY {order} LIMIT ? OFFSET ?",
                  viewer, viewer, *params, limit, offset)
    posts = [post_out(req, p, viewer) for p in rows]
    return {"status": "success", "posts": posts, "count": len(posts)}

FEED = " p.user_id NOT IN (SELECT target_id FROM not_interested WHERE user_id=?)"

def category_ids(cid):
    return [cid] + [r["id"] for r in db.all("SELECT id FROM categories WHERE parent_id=?", cid)]

@route("GET", "/api/posts")
def feed(req):
    viewer = me(req, req.q("user_id", int), required=False)
    where, params = FEED, [viewer]
    cid = req.q("category_id", int)
    if cid:
        ids = category_ids(cid)
        where += f" AND p.category_id IN ({','.join('?' * len(ids))})"
        params += ids
    order = {"oldest": "p.created_at ASC, p.id ASC",
             "popular": "((SELECT COUNT(*) FROM post_likes WHERE post_id=p.id) + (SELECT COUNT(*) FROM comments WHERE"
                        " post_id=p.id) + (SELECT COUNT(*) FROM post_shares WHERE post_id=p.id)) DESC, p.created_at DESC"
             }.get(req.q("sort", str, "newest"), "p.created_at DESC, p.id DESC")
    return post_list(req, viewer, where, params, order, 15)

@route("GET", "/api/posts/search")
def search_posts(req):
    viewer = me(req, req.q("user_id", int), required=False)
    where, params = "1", []
    text = req.q("query", str, "").strip()
    if text:
        where += " AND (p.content LIKE ? OR u.username LIKE ? OR u.display_name LIKE ?)"
        params += [f"%{text}%"] * 3
    if req.q("category_id", int):
        ids = category_ids(req.q("category_id", int))
        where += f" AND p.category_id IN ({','.join('?' * len(ids))})"
        params += ids
    for k in ("country", "city", "district"):
        if req.q(k, str, "").strip():
            where += f" AND p.{k}=? COLLATE NOCASE"
            params.append(req.q(k).strip())
    return post_list(req, viewer, where, params)

@route("GET", "/api/users/{target_id}/posts")
def user_posts(req, target_id):
    viewer = me(req, req.q("current_user_id", int), required=False)
    target(req, target_id)
    if viewer != target_id and db.val("SELECT 1 FROM blocks WHERE blocker_id=? AND blocked_id=?", target_id, viewer):
        fail(403, req.t("This profile is not available", "هذا الملف غير متاح"))
    limit, offset = page(req)
    rows = db.all(POST_SQL + " WHERE p.user_id=? ORDER BY p.created_at DESC, p.id DESC LIMIT ? OFFSET ?", target_id, limit, offset)
    posts = [post_out(req, p, viewer) for p in rows]
    return {"status": "success", "posts": posts, "count": len(posts)}

@route("GET", "/api/videos/feed")
def videos_feed(req):
    viewer = me(req, req.q("user_id", int), required=False)
    limit, offset = page(req)
    start = req.q("start_post_id", int, 0)
    rows = db.all(f"{POST_SQL} WHERE {VISIBLE} AND {FEED} AND p.video_url IS NOT NULL AND p.video_url<>''"
                  " ORDER BY p.id=? DESC, p.created_at DESC, p.id DESC LIMIT ? OFFSET ?", viewer, viewer, viewer, start, limit, offset)
    posts = [post_out(req, p, viewer) for p in rows]
    return {"status": "success", "posts": posts, "count": len(posts)}

@route("GET", "/api/categories")
def categories(req):
    rows = db.all("SELECT * FROM categories ORDER BY sort_order, id")

    def out(c):
        return {"id": c["id"], "name": (c["name_en"] or c["name"]) if req.lang == "en" else c["name"], "icon": c["icon"],
                "parent_id": c["parent_id"], "sort_order": c["sort_order"],
                "children": [out(k) for k in rows if k["parent_id"] == c["id"]]}
    return {"status": "success", "columns": 3, "categories": [out(c) for c in rows if not c["parent_id"]]}

def post_fields(req, uid, creating):
    cid = req.f("category_id", int, None)
    if cid and not db.val("SELECT 1 FROM categories WHERE id=?", cid):
        fail(422, req.t("Unknown category", "تصنيف غير معروف"))
    cp = req.f("comment_privacy", str, None)
    if cp is not None and cp not in PRIVACY:
        fail(422, req.t("Unknown comment privacy", "خيار التعليق غير معروف"))
    if creating and cp is None:
        cp = user_row(uid)["default_comment_privacy"] or "everyone"
    return cid, cp

@route("POST", "/api/posts")
def create_post(req):
    uid = me(req, req.f("user_id", int))
    content = req.f("content", str, "").strip()
    img, vid = stored(req.f("image_url", str, None)), stored(req.f("video_url", str, None))
    if not (content or img or vid):
        fail(422, req.t("The post is empty", "المنشور فارغ"))
    cid, cp = post_fields(req, uid, True)
    pid = db.run("INSERT INTO posts(user_id, content, image_url, video_url, category_id, country, city, district,"
                 " comment_privacy) VALUES(?,?,?,?,?,?,?,?,?)", uid, content, img, vid, cid, req.f("country", str, None),
                 req.f("city", str, None), req.f("district", str, None), cp).lastrowid
    return ok(req, "Post published", "تم نشر المنشور", post_id=pid)

@route("POST", "/api/posts/upload-image")
def upload_post_image(req):
    me(req)
    return {"status": "success", "image_url": media(save_upload(req, kinds=("image",), max_mb=10))}

@route("POST", "/api/posts/upload-video")
def upload_post_video(req):
    me(req)
    return {"status": "success", "video_url": media(save_upload(req, kinds=("video",), max_mb=VIDEO_SETTINGS["max_video_size_mb"]))}


@route("GET", "/api/admin/video/settings")
def video_settings(req):
    return {"status": "success", **VIDEO_SETTINGS}

@route("GET", "/api/posts/{post_id}")
def post_details(req, post_id):
    viewer = me(req, req.q("user_id", int), required=False)
    return {"status": "success", "post": post_out(req, get_post(req, post_id, viewer), viewer)}

@route("PUT", "/api/posts/{post_id}/edit")
def edit_post(req, post_id):
    uid, p = me(req, req.f("user_id", int)), get_post(req, post_id)
    if p["user_id"] != uid:
        fail(403, req.t("You can only edit your own posts", "يمكنك تعديل منشوراتك فقط"))
    cid, cp = post_fields(req, uid, False)
    content = req.f("content", str, "").strip()
    img, vid = (stored(req.f("image_url", str, None)), stored(req.f("video_url", str, None))) \
        if req.f("update_media", bool, False) else (p["image_url"], p["video_url"])
    if not (content or img or vid or p["shared_post_id"]):
        fail(422, req.t("The post is empty", "المنشور فارغ"))
    with db.tx():
        db.run("UPDATE posts SET content=?, image_url=?, video_url=?, comment_privacy=COALESCE(?, comment_privacy), updated_at=?"
               " WHERE id=?", content, img, vid, cp, now(), post_id)
        if req.f("update_category", bool, True):
            db.run("UPDATE posts SET category_id=? WHERE id=?", cid, post_id)
        if req.f("update_location", bool, True):
            db.run("UPDATE posts SET country=?, city=?, district=? WHERE id=?", req.f("country", str, None),
                   req.f("city", str, None), req.f("district", str, None), post_id)
    return ok(req, "Post updated", "تم تعديل المنشور")

@route("DELETE", "/api/posts/{post_id}")
def delete_post(req, post_id):
    uid, p = me(req, req.q("user_id", int)), get_post(req, post_id)
    if p["user_id"] != uid:
        fail(403, req.t("You can only delete your own posts", "يمكنك حذف منشوراتك فقط"))
    with db.tx():
        for sql in ("DELETE FROM comment_reactions WHERE comment_id IN (SELECT id FROM comments WHERE post_id=?)",
                    "DELETE FROM comments WHERE post_id=?", "DELETE FROM post_likes WHERE post_id=?",
                    "DELETE FROM post_views WHERE post_id=?", "DELETE FROM post_mutes WHERE post_id=?",
                    "DELETE FROM post_shares WHERE post_id=? OR repost_id=?", "DELETE FROM posts WHERE id=?",
                    "UPDATE users SET pinned_post_id=NULL WHERE pinned_post_id=?"):
            db.run(sql, *[post_id] * sql.count("?"))
    return ok(req, "Post deleted", "تم حذف المنشور")

@route("POST", "/api/posts/{post_id}/share")
def share_post(req, post_id):
    uid, p = me(req, req.f("user_id", int)), get_post(req, post_id, req.uid or req.f("user_id", int, 0))
    root = p["shared_post_id"] or p["id"]
    kind = req.f("share_type", str, "repost")
    repost = None
    with db.tx():
        if kind == "repost":
            cp = req.f("comment_privacy", str, "everyone")
            cp in PRIVACY or fail(422, req.t("Unknown comment privacy", "خيار التعليق غير معروف"))
            repost = db.run("INSERT INTO posts(user_id, content, shared_post_id, comment_privacy) VALUES(?,?,?,?)",
                            uid, req.f("content", str, "").strip(), root, cp).lastrowid
        db.run("INSERT INTO post_shares(post_id, user_id, share_type, repost_id) VALUES(?,?,?,?)", root, uid, kind, repost)
    return {"status": "success", "message": req.t("Shared to your profile", "تمت المشاركة في ملفك") if repost else req.t("Shared", "تمت المشاركة"),
            "shared_post_id": repost, "root_post_id": root, "share_url": f"{base_url()}/post/{root}",
            "shares_count": db.val("SELECT COUNT(*) FROM post_shares WHERE post_id=?", root)}

@route("POST", "/api/posts/views")
def record_views(req):
    viewer = me(req, req.f("user_id", int, 0), required=False)
    views = {}
    for pid in req.f("post_ids", list)[:200]:
        if isinstance(pid, int) and db.val("SELECT 1 FROM posts WHERE id=?", pid):
            db.run("INSERT OR IGNORE INTO post_views(post_id, user_id) VALUES(?,?)", pid, viewer)
            views[str(pid)] = db.val("SELECT COUNT(*) FROM post_views WHERE post_id=?", pid)
    return {"status": "success", "views": views}

@route("GET", "/api/posts/{post_id}/is-muted")
def is_muted(req, post_id):
    uid = me(req, req.q("user_id", int))
    get_post(req, post_id)
    return {"status": "success", "muted": bool(db.val("SELECT 1 FROM post_mutes WHERE post_id=? AND user_id=?", post_id, uid))}

@route("POST|DELETE", "/api/posts/{post_id}/mute")
def mute(req, post_id):
    uid = me(req, req.q("user_id", int))
    get_post(req, post_id)
    if req.method == "POST":
        db.run("INSERT OR IGNORE INTO post_mutes(post_id, user_id) VALUES(?,?)", post_id, uid)
        return ok(req, "Notifications for this post are muted", "تم كتم إشعارات هذا المنشور")
    db.run("DELETE FROM post_mutes WHERE post_id=? AND user_id=?", post_id, uid)
    return ok(req, "Notifications for this post are on", "تم تفعيل إشعارات هذا المنشور")

@route("POST", "/api/posts/{post_id}/report")
def report_post(req, post_id):
    uid, p = me(req, req.f("user_id", int)), get_post(req, post_id)
    if p["user_id"] == uid:
        fail(400, req.t("You can't report your own post", "لا يمكنك الإبلاغ عن منشورك"))
    return add_report(req, "post", post_id, uid)

def toggle(table, key, item_id, uid, emoji):
    """Like/reaction rule: same emoji again removes it, another emoji replaces it. Returns (action, my_emoji)."""
    cur = db.val(f"SELECT emoji FROM {table} WHERE {key}=? AND user_id=?", item_id, uid)
    if cur is not None and cur == emoji:
        db.run(f"DELETE FROM {table} WHERE {key}=? AND user_id=?", item_id, uid)
        return "removed", None
    db.run(f"INSERT OR REPLACE INTO {table}({key}, user_id, emoji) VALUES(?,?,?)", item_id, uid, emoji)
    return ("changed" if cur else "added"), emoji

@route("POST", "/api/posts/{post_id}/like")
def like_post(req, post_id):
    uid = me(req, req.f("user_id", int))
    p = get_post(req, post_id, uid)
    action, mine = toggle("post_likes", "post_id", post_id, uid, req.f("emoji", str, None) or HEART)
    if action == "added":
        notify(p["user_id"], "like", uid, post_id=post_id)
    return {"status": "success", "action": {"added": "liked", "removed": "unliked"}.get(action, action),
            "is_liked_by_me": mine is not None, "my_reaction": mine,
            "likes_count": db.val("SELECT COUNT(*) FROM post_likes WHERE post_id=?", post_id),
            "reaction_summary": summary("post_likes", "post_id", post_id)}

def likers(req, table, key, item_id, viewer):
    limit, offset = page(req)
    rows = db.all(f"SELECT l.emoji, l.created_at, u.* FROM {table} l JOIN users u ON u.id=l.user_id WHERE l.{key}=?"
                  " ORDER BY l.created_at DESC, u.id LIMIT ? OFFSET ?", item_id, limit, offset)
    total = db.val(f"SELECT COUNT(*) FROM {table} WHERE {key}=?", item_id)
    return {"status": "success", "total": total, "offset": offset, "limit": limit, "has_more": offset + len(rows) < total,
            "reaction_summary": summary(table, key, item_id),
            "likes": [{"user_id": u["id"], "username": name(u), "user_handle": u["username"],
                       "profile_image_url": media(u["profile_image_url"]), "emoji": u["emoji"], "liked_at": u["created_at"],
                       "is_following": follows(viewer, u["id"]), "is_self": u["id"] == viewer} for u in rows]}

@route("GET", "/api/posts/{post_id}/likes")
def post_likes(req, post_id):
    viewer = me(req, req.q("user_id", int), required=False)
    get_post(req, post_id, viewer)
    return likers(req, "post_likes", "post_id", post_id, viewer)

# ---------------------------------------------------------------- comments
COMMENT_SQL = ("SELECT c.*, u.username AS a_username, u.display_name AS a_display, u.profile_image_url AS a_avatar"
               " FROM comments c JOIN users u ON u.id=c.user_id")

def comment_out(c, viewer, depth=0, reply_to=None):
    reacts = db.all("SELECT emoji, user_id FROM comment_reactions WHERE comment_id=? ORDER BY created_at", c["id"])
    groups = {}
    for r in reacts:
        groups.setdefault(r["emoji"], []).append(r["user_id"])
    return {"id": c["id"], "user_id": c["user_id"], "post_id": c["post_id"], "parent_id": c["parent_id"],
            "content": c["content"], "created_at": c["created_at"], "is_hidden": bool(c["is_hidden"]),
            "edited": bool(c["edited"]), "username": c["a_display"] or c["a_username"], "reply_to_username": reply_to,
            "depth": depth, "profile_image_url": media(c["a_avatar"]),
            "reactions": sorted(({"emoji": e, "count": len(ids), "user_ids": ids} for e, ids in groups.items()),
                                key=lambda r: -r["count"]),
            "my_reaction": next((r["emoji"] for r in reacts if r["user_id"] == viewer), None), "likes_count": len(reacts)}

def get_comment(req, cid):
    return db.one(COMMENT_SQL + " WHERE c.id=?", cid) or fail(404, req.t("Comment not found", "التعليق غير موجود"))

def reply_to_name(c):
    p = db.one(COMMENT_SQL + " WHERE c.id=?", c["parent_id"]) if c["parent_id"] else None
    return (p["a_display"] or p["a_username"]) if p else None

@route("GET", "/api/posts/{post_id}/comments")
def list_comments(req, post_id):
    viewer = me(req, req.q("user_id", int), required=False)
    p = get_post(req, post_id, viewer)
    rows = db.all(COMMENT_SQL + " WHERE c.post_id=? ORDER BY c.created_at, c.id", post_id)
    kids, names = {}, {c["id"]: c["a_display"] or c["a_username"] for c in rows}
    for c in rows:
        kids.setdefault(c["parent_id"] if c["parent_id"] in names else None, []).append(c)
    out = []

    def walk(parent, depth):
        for c in kids.get(parent, []):
            if c["is_hidden"] and viewer not in (p["user_id"], c["user_id"]):
                continue
            if viewer and blocked(viewer, c["user_id"]):
                continue
            out.append(comment_out(c, viewer, depth, names.get(c["parent_id"])))
            walk(c["id"], depth + 1)
    walk(None, 0)
    return {"status": "success", "comments": out}

@route("GET", "/api/comments/{comment_id}")
def comment_details(req, comment_id):
    c = get_comment(req, comment_id)
    depth, cur = 0, c
    while cur["parent_id"] and depth < 50:
        cur = db.one("SELECT * FROM comments WHERE id=?", cur["parent_id"]) or {"parent_id": None}
        depth += 1
    return {"status": "success", "comment": comment_out(c, req.uid or 0, depth, reply_to_name(c))}

def add_comment_row(req, uid, p, parent=None):
    why = comment_block(req, p, uid)
    if why:
        fail(403, why)
    content = req.f("content", str, "").strip() or fail(422, req.t("The comment is empty", "التعليق فارغ"))
    cid = db.run("INSERT INTO comments(post_id, user_id, parent_id, content) VALUES(?,?,?,?)",
                 p["id"], uid, parent["id"] if parent else None, content).lastrowid
    if parent and parent["user_id"] != uid:
        notify(parent["user_id"], "comment", uid, tmpl="reply", post_id=p["id"], comment_id=cid)
    if not parent or parent["user_id"] != p["user_id"]:
        notify(p["user_id"], "comment", uid, post_id=p["id"], comment_id=cid)
    return ok(req, "Comment added", "تمت إضافة التعليق", comment_id=cid)

@route("POST", "/api/posts/{post_id}/comments")
def add_comment(req, post_id):
    uid = me(req, req.f("user_id", int))
    return add_comment_row(req, uid, get_post(req, post_id))

@route("POST", "/api/comments/{comment_id}/reply")
def reply_comment(req, comment_id):
    uid, parent = me(req, req.f("user_id", int)), get_comment(req, comment_id)
    return add_comment_row(req, uid, get_post(req, parent["post_id"]), parent)

@route("PUT", "/api/comments/{comment_id}/edit")
def edit_comment(req, comment_id):
    uid, c = me(req, req.f("user_id", int)), get_comment(req, comment_id)
    if c["user_id"] != uid:
        fail(403, req.t("You can only edit your own comments", "يمكنك تعديل تعليقاتك فقط"))
    content = req.f("content", str, "").strip() or fail(422, req.t("The comment is empty", "التعليق فارغ"))
    db.run("UPDATE comments SET content=?, edited=1 WHERE id=?", content, comment_id)
    return ok(req, "Comment updated", "تم تعديل التعليق")

@route("DELETE", "/api/comments/{comment_id}")
def delete_comment(req, comment_id):
    uid, c = me(req, req.q("user_id", int)), get_comment(req, comment_id)
    owner = db.val("SELECT user_id FROM posts WHERE id=?", c["post_id"])
    if uid not in (c["user_id"], owner):
        fail(403, req.t("You can't delete this comment", "لا يمكنك حذف هذا التعليق"))
    ids, frontier = [comment_id], [comment_id]
    while frontier:
        frontier = [r["id"] for r in db.all(f"SELECT id FROM comments WHERE parent_id IN ({','.join('?' * len(frontier))})", *frontier)]
        ids += frontier
    marks = ",".join("?" * len(ids))
    with db.tx():
        db.run(f"DELETE FROM comment_reactions WHERE comment_id IN ({marks})", *ids)
        db.run(f"DELETE FROM comments WHERE id IN ({marks})", *ids)
    return ok(req, "Comment deleted", "تم حذف التعليق")

@route("POST", "/api/comments/{comment_id}/hide")
def hide_comment(req, comment_id):
    uid, c = me(req, req.q("user_id", int)), get_comment(req, comment_id)
    if db.val("SELECT user_id FROM posts WHERE id=?", c["post_id"]) != uid:
        fail(403, req.t("Only the post's author can hide comments", "صاحب المنشور فقط يمكنه إخفاء التعليقات"))
    db.run("UPDATE comments SET is_hidden=1-is_hidden WHERE id=?", comment_id)
    return ok(req, "Comment shown", "تم إظهار التعليق") if c["is_hidden"] else ok(req, "Comment hidden", "تم إخفاء التعليق")

@route("POST", "/api/comments/{comment_id}/react")
def react_comment(req, comment_id):
    uid, c = me(req, req.f("user_id", int)), get_comment(req, comment_id)
    if blocked(uid, c["user_id"]):
        fail(403, req.t("You can't react to this comment", "لا يمكنك التفاعل مع هذا التعليق"))
    action, _ = toggle("comment_reactions", "comment_id", comment_id, uid, req.f("emoji", str, None) or HEART)
    if action == "added":
        notify(c["user_id"], "like", uid, tmpl="comment_like", post_id=c["post_id"], comment_id=comment_id)
    out = comment_out(get_comment(req, comment_id), uid)
    return {"status": "success", "action": action, "reactions": out["reactions"], "likes_count": out["likes_count"],
            "my_reaction": out["my_reaction"]}

@route("GET", "/api/comments/{comment_id}/likes")
def comment_likes(req, comment_id):
    viewer = me(req, req.q("user_id", int), required=False)
    get_comment(req, comment_id)
    return likers(req, "comment_reactions", "comment_id", comment_id, viewer)

# ---------------------------------------------------------------- stories
STORY_SQL = ("SELECT s.*, u.username AS a_username, u.display_name AS a_display, u.profile_image_url AS a_avatar"
             " FROM stories s JOIN users u ON u.id=s.user_id")
LIVE = " s.hidden=0 AND s.expires_at>? AND u.is_active=1"

def story_out(s, viewer):
    mine = db.val("SELECT emoji FROM story_likes WHERE story_id=? AND user_id=?", s["id"], viewer) if viewer else None
    return {"id": s["id"], "user_id": s["user_id"], "story_type": s["story_type"], "content": s["content"],
            "media_url": media(s["media_url"]), "thumb_url": None, "bg_color": s["bg_color"], "duration_sec": s["duration_sec"],
            "views_count": db.val("SELECT COUNT(*) FROM story_views WHERE story_id=?", s["id"]),
            "likes_count": db.val("SELECT COUNT(*) FROM story_likes WHERE story_id=?", s["id"]),
            "comments_count": db.val("SELECT COUNT(*) FROM story_comments WHERE story_id=?", s["id"]),
            "created_at": s["created_at"], "expires_at": s["expires_at"], "username": s["a_display"] or s["a_username"],
            "profile_image_url": media(s["a_avatar"]),
            "is_viewed": s["user_id"] == viewer or bool(viewer and db.val("SELECT 1 FROM story_views WHERE story_id=? AND user_id=?", s["id"], viewer)),
            "is_liked": mine is not None, "my_reaction": mine, "reaction_summary": summary("story_likes", "story_id", s["id"])}

def story_group(uid, viewer, story_id=None):
    """The user's live stories as one group; with story_id, the group holding just that story."""
    rows = [r for r in db.all(STORY_SQL + " WHERE s.user_id=? AND" + LIVE + " ORDER BY s.created_at, s.id", uid, now())
            if story_id in (None, r["id"])]
    if not rows:
        return None
    items = [story_out(s, viewer) for s in rows]
    return {"user_id": uid, "username": items[0]["username"], "profile_image_url": items[0]["profile_image_url"],
            "is_own": uid == viewer, "has_unseen": any(not i["is_viewed"] for i in items),
            "latest_at": items[-1]["created_at"], "stories": items}

def get_story(req, sid):
    return db.one(STORY_SQL + " WHERE s.id=?", sid) or fail(404, req.t("Story not found", "القصة غير موجودة"))

@route("GET", "/api/stories/settings")
def story_settings(req):
    return {"status": "success", "settings": STORY_SETTINGS}

@route("GET", "/api/stories/feed")
def stories_feed(req):
    viewer = me(req, req.q("user_id", int), required=False)
    ids = [r["user_id"] for r in db.all(
        "SELECT s.user_id, MAX(s.created_at) AS latest FROM stories s JOIN users u ON u.id=s.user_id WHERE" + LIVE +
        " AND s.user_id<>? AND s.user_id NOT IN (SELECT blocked_id FROM blocks WHERE blocker_id=?)"
        " AND s.user_id NOT IN (SELECT blocker_id FROM blocks WHERE blocked_id=?) GROUP BY s.user_id ORDER BY latest DESC",
        now(), viewer, viewer, viewer)]
    # Newest first and nothing else: the viewer pages on by offset while it marks stories seen.
    groups = [story_group(u, viewer) for u in ids]
    limit, offset = req.q("limit", int) or 20, max(0, req.q("offset", int, 0))
    part = groups[offset:offset + limit]
    return {"status": "success", "my_group": story_group(viewer, viewer) if viewer else None, "groups": part,
            "total_groups": len(groups), "next_offset": offset + len(part), "has_more": offset + len(part) < len(groups),
            "settings": STORY_SETTINGS}

@route("GET", "/api/stories/item/{story_id}")
def story_item(req, story_id):
    viewer = me(req, req.q("user_id", int), required=False)
    s = get_story(req, story_id)
    if blocked(viewer, s["user_id"]):
        fail(403, req.t("This story is not available", "هذه القصة غير متاحة"))
    # The author's group holding this one story: the app opens it at index 0.
    g = story_group(s["user_id"], viewer, story_id) or fail(404, req.t("This story has expired", "انتهت صلاحية هذه القصة"))
    return {"status": "success", "group": g}

@route("POST", "/api/stories")
def create_story(req):
    uid = me(req, req.f("user_id", int))
    kind, content = req.f("story_type"), req.f("content", str, "").strip()
    url = stored(req.f("media_url", str, None))
    if kind not in ("text", "image", "video"):
        fail(422, req.t("Unknown story type", "نوع قصة غير معروف"))
    if kind == "text" and not content:
        fail(422, req.t("Write something for your story", "اكتب شيئاً لقصتك"))
    if kind != "text" and not url:
        fail(422, req.t("The story needs a photo or video", "القصة تحتاج صورة أو فيديو"))
    if len(content) > STORY_SETTINGS["max_text_length"]:
        fail(422, req.t(f"At most {STORY_SETTINGS['max_text_length']} characters", f"الحد الأقصى {STORY_SETTINGS['max_text_length']} حرفاً"))
    color = req.f("bg_color", str, "#1573D4")
    if not re.fullmatch(r"#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?", color):
        color = "#1573D4"
    sid = db.run("INSERT INTO stories(user_id, story_type, content, media_url, bg_color, duration_sec) VALUES(?,?,?,?,?,?)",
                 uid, kind, content, url if kind != "text" else None, color,
                 STORY_SETTINGS["max_video_duration_sec"] if kind == "video" else 6).lastrowid
    return {"status": "success", "story_id": sid, "message": req.t("Your story is live for 24 hours", "نُشرت قصتك لمدة 24 ساعة")}

@route("POST", "/api/stories/upload-image")
def upload_story_image(req):
    me(req, req.q("user_id", int))
    return {"status": "success", "image_url": media(save_upload(req, kinds=("image",), max_mb=STORY_SETTINGS["max_image_size_mb"]))}

@route("POST", "/api/stories/upload-video")
def upload_story_video(req):
    me(req, req.q("user_id", int))
    return {"status": "success", "video_url": media(save_upload(req, kinds=("video",), max_mb=STORY_SETTINGS["max_video_size_mb"]))}

@route("POST", "/api/stories/{story_id}/like")
def like_story(req, story_id):
    uid, s = me(req, req.f("user_id", int)), get_story(req, story_id)
    if blocked(uid, s["user_id"]):
        fail(403, req.t("This story is not available", "هذه القصة غير متاحة"))
    action, mine = toggle("story_likes", "story_id", story_id, uid, req.f("emoji", str, None) or HEART)
    if action == "added":
        notify(s["user_id"], "story_like", uid, story_id=story_id)
    return {"status": "success", "liked": mine is not None, "my_reaction": mine,
            "likes_count": db.val("SELECT COUNT(*) FROM story_likes WHERE story_id=?", story_id),
            "reaction_summary": summary("story_likes", "story_id", story_id)}

@route("GET", "/api/stories/{story_id}/likes")
def story_likes(req, story_id):
    viewer = me(req, req.q("user_id", int), required=False)
    get_story(req, story_id)
    return likers(req, "story_likes", "story_id", story_id, viewer)

@route("GET", "/api/stories/{story_id}/views")
def story_views(req, story_id):
    uid, s = me(req, req.q("user_id", int)), get_story(req, story_id)
    if s["user_id"] != uid:
        fail(403, req.t("Only the story's author sees its viewers", "صاحب القصة فقط يرى المشاهدين"))
    rows = db.all("SELECT v.viewed_at, u.* FROM story_views v JOIN users u ON u.id=v.user_id WHERE v.story_id=?"
                  " ORDER BY v.viewed_at DESC", story_id)
    return {"status": "success", "viewers": [{"user_id": u["id"], "username": name(u), "profile_image_url": media(u["profile_image_url"]),
                                              "viewed_at": u["viewed_at"]} for u in rows]}

@route("POST", "/api/stories/{story_id}/view")
def view_story(req, story_id):
    uid, s = me(req, req.f("user_id", int)), get_story(req, story_id)
    if uid != s["user_id"]:
        db.run("INSERT OR IGNORE INTO story_views(story_id, user_id) VALUES(?,?)", story_id, uid)
    return {"status": "success", "views_count": db.val("SELECT COUNT(*) FROM story_views WHERE story_id=?", story_id)}

@route("GET|POST", "/api/stories/{story_id}/comments")
def story_comments(req, story_id):
    s = get_story(req, story_id)
    if req.method == "POST":
        uid = me(req, req.f("user_id", int))
        if blocked(uid, s["user_id"]):
            fail(403, req.t("This story is not available", "هذه القصة غير متاحة"))
        content = req.f("content", str, "").strip() or fail(422, req.t("The comment is empty", "التعليق فارغ"))
        parent = req.f("parent_id", int, None)
        if parent and not db.val("SELECT 1 FROM story_comments WHERE id=? AND story_id=?", parent, story_id):
            fail(404, req.t("Comment not found", "التعليق غير موجود"))
        cid = db.run("INSERT INTO story_comments(story_id, user_id, parent_id, content) VALUES(?,?,?,?)",
                     story_id, uid, parent, content).lastrowid
        notify(s["user_id"], "story_comment", uid, story_id=story_id, comment_id=cid)
        return {"status": "success", "comment_id": cid,
                "comments_count": db.val("SELECT COUNT(*) FROM story_comments WHERE story_id=?", story_id)}
    viewer = me(req, req.q("user_id", int), required=False)
    rows = db.all("SELECT c.*, u.username AS a_username, u.display_name AS a_display, u.profile_image_url AS a_avatar,"
                  " (SELECT COALESCE(pu.display_name, pu.username) FROM story_comments pc JOIN users pu ON pu.id=pc.user_id"
                  " WHERE pc.id=c.parent_id) AS reply_to FROM story_comments c JOIN users u ON u.id=c.user_id"
                  " WHERE c.story_id=? ORDER BY c.created_at, c.id", story_id)
    return {"status": "success", "comments": [
        {"id": c["id"], "story_id": story_id, "user_id": c["user_id"], "parent_id": c["parent_id"], "content": c["content"],
         "created_at": c["created_at"], "username": c["a_display"] or c["a_username"], "profile_image_url": media(c["a_avatar"]),
         "reply_to_username": c["reply_to"]} for c in rows if not blocked(viewer, c["user_id"])]}

@route("DELETE", "/api/stories/{story_id}")
def delete_story(req, story_id):
    uid, s = me(req, req.q("user_id", int)), get_story(req, story_id)
    if s["user_id"] != uid:
        fail(403, req.t("You can only delete your own stories", "يمكنك حذف قصصك فقط"))
    with db.tx():
        for t in ("story_views", "story_likes", "story_comments"):
            db.run(f"DELETE FROM {t} WHERE story_id=?", story_id)
        db.run("DELETE FROM stories WHERE id=?", story_id)
    return ok(req, "Story deleted", "تم حذف القصة")

@route("DELETE", "/api/stories/comments/{comment_id}")
def delete_story_comment(req, comment_id):
    uid = me(req, req.q("user_id", int))
    c = db.one("SELECT c.*, s.user_id AS owner FROM story_comments c JOIN stories s ON s.id=c.story_id WHERE c.id=?", comment_id) \
        or fail(404, req.t("Comment not found", "التعليق غير موجود"))
    if uid not in (c["user_id"], c["owner"]):
        fail(403, req.t("You can't delete this comment", "لا يمكنك حذف هذا التعليق"))
    db.run("DELETE FROM story_comments WHERE id=? OR parent_id=?", comment_id, comment_id)
    return ok(req, "Comment deleted", "تم حذف التعليق")

@route("POST", "/api/stories/{story_id}/report")
def report_story(req, story_id):
    uid, s = me(req, req.f("user_id", int)), get_story(req, story_id)
    if s["user_id"] == uid:
        fail(400, req.t("You can't report your own story", "لا يمكنك الإبلاغ عن قصتك"))
    out = add_report(req, "story", story_id, uid)
    if db.val("SELECT COUNT(*) FROM reports WHERE kind='story' AND target_id=?", story_id) >= STORY_SETTINGS["auto_hide_reports_limit"]:
        db.run("UPDATE stories SET hidden=1 WHERE id=?", story_id)
    return out

# ---------------------------------------------------------------- notifications
@route("GET", "/api/notifications/{user_id}")
def notifications(req, user_id):
    uid = me(req, user_id)
    where = " WHERE n.user_id=? AND n.id>?" + (" AND n.is_read=0" if req.q("unread_only", bool, False) else "")
    rows = db.all(NOTIF_SQL + where + " ORDER BY n.id DESC LIMIT ?", uid, req.q("after_id", int, 0),
                  max(1, min(200, req.q("limit", int, 50))))
    return {"status": "success", "notifications": [notif_out(n) for n in rows]}

@route("GET", "/api/notifications/{user_id}/unread-count")
def unread_notifications(req, user_id):
    return {"status": "success", "unread_count": db.val("SELECT COUNT(*) FROM notifications WHERE user_id=? AND is_read=0", me(req, user_id))}

@route("POST", "/api/notifications/{user_id}/mark-all-read")
def mark_notifications_read(req, user_id):
    db.run("UPDATE notifications SET is_read=1 WHERE user_id=?", me(req, user_id))
    return ok(req, "All notifications marked as read", "تم تعليم كل الإشعارات كمقروءة")

@route("DELETE", "/api/notifications/{notification_id}")
def delete_notification(req, notification_id):
    uid = me(req, req.q("user_id", int))
    if not db.run("DELETE FROM notifications WHERE id=? AND user_id=?", notification_id, uid).rowcount:
        fail(404, req.t("Notification not found", "الإشعار غير موجود"))
    return ok(req, "Notification deleted", "تم حذف الإشعار")
