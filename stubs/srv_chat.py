# Stand-in backend, messaging endpoints: 1:1 chats (requests, messages, media uploads, edit/delete/reactions,
# read marks over the WebSocket, per-chat permissions and blocks), the user's support thread with the staff
# (admin chat), admin broadcast messages with replies, and the legacy inbox. The staff side is a stand-in:
# /_test/admin/... endpoints, and a socket at /ws/user/-100 for calls. Loaded by stubs/server.py.
from server import (TS, db, fail, me, media, now, push, relay, route, save_upload, user_row, ws_handler)
import srv_social
from srv_social import NOTES, blocked, follows, name, notify, ok, stored

ADMIN = -100  # the staff's peer id (AdminMessagesActivity.ADMIN_PEER_ID)
SCHEMA = f"""
CREATE TABLE conversations(id INTEGER PRIMARY KEY, user1_id INTEGER NOT NULL, user2_id INTEGER NOT NULL,
 status TEXT NOT NULL DEFAULT 'pending', requested_by INTEGER NOT NULL, created_at TEXT DEFAULT {TS});
CREATE TABLE chat_messages(id INTEGER PRIMARY KEY, conversation_id INTEGER NOT NULL, sender_id INTEGER NOT NULL,
 content TEXT NOT NULL DEFAULT '', message_type TEXT NOT NULL DEFAULT 'text', reply_to_id INTEGER, image_url TEXT,
 video_url TEXT, audio_url TEXT, audio_duration INTEGER DEFAULT 0, is_read INTEGER DEFAULT 0, is_deleted INTEGER DEFAULT 0,
 is_edited INTEGER DEFAULT 0, created_at TEXT DEFAULT {TS});
CREATE TABLE chat_hidden(message_id INTEGER NOT NULL, user_id INTEGER NOT NULL, PRIMARY KEY(message_id, user_id));
CREATE TABLE chat_cleared(conversation_id INTEGER NOT NULL, user_id INTEGER NOT NULL, upto INTEGER NOT NULL,
 PRIMARY KEY(conversation_id, user_id));
CREATE TABLE chat_reactions(message_id INTEGER NOT NULL, user_id INTEGER NOT NULL, emoji TEXT NOT NULL,
 created_at TEXT DEFAULT {TS}, PRIMARY KEY(message_id, user_id));
CREATE TABLE chat_perms(conversation_id INTEGER NOT NULL, user_id INTEGER NOT NULL, allow_voice_call INTEGER NOT NULL,
 allow_video_call INTEGER NOT NULL, allow_voice_msg INTEGER NOT NULL, allow_video_msg INTEGER NOT NULL,
 PRIMARY KEY(conversation_id, user_id));
CREATE TABLE chat_blocks(blocker_id INTEGER NOT NULL, blocked_id INTEGER NOT NULL, created_at TEXT DEFAULT {TS},
 PRIMARY KEY(blocker_id, blocked_id));
CREATE TABLE admin_chat(id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, sender_type TEXT NOT NULL DEFAULT 'admin',
 kind TEXT, title TEXT, message_type TEXT NOT NULL DEFAULT 'text', content TEXT NOT NULL DEFAULT '', audio_url TEXT,
 audio_duration INTEGER DEFAULT 0, image_url TEXT, is_edited INTEGER DEFAULT 0, is_read_by_user INTEGER DEFAULT 0,
 is_read_by_admin INTEGER DEFAULT 0, hidden_for_user INTEGER DEFAULT 0, created_at TEXT DEFAULT {TS});
CREATE TABLE admin_chat_perms(user_id INTEGER PRIMARY KEY, admin_chat_enabled INTEGER DEFAULT 1, allow_text INTEGER DEFAULT 0,
 allow_voice_msg INTEGER DEFAULT 0, allow_voice_call INTEGER DEFAULT 0, allow_video_call INTEGER DEFAULT 0,
 allow_media INTEGER DEFAULT 0, show_contact_btn INTEGER DEFAULT 1, contact_requested INTEGER DEFAULT 0,
 contact_request_note TEXT DEFAULT '');
CREATE TABLE admin_messages(id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, title TEXT NOT NULL DEFAULT '',
 body TEXT NOT NULL DEFAULT '', allow_reply INTEGER DEFAULT 1, created_at TEXT DEFAULT {TS});
CREATE TABLE admin_message_replies(id INTEGER PRIMARY KEY, message_id INTEGER NOT NULL, sender_type TEXT NOT NULL,
 sender_name TEXT, body TEXT NOT NULL, created_at TEXT DEFAULT {TS});
CREATE TABLE inbox_messages(id INTEGER PRIMARY KEY, sender_id INTEGER NOT NULL, receiver_id INTEGER NOT NULL,
 content TEXT NOT NULL, is_read INTEGER DEFAULT 0, deleted_by_sender INTEGER DEFAULT 0, deleted_by_receiver INTEGER DEFAULT 0,
 created_at TEXT DEFAULT {TS});
"""
NOTES.update({"chat_request": ("{n} wants to chat with you", "يريد {n} محادثتك"),
              "chat_accepted": ("{n} accepted your chat request", "قبل {n} طلب المحادثة"),
              "chat_rejected": ("{n} declined your chat request", "رفض {n} طلب المحادثة"),
              "admin_chat": ("The admin sent you a message", "أرسلت لك الإدارة رسالة")})
MEDIA_TYPES = {"text": None, "image": "image_url", "video": "video_url", "audio": "audio_url"}

# ---------------------------------------------------------------- chats: helpers
VIS = ("m.id > COALESCE((SELECT upto FROM chat_cleared x WHERE x.conversation_id=m.conversation_id AND x.user_id=?), 0)"
       " AND m.id NOT IN (SELECT message_id FROM chat_hidden WHERE user_id=?)")

def other_of(c, uid):
    return c["user2_id"] if c["user1_id"] == uid else c["user1_id"]

def chat_blocked(a, b):
    return bool(db.val("SELECT 1 FROM chat_blocks WHERE blocker_id=? AND blocked_id=?", a, b))

def conversation(req, conv_id, uid):
    c = db.one("SELECT * FROM conversations WHERE id=?", conv_id)
    if not c:
        fail(404, req.t("Conversation not found", "المحادثة غير موجودة"))
    if uid not in (c["user1_id"], c["user2_id"]):
        fail(403, req.t("You are not part of this conversation", "لست طرفاً في هذه المحادثة"))
    return c

def preview(req, m):
    if m["is_deleted"]:
        return req.t("This message was deleted", "حُذفت هذه الرسالة")
    return m["content"] or {"image": req.t("📷 Photo", "📷 صورة"), "video": req.t("🎥 Video", "🎥 فيديو"),
                             "audio": req.t("🎤 Voice message", "🎤 رسالة صوتية")}.get(m["message_type"], "")

def reactions(mid):
    out = {}
    for r in db.all("SELECT emoji, user_id FROM chat_reactions WHERE message_id=? ORDER BY created_at, user_id", mid):
        e = out.setdefault(r["emoji"], {"emoji": r["emoji"], "count": 0, "user_ids": []})
        e["count"] += 1
        e["user_ids"].append(r["user_id"])
    return list(out.values())

def msg_out(req, m):
    u, dead = user_row(m["sender_id"]) or {}, bool(m["is_deleted"])
    r = db.one("SELECT * FROM chat_messages WHERE id=?", m["reply_to_id"]) if m["reply_to_id"] else None
    return {"id": m["id"], "sender_id": m["sender_id"], "content": "" if dead else m["content"],
            "message_type": m["message_type"], "is_read": bool(m["is_read"]), "created_at": m["created_at"],
            "sender_name": name(u) if u else "", "sender_avatar": media(u.get("profile_image_url")),
            "reply_to_id": m["reply_to_id"], "reply_to_content": preview(req, r) if r and not r["is_deleted"] else None,
            "reply_to_sender": name(user_row(r["sender_id"])) if r and user_row(r["sender_id"]) else None,
            "is_deleted": dead, "is_edited": bool(m["is_edited"]),
            **{k: None if dead else media(m[k]) for k in ("image_url", "video_url", "audio_url")},
            "audio_duration": m["audio_duration"] or 0, "reactions": [] if dead else reactions(m["id"])}

def last_visible(cid, uid):
    return db.one(f"SELECT * FROM chat_messages m WHERE m.conversation_id=? AND {VIS} ORDER BY m.id DESC LIMIT 1", cid, uid, uid)

def conv_out(req, c, uid):
    oid = other_of(c, uid)
    o, last = user_row(oid) or {}, last_visible(c["id"], uid)
    unread = db.val(f"SELECT COUNT(*) FROM chat_messages m WHERE m.conversation_id=? AND m.sender_id<>? AND m.is_read=0"
                    f" AND m.is_deleted=0 AND {VIS}", c["id"], uid, uid, uid)
    return {"id": c["id"], "status": "blocked" if chat_blocked(uid, oid) else c["status"], "requested_by": c["requested_by"],
            "other_id": oid, "other_name": name(o) if o else "", "other_profile_image": media(o.get("profile_image_url")),
            "unread_count": unread, "last_message": preview(req, last) if last else None,
            "last_message_at": last["created_at"] if last else None}

def event_for(uid, c, event, **data):
    """Pushes a chat event to the other member of conversation c."""
    push(other_of(c, uid), {"event": event, "conversation_id": c["id"], "from_user_id": uid, **data})

def own_message(req, message_id, uid):
    m = db.one("SELECT * FROM chat_messages WHERE id=?", message_id)
    if not m or db.val("SELECT 1 FROM chat_hidden WHERE message_id=? AND user_id=?", message_id, uid):
        fail(404, req.t("Message not found", "الرسالة غير موجودة"))
    return m, conversation(req, m["conversation_id"], uid)

def perms_of(cid, uid):
    p = db.one("SELECT allow_voice_call, allow_video_call, allow_voice_msg, allow_video_msg FROM chat_perms"
               " WHERE conversation_id=? AND user_id=?", cid, uid)
    if not p:
        u = user_row(uid) or {}
        p = {"allow_voice_call": u.get("allow_voice_calls", 1), "allow_video_call": u.get("allow_video_calls", 1),
             "allow_voice_msg": u.get("allow_voice_messages", 1), "allow_video_msg": u.get("allow_video_messages", 1)}
    return {k: bool(v) for k, v in p.items()}

# ---------------------------------------------------------------- chats: endpoints
@route("POST", "/api/chat/start")
def start_chat(req):
    uid, oid = me(req, req.f("user_id", int)), req.f("other_user_id", int)
    o = user_row(oid)
    if not o or not o["is_active"]:
        fail(404, req.t("User not found", "المستخدم غير موجود"))
    if oid == uid:
        fail(400, req.t("You can't chat with yourself", "لا يمكنك محادثة نفسك"))
    if blocked(uid, oid):
        fail(403, req.t("You can't chat with this user", "لا يمكنك محادثة هذا المستخدم"))
    with db.tx():
        c = db.one("SELECT * FROM conversations WHERE (user1_id=? AND user2_id=?) OR (user1_id=? AND user2_id=?)", uid, oid, oid, uid)
        if not c:
            cid = db.run("INSERT INTO conversations(user1_id, user2_id, status, requested_by) VALUES(?,?,?,?)", uid, oid,
                         "accepted" if follows(oid, uid) else "pending", uid).lastrowid
        else:
            cid = c["id"]
            if c["status"] != "accepted" and c["requested_by"] != uid:  # the asked side starting a chat accepts it
                db.run("UPDATE conversations SET status='accepted' WHERE id=?", cid)
    return {"status": "success", "conversation_id": cid, "message": req.t("Conversation ready", "المحادثة جاهزة")}

@route("GET", "/api/chat/list/{user_id}")
def list_conversations(req, user_id):
    uid, out = me(req, user_id), []
    for c in db.all("SELECT * FROM conversations WHERE ? IN (user1_id, user2_id)", uid):
        cleared = db.val("SELECT 1 FROM chat_cleared WHERE conversation_id=? AND user_id=?", c["id"], uid)
        if last_visible(c["id"], uid) or (c["requested_by"] == uid and not cleared):
            out.append(conv_out(req, c, uid))
    out.sort(key=lambda x: (x["last_message_at"] or "", x["id"]), reverse=True)
    return {"status": "success", "conversations": out}

@route("GET", "/api/chat/{conv_id}/status")
def chat_status(req, conv_id):
    uid = me(req, req.q("user_id", int))
    return {"status": "success", "conversation": conv_out(req, conversation(req, conv_id, uid), uid)}

@route("GET", "/api/chat/{conv_id}/messages")
def chat_messages(req, conv_id):
    uid = me(req, req.q("user_id", int))
    conversation(req, conv_id, uid)
    limit, offset = max(1, min(200, req.q("limit", int, 50))), max(0, req.q("offset", int, 0))
    where = f"FROM chat_messages m WHERE m.conversation_id=? AND {VIS}"
    rows = db.all(f"SELECT * {where} ORDER BY m.id DESC LIMIT ? OFFSET ?", conv_id, uid, uid, limit, offset)
    return {"status": "success", "messages": [msg_out(req, m) for m in reversed(rows)],
            "count": db.val(f"SELECT COUNT(*) {where}", conv_id, uid, uid)}

@route("POST", "/api/chat/{conv_id}/respond")
def respond_chat(req, conv_id):
    uid, accept = me(req, req.q("user_id", int)), req.q("accept", bool, False)
    c = conversation(req, conv_id, uid)
    if c["requested_by"] == uid or c["status"] != "pending":
        fail(400, req.t("There is no chat request to answer", "لا يوجد طلب محادثة للرد عليه"))
    db.run("UPDATE conversations SET status=? WHERE id=?", "accepted" if accept else "rejected", conv_id)
    notify(c["requested_by"], "chat_respond", uid, tmpl="chat_accepted" if accept else "chat_rejected", conversation_id=conv_id)
    return ok(req, "Chat request accepted" if accept else "Chat request declined", "تم قبول طلب المحادثة" if accept else "تم رفض طلب المحادثة")

@route("POST", "/api/chat/{conv_id}/messages/send")
def send_chat_message(req, conv_id):
    uid = me(req, req.f("sender_id", int))
    c = conversation(req, conv_id, uid)
    oid, kind = other_of(c, uid), req.f("message_type", str, "text")
    o, content = user_row(oid), req.f("content", str, "").strip()
    if kind not in MEDIA_TYPES:
        fail(422, req.t("Unknown message type", "نوع رسالة غير معروف"))
    url = stored(req.f(MEDIA_TYPES[kind], str, None)) if MEDIA_TYPES[kind] else None
    if (kind == "text" and not content) or (MEDIA_TYPES[kind] and not url):
        fail(422, req.t("The message is empty", "الرسالة فارغة"))
    if chat_blocked(uid, oid):
        fail(403, req.t("You blocked this user; unblock them to send messages", "لقد حظرت هذا المستخدم؛ ألغِ الحظر لإرسال الرسائل"))
    if chat_blocked(oid, uid) or blocked(uid, oid) or not o or not o["is_active"]:
        fail(403, req.t("You can't send messages to this user", "لا يمكنك مراسلة هذا المستخدم"))
    if c["status"] == "rejected":
        fail(403, req.t("The chat request was declined", "تم رفض طلب المحادثة"))
    if c["status"] == "pending" and c["requested_by"] != uid:
        fail(403, req.t("Accept the chat request first", "اقبل طلب المحادثة أولاً"))
    if o["block_all_chat"] and c["status"] != "accepted":
        fail(403, req.t("This user doesn't accept new chats", "هذا المستخدم لا يستقبل محادثات جديدة"))
    p = perms_of(conv_id, oid)
    if (kind == "audio" and not p["allow_voice_msg"]) or (kind == "video" and not p["allow_video_msg"]):
        fail(403, req.t("This user doesn't accept voice messages" if kind == "audio" else "This user doesn't accept video messages",
                        "هذا المستخدم لا يستقبل الرسائل الصوتية" if kind == "audio" else "هذا المستخدم لا يستقبل رسائل الفيديو"))
    reply = req.f("reply_to_id", int, None)
    if reply and not db.val("SELECT 1 FROM chat_messages WHERE id=? AND conversation_id=?", reply, conv_id):
        reply = None
    first_request = c["status"] == "pending" and not db.val("SELECT 1 FROM chat_messages WHERE conversation_id=?", conv_id)
    mid = db.run("INSERT INTO chat_messages(conversation_id, sender_id, content, message_type, reply_to_id, image_url, video_url,"
                 " audio_url, audio_duration, created_at) VALUES(?,?,?,?,?,?,?,?,?,?)", conv_id, uid, content, kind, reply,
                 url if kind == "image" else None, url if kind == "video" else None, url if kind == "audio" else None,
                 req.f("audio_duration", int, 0) if kind == "audio" else 0, now()).lastrowid
    out = msg_out(req, db.one("SELECT * FROM chat_messages WHERE id=?", mid))
    event_for(uid, c, "new_message", message=out, sender_id=uid, sender_name=out["sender_name"])
    notify(oid, "chat_request" if first_request else "message", uid, conversation_id=conv_id)
    return {"status": "success", "message_id": mid, "message": out}

@route("GET", "/api/chat/{conv_id}/permissions/{user_id}")
def chat_permissions(req, conv_id, user_id):
    conversation(req, conv_id, me(req))
    conversation(req, conv_id, user_id)
    return {"status": "success", **perms_of(conv_id, user_id)}

@route("PUT", "/api/chat/{conv_id}/permissions")
def update_chat_permissions(req, conv_id):
    uid = me(req, req.f("user_id", int))
    conversation(req, conv_id, uid)
    keys = ("allow_voice_call", "allow_video_call", "allow_voice_msg", "allow_video_msg")
    db.run(f"INSERT OR REPLACE INTO chat_perms(conversation_id, user_id, {', '.join(keys)}) VALUES(?,?,?,?,?,?)",
           conv_id, uid, *(int(req.f(k, bool)) for k in keys))
    return ok(req, "Chat permissions saved", "تم حفظ صلاحيات المحادثة")

@route("DELETE", "/api/chat/{conv_id}")
def delete_chat(req, conv_id):
    uid = me(req, req.q("user_id", int))
    c = conversation(req, conv_id, uid)
    with db.tx():
        upto = db.val("SELECT COALESCE(MAX(id), 0) FROM chat_messages WHERE conversation_id=?", conv_id)
        db.run("INSERT OR REPLACE INTO chat_cleared(conversation_id, user_id, upto) VALUES(?,?,?)", conv_id, uid, upto)
        if db.val("SELECT COUNT(*) FROM chat_cleared WHERE conversation_id=? AND upto>=?", conv_id, upto) == 2:
            # Both sides deleted everything: the conversation goes for good.
            ids = "SELECT id FROM chat_messages WHERE conversation_id=?"
            for t in ("chat_reactions", "chat_hidden"):
                db.run(f"DELETE FROM {t} WHERE message_id IN ({ids})", conv_id)
            for t, col in (("chat_messages", "conversation_id"), ("chat_cleared", "conversation_id"),
                           ("chat_perms", "conversation_id"), ("conversations", "id")):
                db.run(f"DELETE FROM {t} WHERE {col}=?", conv_id)
    return ok(req, "Conversation deleted", "تم حذف المحادثة")

@route("POST|DELETE", "/api/chat/block/{blocked_id}")
def block_chat_user(req, blocked_id):
    uid = me(req, req.q("blocker_id", int))
    if not user_row(blocked_id):
        fail(404, req.t("User not found", "المستخدم غير موجود"))
    if req.method == "DELETE":
        db.run("DELETE FROM chat_blocks WHERE blocker_id=? AND blocked_id=?", uid, blocked_id)
        return ok(req, "Chat unblocked", "تم إلغاء حظر المحادثة")
    if uid == blocked_id:
        fail(400, req.t("You can't block yourself", "لا يمكنك حظر نفسك"))
    db.run("INSERT OR IGNORE INTO chat_blocks(blocker_id, blocked_id) VALUES(?,?)", uid, blocked_id)
    return ok(req, "Chat with this user blocked", "تم حظر المحادثة مع هذا المستخدم")

@route("GET", "/api/chat/blocked-list/{user_id}")
def chat_blocked_list(req, user_id):
    rows = db.all("SELECT u.* FROM chat_blocks b JOIN users u ON u.id=b.blocked_id WHERE b.blocker_id=? ORDER BY b.created_at DESC",
                  me(req, user_id))
    return {"status": "success", "blocked": [{"id": u["id"], "display_name": name(u), "username": u["username"],
                                              "profile_image_url": media(u["profile_image_url"])} for u in rows]}

@route("POST", "/api/chat/upload-image")
def upload_chat_image(req):
    me(req)
    return {"status": "success", "image_url": media(save_upload(req, kinds=("image",), max_mb=15))}

@route("POST", "/api/chat/upload-video")
def upload_chat_video(req):
    me(req)
    return {"status": "success", "video_url": media(save_upload(req, kinds=("video",), max_mb=100))}

@route("POST", "/api/chat/upload-audio")
def upload_chat_audio(req):
    me(req)
    return {"status": "success", "audio_url": media(save_upload(req, kinds=("audio", "video"), max_mb=25))}

@route("GET", "/api/chat/unread-total/{user_id}")
def unread_chats(req, user_id):
    uid = me(req, user_id)
    n = db.val(f"SELECT COUNT(*) FROM chat_messages m JOIN conversations c ON c.id=m.conversation_id WHERE ? IN (c.user1_id, c.user2_id)"
               f" AND m.sender_id<>? AND m.is_read=0 AND m.is_deleted=0 AND {VIS}", uid, uid, uid, uid)
    return {"status": "success", "unread_count": n}

@route("DELETE", "/api/chat/messages/{message_id}")
def delete_chat_message(req, message_id):
    uid = me(req, req.q("user_id", int))
    m, c = own_message(req, message_id, uid)
    if req.q("for_everyone", bool, False):
        if m["sender_id"] != uid:
            fail(403, req.t("You can only delete your own messages for everyone", "يمكنك حذف رسائلك فقط لدى الجميع"))
        db.run("UPDATE chat_messages SET is_deleted=1, content='', image_url=NULL, video_url=NULL, audio_url=NULL WHERE id=?", message_id)
        db.run("DELETE FROM chat_reactions WHERE message_id=?", message_id)
        event_for(uid, c, "message_deleted", message_id=message_id, for_everyone=True)
    else:
        db.run("INSERT OR IGNORE INTO chat_hidden(message_id, user_id) VALUES(?,?)", message_id, uid)
        if db.val("SELECT COUNT(*) FROM chat_hidden WHERE message_id=?", message_id) == 2:
            for t, col in (("chat_reactions", "message_id"), ("chat_hidden", "message_id"), ("chat_messages", "id")):
                db.run(f"DELETE FROM {t} WHERE {col}=?", message_id)
        push(uid, {"event": "message_deleted", "conversation_id": c["id"], "message_id": message_id, "for_everyone": False})
    return ok(req, "Message deleted", "تم حذف الرسالة")

@route("PUT", "/api/chat/messages/{message_id}")
def edit_chat_message(req, message_id):
    uid = me(req, req.f("user_id", int))
    m, c = own_message(req, message_id, uid)
    text = req.f("new_content").strip()
    if m["sender_id"] != uid or m["message_type"] != "text" or m["is_deleted"]:
        fail(403, req.t("You can only edit your own text messages", "يمكنك تعديل رسائلك النصية فقط"))
    if not text:
        fail(422, req.t("The message is empty", "الرسالة فارغة"))
    db.run("UPDATE chat_messages SET content=?, is_edited=1 WHERE id=?", text, message_id)
    event_for(uid, c, "message_edited", message=msg_out(req, db.one("SELECT * FROM chat_messages WHERE id=?", message_id)))
    return ok(req, "Message edited", "تم تعديل الرسالة")

@route("POST", "/api/chat/messages/{message_id}/react")
def react_chat_message(req, message_id):
    uid, emoji = me(req, req.f("user_id", int)), req.f("emoji").strip()
    m, c = own_message(req, message_id, uid)
    if m["is_deleted"] or not emoji:
        fail(400, req.t("You can't react to this message", "لا يمكنك التفاعل مع هذه الرسالة"))
    old = db.val("SELECT emoji FROM chat_reactions WHERE message_id=? AND user_id=?", message_id, uid)
    if old == emoji:
        db.run("DELETE FROM chat_reactions WHERE message_id=? AND user_id=?", message_id, uid)
    else:
        db.run("INSERT OR REPLACE INTO chat_reactions(message_id, user_id, emoji) VALUES(?,?,?)", message_id, uid, emoji)
    out = reactions(message_id)
    event_for(uid, c, "message_reaction", message_id=message_id, reactions=out)
    return {"status": "success", "action": "removed" if old == emoji else "updated" if old else "added", "reactions": out}

@ws_handler("mark_read")
def ws_mark_read(uid, msg):
    c = db.one("SELECT * FROM conversations WHERE id=?", int(msg.get("conversation_id") or 0))
    if c and uid in (c["user1_id"], c["user2_id"]) and db.run(
            "UPDATE chat_messages SET is_read=1 WHERE conversation_id=? AND sender_id<>? AND is_read=0", c["id"], uid).rowcount:
        event_for(uid, c, "messages_read", reader_id=uid)

@ws_handler("call_offer")
def ws_call_offer(uid, msg):
    """Calls to and from the staff (-100) follow the admin chat's permissions; other calls follow the callee's
    permissions for that chat and the chat blocks, then the social module's checks."""
    to, video = int(msg.get("to_user_id") or 0), msg.get("call_type") == "video"
    key = "allow_video_call" if video else "allow_voice_call"
    if uid == ADMIN:
        p = admin_perms(to)
        if not (p["admin_chat_enabled"] and p[key]):
            return push(uid, {"event": "call_rejected", "from_user_id": to, "reason": "disabled"})
        u = user_row(to) or {}
        if not relay(uid, msg, from_name="Admin" if u.get("preferred_lang") == "en" else "الإدارة", from_avatar=""):
            push(uid, {"event": "call_offline", "to_user_id": to})
        return
    if to == ADMIN:
        p = admin_perms(uid)
        if not (p["admin_chat_enabled"] and p[key]):
            return push(uid, {"event": "call_rejected", "from_user_id": ADMIN, "reason": "disabled"})
    else:
        c = db.one("SELECT * FROM conversations WHERE (user1_id=? AND user2_id=?) OR (user1_id=? AND user2_id=?)", uid, to, to, uid)
        if c and (chat_blocked(uid, to) or chat_blocked(to, uid)):
            return push(uid, {"event": "call_rejected", "from_user_id": to, "reason": "blocked"})
        if c and not perms_of(c["id"], to)[key]:
            return push(uid, {"event": "call_rejected", "from_user_id": to, "reason": "disabled"})
    srv_social.ws_call_offer(uid, msg)

# ---------------------------------------------------------------- admin chat (the user's thread with the staff)
PERM_KEYS = ("admin_chat_enabled", "allow_text", "allow_voice_msg", "allow_voice_call", "allow_video_call", "allow_media",
             "show_contact_btn", "contact_requested")

def admin_perms(uid):
    db.run("INSERT OR IGNORE INTO admin_chat_perms(user_id) VALUES(?)", uid)
    p = db.one("SELECT * FROM admin_chat_perms WHERE user_id=?", uid)
    return {**{k: bool(p[k]) for k in PERM_KEYS}, "contact_request_note": p["contact_request_note"] or ""}

def admin_item(r):
    return {"id": r["id"], "user_id": r["user_id"], "sender_type": r["sender_type"], "title": r["title"],
            "message_type": r["message_type"], "content": r["content"], "audio_url": media(r["audio_url"]),
            "audio_duration": r["audio_duration"] or 0, "image_url": media(r["image_url"]), "is_edited": bool(r["is_edited"]),
            "is_read_by_user": bool(r["is_read_by_user"]), "is_read_by_admin": bool(r["is_read_by_admin"]),
            "created_at": r["created_at"]}

def admin_row(req, msg_id):
    return db.one("SELECT * FROM admin_chat WHERE id=?", msg_id) or fail(404, req.t("Message not found", "الرسالة غير موجودة"))

def add_admin_chat(uid, sender_type, kind=None, **f):
    mid = db.run("INSERT INTO admin_chat(user_id, sender_type, kind, title, message_type, content, audio_url, audio_duration,"
                 " image_url, is_read_by_user, is_read_by_admin, created_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", uid, sender_type,
                 kind, f.get("title"), f.get("message_type", "text"), f.get("content", ""), f.get("audio_url"),
                 f.get("audio_duration", 0), f.get("image_url"), int(sender_type != "admin"), int(sender_type == "admin"),
                 now()).lastrowid
    return admin_item(db.one("SELECT * FROM admin_chat WHERE id=?", mid))

def admin_unread(uid):
    return db.val("SELECT COUNT(*) FROM admin_chat WHERE user_id=? AND sender_type<>'user' AND is_read_by_user=0"
                  " AND hidden_for_user=0", uid)

@route("GET", "/api/admin-chat/{user_id}")
def admin_thread(req, user_id):
    uid = me(req, user_id)
    rows = db.all("SELECT * FROM admin_chat WHERE user_id=? AND hidden_for_user=0 ORDER BY id DESC LIMIT ?", uid,
                  max(1, min(500, req.q("limit", int, 120))))
    unread = admin_unread(uid)
    db.run("UPDATE admin_chat SET is_read_by_user=1 WHERE user_id=? AND is_read_by_user=0", uid)
    return {"status": "success", "permissions": admin_perms(uid), "messages": [admin_item(r) for r in reversed(rows)],
            "unread_count": unread}

@route("POST", "/api/admin-chat/{user_id}/send")
def admin_send(req, user_id):
    uid = me(req, user_id)
    p = admin_perms(uid)
    kind, content = req.f("message_type", str, "text"), req.f("content", str, "").strip()
    allowed = {"text": "allow_text", "image": "allow_media", "audio": "allow_voice_msg"}
    if not p["admin_chat_enabled"]:
        fail(403, req.t("Messaging with the admin is paused right now", "المراسلة مع الإدارة متوقفة حالياً"))
    if kind not in allowed or not p[allowed[kind]]:
        fail(403, req.t("This kind of message isn't allowed in this chat", "هذا النوع من الرسائل غير مسموح في هذه المحادثة"))
    image, audio = stored(req.f("image_url", str, None)), stored(req.f("audio_url", str, None))
    if (kind == "text" and not content) or (kind == "image" and not image) or (kind == "audio" and not audio):
        fail(422, req.t("The message is empty", "الرسالة فارغة"))
    item = add_admin_chat(uid, "user", message_type=kind, content=content, image_url=image if kind == "image" else None,
                          audio_url=audio if kind == "audio" else None,
                          audio_duration=req.f("audio_duration", int, 0) if kind == "audio" else 0)
    push(ADMIN, {"event": "admin_chat_message", "user_id": uid, "message": item})
    return {"status": "success", "message": item}

@route("POST", "/api/admin-chat/{user_id}/read")
def admin_read(req, user_id):
    db.run("UPDATE admin_chat SET is_read_by_user=1 WHERE user_id=? AND is_read_by_user=0", me(req, user_id))
    return ok(req, "Marked as read", "تم التعليم كمقروء")

@route("GET", "/api/admin-chat/{user_id}/unread-count")
def admin_unread_count(req, user_id):
    return {"status": "success", "unread_count": admin_unread(me(req, user_id))}

@route("DELETE", "/api/admin-chat/messages/{msg_id}")
def admin_delete_mine(req, msg_id):
    uid, r = me(req, req.q("user_id", int)), admin_row(req, msg_id)
    if r["user_id"] != uid:
        fail(404, req.t("Message not found", "الرسالة غير موجودة"))
    db.run("UPDATE admin_chat SET hidden_for_user=1 WHERE id=?", msg_id)
    return ok(req, "Deleted on your side", "تم الحذف من جهتك")

@route("PUT", "/api/admin-chat/messages/{msg_id}")
def admin_edit_mine(req, msg_id):
    uid, r = me(req, req.f("user_id", int)), admin_row(req, msg_id)
    p, text = admin_perms(uid), req.f("content").strip()
    if r["user_id"] != uid or r["sender_type"] != "user" or r["message_type"] != "text" or r["hidden_for_user"]:
        fail(403, req.t("You can only edit your own text messages", "يمكنك تعديل رسائلك النصية فقط"))
    if not (p["admin_chat_enabled"] and p["allow_text"]):
        fail(403, req.t("Text messages aren't allowed in this chat", "الرسائل النصية غير مسموحة في هذه المحادثة"))
    if not text:
        fail(422, req.t("The message is empty", "الرسالة فارغة"))
    db.run("UPDATE admin_chat SET content=?, is_edited=1 WHERE id=?", text, msg_id)
    item = admin_item(admin_row(req, msg_id))
    push(ADMIN, {"event": "admin_chat_edited", "user_id": uid, "message": item})
    return {"status": "success", "message": item}

@route("POST", "/api/admin-chat/{user_id}/request-contact")
def admin_request_contact(req, user_id):
    uid, note = me(req, user_id), req.f("note", str, "").strip()[:500]
    p = admin_perms(uid)
    if not (p["admin_chat_enabled"] and p["show_contact_btn"]):
        fail(403, req.t("Contact requests are closed right now", "طلبات التواصل مغلقة حالياً"))
    text = req.t("🙋 User requested contact with the admin", "🙋 طلب المستخدم التواصل مع الإدارة") + (f": {note}" if note else "")
    db.run("UPDATE admin_chat_perms SET contact_requested=1, contact_request_note=? WHERE user_id=?", note, uid)
    old = db.one("SELECT * FROM admin_chat WHERE user_id=? AND kind='contact_request' AND hidden_for_user=0 ORDER BY id DESC", uid)
    if old:
        db.run("UPDATE admin_chat SET content=?, is_edited=1, is_read_by_admin=0 WHERE id=?", text, old["id"])
        item = admin_item(admin_row(req, old["id"]))
        push(uid, {"event": "admin_chat_edited", "message": item})
    else:
        item = add_admin_chat(uid, "system", "contact_request", content=text)
    push(ADMIN, {"event": "admin_chat_message", "user_id": uid, "message": item})
    return {"status": "success", "request_note": note, "system_message": item}

@route("POST", "/api/admin-chat/{user_id}/cancel-contact")
def admin_cancel_contact(req, user_id):
    uid = me(req, user_id)
    ids = [r["id"] for r in db.all("SELECT id FROM admin_chat WHERE user_id=? AND kind='contact_request'", uid)]
    db.run("DELETE FROM admin_chat WHERE user_id=? AND kind='contact_request'", uid)
    db.run("UPDATE admin_chat_perms SET contact_requested=0, contact_request_note='' WHERE user_id=?", uid)
    for i in ids:
        push(ADMIN, {"event": "admin_chat_deleted", "user_id": uid, "message_id": i})
    return {"status": "success", "deleted_ids": ids, "permissions": admin_perms(uid)}

# ---------------------------------------------------------------- admin broadcast messages
def broadcast(req, msg_id, uid):
    m = db.one("SELECT * FROM admin_messages WHERE id=?", msg_id)
    if not m or m["user_id"] != uid:
        fail(404, req.t("Message not found", "الرسالة غير موجودة"))
    return m

@route("GET", "/api/admin-messages/{msg_id}")
def admin_message_detail(req, msg_id):
    m = broadcast(req, msg_id, me(req, req.q("user_id", int)))
    replies = db.all("SELECT * FROM admin_message_replies WHERE message_id=? ORDER BY id", msg_id)
    return {"status": "success", "message": {"title": m["title"], "body": m["body"], "allow_reply": bool(m["allow_reply"])},
            "replies": [{"sender_type": r["sender_type"], "sender_name": r["sender_name"], "body": r["body"]} for r in replies]}

@route("POST", "/api/admin-messages/{msg_id}/reply")
def admin_message_reply(req, msg_id):
    uid, body = me(req, req.f("user_id", int)), req.f("body").strip()
    m = broadcast(req, msg_id, uid)
    if not m["allow_reply"]:
        fail(403, req.t("Replies to this message are closed", "الرد على هذه الرسالة مغلق"))
    if not body:
        fail(422, req.t("Write your reply first", "اكتب ردك أولاً"))
    db.run("INSERT INTO admin_message_replies(message_id, sender_type, body, created_at) VALUES(?,?,?,?)", msg_id, "user", body, now())
    push(ADMIN, {"event": "admin_message_reply", "user_id": uid, "message_id": msg_id, "body": body})
    return {"status": "success"}

# ---------------------------------------------------------------- legacy inbox
@route("POST", "/api/messages/send")
def inbox_send(req):
    uid, to, content = me(req, req.f("sender_id", int)), req.f("receiver_id", int), req.f("content").strip()
    if not user_row(to) or to == uid:
        fail(404, req.t("Recipient not found", "المستلم غير موجود"))
    if blocked(uid, to):
        fail(403, req.t("You can't send messages to this user", "لا يمكنك مراسلة هذا المستخدم"))
    if not content:
        fail(422, req.t("The message is empty", "الرسالة فارغة"))
    mid = db.run("INSERT INTO inbox_messages(sender_id, receiver_id, content, created_at) VALUES(?,?,?,?)", uid, to, content, now()).lastrowid
    return ok(req, "Message sent", "تم إرسال الرسالة", message_id=mid)

@route("GET", "/api/messages/{user_id}")
def inbox(req, user_id):
    rows = db.all("SELECT m.*, u.username, u.display_name FROM inbox_messages m LEFT JOIN users u ON u.id=m.sender_id"
                  " WHERE m.receiver_id=? AND m.deleted_by_receiver=0 ORDER BY m.id DESC LIMIT ?", me(req, user_id),
                  max(1, min(200, req.q("limit", int, 50))))
    return {"status": "success", "messages": [{"id": m["id"], "sender_id": m["sender_id"],
            "sender_username": m["display_name"] or m["username"] or "", "content": m["content"], "is_read": bool(m["is_read"]),
            "created_at": m["created_at"]} for m in rows]}

@route("GET", "/api/messages/{user_id}/unread-count")
def inbox_unread(req, user_id):
    return {"status": "success", "unread_count": db.val(
        "SELECT COUNT(*) FROM inbox_messages WHERE receiver_id=? AND is_read=0 AND deleted_by_receiver=0", me(req, user_id))}

@route("POST", "/api/messages/{user_id}/mark-all-read")
def inbox_mark_read(req, user_id):
    db.run("UPDATE inbox_messages SET is_read=1 WHERE receiver_id=? AND is_read=0", me(req, user_id))
    return ok(req, "All messages marked as read", "تم تعليم كل الرسائل كمقروءة")

@route("DELETE", "/api/messages/{message_id}")
def inbox_delete(req, message_id):
    uid = me(req, req.q("user_id", int))
    m = db.one("SELECT * FROM inbox_messages WHERE id=?", message_id)
    mine = m and ((m["receiver_id"] == uid and not m["deleted_by_receiver"]) or (m["sender_id"] == uid and not m["deleted_by_sender"]))
    if not mine:
        fail(404, req.t("Message not found", "الرسالة غير موجودة"))
    col = "deleted_by_receiver" if m["receiver_id"] == uid else "deleted_by_sender"
    db.run(f"UPDATE inbox_messages SET {col}=1 WHERE id=?", message_id)
    db.run("DELETE FROM inbox_messages WHERE id=? AND deleted_by_sender=1 AND deleted_by_receiver=1", message_id)
    return ok(req, "Message deleted", "تم حذف الرسالة")

# ---------------------------------------------------------------- test control: the staff side
@route("GET", "/_test/admin/chat/{user_id}")
def t_admin_thread(req, user_id):
    rows = db.all("SELECT * FROM admin_chat WHERE user_id=? ORDER BY id", user_id)
    return {"permissions": admin_perms(user_id), "messages": [admin_item(r) | {"hidden_for_user": bool(r["hidden_for_user"])} for r in rows]}

@route("POST", "/_test/admin/chat/{user_id}/send")
def t_admin_send(req, user_id):
    """Body: {content, message_type: text|image|audio, title, image_url, audio_url, audio_duration, permissions: {...}}."""
    if not user_row(user_id):
        fail(404, "No such user")
    perms = set_admin_perms(user_id, req.f("permissions", dict, {}))
    item = add_admin_chat(user_id, "admin", message_type=req.f("message_type", str, "text"), content=req.f("content", str, ""),
                          title=req.f("title", str, None), image_url=stored(req.f("image_url", str, None)),
                          audio_url=stored(req.f("audio_url", str, None)), audio_duration=req.f("audio_duration", int, 0))
    db.run("UPDATE admin_chat SET is_read_by_admin=1 WHERE user_id=? AND id<?", user_id, item["id"])
    push(user_id, {"event": "admin_chat_message", "message": item, **({"permissions": perms} if req.f("permissions", dict, {}) else {})})
    notify(user_id, "admin_message", tmpl="admin_chat")
    return {"status": "success", "message": item}

@route("PUT|DELETE", "/_test/admin/chat/messages/{msg_id}")
def t_admin_edit(req, msg_id):
    """PUT body: {content, title?}; DELETE removes the message from the thread."""
    r = admin_row(req, msg_id)
    if req.method == "DELETE":
        db.run("DELETE FROM admin_chat WHERE id=?", msg_id)
        push(r["user_id"], {"event": "admin_chat_deleted", "message_id": msg_id})
        return {"status": "success", "message_id": msg_id}
    db.run("UPDATE admin_chat SET content=?, title=COALESCE(?, title), is_edited=1 WHERE id=?", req.f("content"),
           req.f("title", str, None), msg_id)
    item = admin_item(admin_row(req, msg_id))
    push(r["user_id"], {"event": "admin_chat_edited", "message": item})
    return {"status": "success", "message": item}

def set_admin_perms(uid, changes):
    admin_perms(uid)
    for k, v in changes.items():
        if k in PERM_KEYS:
            db.run(f"UPDATE admin_chat_perms SET {k}=? WHERE user_id=?", int(bool(v)), uid)
        elif k == "contact_request_note":
            db.run("UPDATE admin_chat_perms SET contact_request_note=? WHERE user_id=?", str(v), uid)
    return admin_perms(uid)

@route("POST", "/_test/admin/chat/{user_id}/perms")
def t_admin_perms(req, user_id):
    """Body: any of the AdminChatPerms fields."""
    perms = set_admin_perms(user_id, req.json())
    push(user_id, {"event": "admin_chat_perms", "permissions": perms})
    return {"status": "success", "permissions": perms}

@route("POST", "/_test/admin/messages")
def t_admin_broadcast(req):
    """Body: {user_id, title, body, allow_reply}; the user gets an admin_message notification."""
    uid = req.f("user_id", int)
    if not user_row(uid):
        fail(404, "No such user")
    title, body = req.f("title", str, ""), req.f("body")
    mid = db.run("INSERT INTO admin_messages(user_id, title, body, allow_reply, created_at) VALUES(?,?,?,?,?)", uid, title, body,
                 int(req.f("allow_reply", bool, True)), now()).lastrowid
    notify(uid, "admin_message", message=title or body, admin_message_id=mid)
    return {"status": "success", "id": mid}

@route("POST", "/_test/admin/messages/{msg_id}/reply")
def t_admin_broadcast_reply(req, msg_id):
    """Body: {body?, sender_name?, allow_reply?}: a staff reply, and/or opens or closes replies."""
    m = db.one("SELECT * FROM admin_messages WHERE id=?", msg_id) or fail(404, "No such message")
    if req.f("body", str, None):
        db.run("INSERT INTO admin_message_replies(message_id, sender_type, sender_name, body, created_at) VALUES(?,?,?,?,?)",
               msg_id, "admin", req.f("sender_name", str, None), req.f("body"), now())
    if req.f("allow_reply", bool, None) is not None:
        db.run("UPDATE admin_messages SET allow_reply=? WHERE id=?", int(req.f("allow_reply", bool)), msg_id)
    return {"status": "success", "id": m["id"]}
