# Stand-in backend, auth endpoints: health, public config, visitor and register proof of work, register,
# email codes, login, Google ID-token exchange (stands in for Google's token check), password reset and
# change, language, sessions, app update check. Loaded by stubs/server.py.
import base64, hashlib, json, re, secrets, time
from server import (CFG, TS, age, base_url, check_secret, create_user, db, fail, hash_secret, me, new_session,
                    now, route, send_code, serve_file, user_info, user_row)

SCHEMA = f"""
CREATE TABLE challenges(token TEXT PRIMARY KEY, kind TEXT NOT NULL, nonce TEXT NOT NULL, bits INTEGER NOT NULL,
 created_at TEXT DEFAULT {TS}, used INTEGER DEFAULT 0);
CREATE TABLE visits(id INTEGER PRIMARY KEY, challenge TEXT, dwell_ms INTEGER, touch_count INTEGER, scroll_steps INTEGER,
 device_model TEXT, created_at TEXT DEFAULT {TS});
"""
CODE_TTL, CHALLENGE_TTL, MIN_DWELL_MS = 15 * 60, 10 * 60, 3500

def pow_ok(nonce, solution, bits):
    """The apps' proof of work: the top `bits` bits of the first 4 bytes of SHA-256(nonce:solution) are zero
    (Kotlin's `ushr` takes the shift count mod 32, as here); a difficulty of 0 bits asks for no work."""
    x = int.from_bytes(hashlib.sha256(f"{nonce}:{solution}".encode()).digest()[:4], "big")
    return bits <= 0 or (x >> ((32 - bits) & 31)) == 0

def new_challenge(kind, bits):
    token, nonce = secrets.token_hex(16), secrets.token_hex(12)
    db.run("INSERT INTO challenges(token, kind, nonce, bits) VALUES(?,?,?,?)", token, kind, nonce, bits)
    return token, nonce

def take_challenge(req, kind, token, solution, clamp=False):
    c = db.one("SELECT * FROM challenges WHERE token=? AND kind=?", token or "", kind)
    if not c or c["used"] or age(c["created_at"]) > CHALLENGE_TTL:
        fail(400, req.t("The security check expired, please try again", "انتهت صلاحية التحقق الأمني، حاول مجدداً"))
    bits = min(18, max(8, c["bits"])) if clamp else c["bits"]
    if not solution or not pow_ok(c["nonce"], solution, bits):
        fail(400, req.t("The security check failed", "فشل التحقق الأمني"))
    db.run("UPDATE challenges SET used=1 WHERE token=?", token)

def valid_password(req, pw):
    if len(pw) < 8 or not any(ch.isalpha() for ch in pw) or not any(ch.isdigit() for ch in pw):
        fail(422, req.t("The password needs at least 8 characters with letters and digits",
                        "كلمة المرور يجب أن تكون 8 أحرف على الأقل وتحتوي حروفاً وأرقاماً"))

def by_email(email):
    return db.one("SELECT * FROM users WHERE email=?", (email or "").strip())

def take_code(req, email, code, purposes):
    """Checks the newest unused code of one of `purposes` for email and marks it used."""
    r = db.one(f"SELECT * FROM outbox WHERE email=? AND used=0 AND purpose IN ({','.join('?' * len(purposes))})"
               " ORDER BY id DESC LIMIT 1", email, *purposes)
    if not r or age(r["sent_at"]) > CODE_TTL or r["tries"] >= 5:
        fail(400, req.t("The code is invalid or expired", "الرمز غير صحيح أو منتهي الصلاحية"))
    if r["code"] != (code or "").strip():
        db.run("UPDATE outbox SET tries=tries+1 WHERE id=?", r["id"])
        fail(400, req.t("The code is invalid or expired", "الرمز غير صحيح أو منتهي الصلاحية"))
    db.run("UPDATE outbox SET used=1 WHERE id=?", r["id"])
    return r

def device_id(req):
    """The device's id (ANDROID_ID) when the client sends one (body device_id or header X-Device-Id)."""
    return req.json().get("device_id") or req.headers.get("X-Device-Id")

def signed_in(u, req, status="success", message="", **extra):
    """Login-type answer: a new session for an active user; a suspended one gets its user without a session."""
    out = {"status": status, "message": message, "user": user_info(u), "session_token": None, "session_id": None, **extra}
    if u["is_active"]:
        out["session_id"], out["session_token"] = new_session(u["id"], req.json().get("device_name"),
                                                              req.json().get("device_type") or "android", device_id(req))
    return out

@route("GET", "/api/health")
def health(req):
    return {"status": "ok", "time": now()}

@route("GET", "/api/public/config")
def public_config(req):
    return {"status": "success", "guest_mode_enabled": CFG["guest_mode_enabled"],
            "guest_account_name": req.t("Guest", "زائر"),
            "guest_welcome_text": req.t("You are browsing as a guest. Sign in to post, comment and follow.",
                                        "أنت تتصفح كزائر. سجّل الدخول لتنشر وتعلّق وتتابع."),
            "google_client_id": CFG["google_client_id"]}

@route("GET", "/api/visitors/challenge")
def visitor_challenge(req):
    token, nonce = new_challenge("visitor", CFG["visitor_pow_bits"])
    return {"ok": True, "challenge": token, "nonce": nonce, "pow_bits": CFG["visitor_pow_bits"], "min_dwell_ms": MIN_DWELL_MS}

@route("POST", "/api/visitors/verify-human")
def verify_human(req):
    take_challenge(req, "visitor", req.f("challenge"), req.f("pow_nonce"))
    if req.f("webdriver", bool, False) or req.f("dwell_ms", int) < MIN_DWELL_MS:
        return 400, {"detail": "Not counted", "counted": False}
    db.run("INSERT INTO visits(challenge, dwell_ms, touch_count, scroll_steps, device_model) VALUES(?,?,?,?,?)",
           req.f("challenge"), req.f("dwell_ms", int), req.f("touch_count", int, 0), req.f("scroll_steps", int, 0),
           req.f("device_model", str, ""))
    return {"counted": True}

@route("GET", "/api/auth/reg-challenge")
def reg_challenge(req):
    token, nonce = new_challenge("register", CFG["reg_pow_bits"])
    return {"status": "success", "token": token, "nonce": nonce, "bits": CFG["reg_pow_bits"]}

@route("POST", "/api/register")
def register(req):
    email, pw = req.f("email").strip(), req.f("password")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        fail(422, req.t("The email address is not valid", "البريد الإلكتروني غير صالح"))
    valid_password(req, pw)
    take_challenge(req, "register", req.f("reg_token", str, None), req.f("reg_pow", str, None), clamp=True)
    u = by_email(email)
    if u and u["email_verified"]:
        if not check_secret(pw, u["pw_hash"], u["pw_salt"]):
            fail(409, req.t("This email is already registered", "هذا البريد مسجّل مسبقاً"))
        send_code(u["email"], "login")
        return {"status": "success", "existing": True, "email": u["email"], "requires_login_verify": True,
                "message": req.t("You already have an account: enter the code sent to your email to sign in",
                                 "لديك حساب بالفعل: أدخل الرمز المرسل إلى بريدك لتسجيل الدخول")}
    username = req.f("username", str, None)
    if username and db.val("SELECT 1 FROM users WHERE username=? AND email<>?", username, email):
        fail(409, req.t("This username is taken", "اسم المستخدم محجوز"))
    if u:
        h, s = hash_secret(pw)
        db.run("UPDATE users SET pw_hash=?, pw_salt=?, phone=COALESCE(?, phone) WHERE id=?", h, s, req.f("phone", str, None), u["id"])
    else:
        create_user(email, pw, username=username, phone=req.f("phone", str, None), lang=req.lang)
    send_code(email, "verify")
    return {"status": "success", "existing": False, "email": email, "requires_login_verify": False,
            "message": req.t("Account created: enter the code sent to your email", "تم إنشاء الحساب: أدخل الرمز المرسل إلى بريدك")}

@route("POST", "/api/verify-email")
def verify_email(req):
    email = req.f("email").strip()
    u = by_email(email) or fail(404, req.t("No account uses this email", "لا يوجد حساب بهذا البريد"))
    take_code(req, email, req.f("code"), ("verify",))
    db.run("UPDATE users SET email_verified=1 WHERE id=?", u["id"])
    return {"status": "success", "message": req.t("Email verified, you can sign in now", "تم تفعيل البريد، يمكنك تسجيل الدخول الآن"),
            "user": user_info(user_row(u["id"]))}

@route("POST", "/api/register/verify-email-login")
def verify_email_login(req):
    email = req.f("email").strip()
    u = by_email(email) or fail(404, req.t("No account uses this email", "لا يوجد حساب بهذا البريد"))
    take_code(req, email, req.f("code"), ("login", "verify"))
    db.run("UPDATE users SET email_verified=1 WHERE id=?", u["id"])
    return signed_in(user_row(u["id"]), req, message=req.t("Signed in", "تم تسجيل الدخول"))

@route("POST", "/api/resend-verification-code")
def resend_code(req):
    email = req.f("email").strip()
    last = db.one("SELECT * FROM outbox WHERE email=? AND purpose IN ('verify','login') ORDER BY id DESC LIMIT 1", email)
    if not by_email(email) or not last:
        fail(404, req.t("No pending verification for this email", "لا يوجد تحقق معلّق لهذا البريد"))
    wait = int(CFG["resend_cooldown"] - age(last["sent_at"]))
    if wait > 0:
        fail(429, req.t(f"Please wait {wait} seconds before asking again", f"يرجى الانتظار {wait} ثانية قبل الطلب مجدداً"),
             {"Retry-After": wait})
    send_code(email, last["purpose"])
    return {"status": "success", "message": req.t("A new code was sent to your email", "تم إرسال رمز جديد إلى بريدك")}

@route("POST", "/api/login")
def login(req):
    u = by_email(req.f("email")) or db.one("SELECT * FROM users WHERE username=?", req.f("email").strip())
    if u and not u["pw_hash"] and u["has_google"]:
        fail(400, req.t("This account signs in with Google", "هذا الحساب يسجّل الدخول عبر Google"))
    if not u or not check_secret(req.f("password"), u["pw_hash"], u["pw_salt"]):
        fail(401, req.t("Wrong email or password", "البريد الإلكتروني أو كلمة المرور غير صحيحة"))
    if not u["email_verified"]:
        fail(403, req.t("Please verify your email first", "يرجى تفعيل بريدك الإلكتروني أولاً"))
    out = signed_in(u, req)
    del out["message"]
    return out

@route("POST", "/api/auth/google")
def google_auth(req):
    # Stand-in for Google's ID-token check: an unsigned JWT whose payload carries email and name.
    try:
        seg = req.f("id_token").split(".")[1]
        claims = json.loads(base64.urlsafe_b64decode(seg + "=" * (-len(seg) % 4)))
        email = claims["email"].strip()
    except (IndexError, KeyError, ValueError, AttributeError):
        fail(401, req.t("Invalid Google token", "رمز Google غير صالح"))
    if claims.get("aud") not in (None, CFG["google_client_id"]) or claims.get("email_verified") is False:
        fail(401, req.t("Invalid Google token", "رمز Google غير صالح"))
    if "exp" in claims and float(claims["exp"]) < time.time():
        fail(401, req.t("The Google token expired", "انتهت صلاحية رمز Google"))
    u, new = by_email(email), False
    if u:
        db.run("UPDATE users SET has_google=1, email_verified=1 WHERE id=?", u["id"])
    else:
        create_user(email, display_name=claims.get("name"), email_verified=1, has_google=1, lang=req.lang)
        new = True
    return signed_in(by_email(email), req, is_new_user=new)

@route("POST", "/api/forgot-password")
def forgot_password(req):
    u = by_email(req.f("email")) or fail(404, req.t("No account uses this email", "لا يوجد حساب بهذا البريد"))
    send_code(u["email"], "reset")
    return {"status": "success", "message": req.t("A reset code was sent to your email", "تم إرسال رمز الاستعادة إلى بريدك")}

@route("POST", "/api/reset-password")
def reset_password(req):
    u = by_email(req.f("email")) or fail(404, req.t("No account uses this email", "لا يوجد حساب بهذا البريد"))
    pw = req.f("new_password")
    valid_password(req, pw)
    take_code(req, u["email"], req.f("code"), ("reset",))
    h, s = hash_secret(pw)
    db.run("UPDATE users SET pw_hash=?, pw_salt=?, email_verified=1 WHERE id=?", h, s, u["id"])
    return {"status": "success", "message": req.t("Password changed, sign in with the new one", "تم تغيير كلمة المرور، سجّل الدخول بالجديدة")}

@route("POST|PUT", "/api/user/change-password")
def change_password(req):
    u = user_row(me(req, req.f("user_id", int)))
    if u["pw_hash"] and not check_secret(req.f("current_password", str, ""), u["pw_hash"], u["pw_salt"]):
        fail(400, req.t("The current password is wrong", "كلمة المرور الحالية غير صحيحة"))
    valid_password(req, req.f("new_password"))
    h, s = hash_secret(req.f("new_password"))
    db.run("UPDATE users SET pw_hash=?, pw_salt=? WHERE id=?", h, s, u["id"])
    return {"status": "success", "has_password": True,
            "message": req.t("Password saved", "تم حفظ كلمة المرور") if not u["pw_hash"] else req.t("Password changed", "تم تغيير كلمة المرور")}

@route("PUT", "/api/user/language")
def set_language(req):
    lang = req.f("lang")
    if lang not in ("ar", "en"):
        fail(422, req.t("Unsupported language", "لغة غير مدعومة"))
    db.run("UPDATE users SET preferred_lang=? WHERE id=?", lang, me(req, req.f("user_id", int)))
    return {"status": "success", "lang": lang}

def session_item(s, current):
    brand, _, model = (s["device_name"] or "").partition(" ")
    return {"id": s["id"], "device_id": s["device_id"] or f"session-{s['id']}", "device_name": s["device_name"], "device_brand": brand or None,
            "device_model": model or None, "device_type": s["device_type"], "created_at": s["created_at"],
            "last_active": s["last_active"], "is_current": s["id"] == current}

@route("POST", "/api/sessions/register")
def register_session(req):
    uid = me(req, req.f("user_id", int))
    sid, token = new_session(uid, req.f("device_name"), req.f("device_type", str, "android"), device_id(req))
    return {"status": "success", "session_token": token, "session_id": sid}

@route("GET", "/api/sessions/{user_id}")
def list_sessions(req, user_id):
    uid, cur = me(req, user_id), req.session["id"] if req.session else None
    rows = db.all("SELECT * FROM sessions WHERE user_id=? AND revoked=0 ORDER BY last_active DESC", uid)
    return {"status": "success", "sessions": [session_item(s, cur) for s in rows]}

@route("DELETE", "/api/sessions/{session_id}")
def revoke_session(req, session_id):
    uid = me(req, req.q("user_id", int))
    if not db.run("UPDATE sessions SET revoked=1 WHERE id=? AND user_id=? AND revoked=0", session_id, uid).rowcount:
        fail(404, req.t("Session not found", "الجلسة غير موجودة"))
    return {"status": "success", "message": req.t("The device was signed out", "تم تسجيل خروج الجهاز")}

@route("POST", "/api/sessions/logout-others")
def logout_others(req):
    uid = me(req, req.q("user_id", int))
    n = db.run("UPDATE sessions SET revoked=1 WHERE user_id=? AND revoked=0 AND id<>?", uid,
               req.session["id"] if req.session else 0).rowcount
    return {"status": "success", "message": req.t(f"Signed out {n} other session(s)", f"تم تسجيل الخروج من {n} جلسة أخرى")}

@route("GET", "/api/app/latest-version")
def latest_version(req):
    if not CFG["update_apk"] or not CFG["update_version"]:
        return {"versionCode": 0}
    # The app takes a non-https downloadUrl as <its update host>/download, which serves the same file.
    return {"versionCode": CFG["update_version"], "downloadUrl": base_url() + "/download/app.apk"}

@route("GET", "/download")
@route("GET", "/download/app.apk")
def download_apk(req):
    if not CFG["update_apk"]:
        fail(404, "Not Found")
    return serve_file(req, CFG["update_apk"], "application/vnd.android.package-archive")

@route("POST", "/_test/update")
def t_update(req):
    """{"apk": PATH, "version": N}: what the update check announces and /download serves, as --update-apk and
    --update-version do at start ({} announces no update)."""
    CFG.update(update_apk=req.f("apk", str, None), update_version=req.f("version", int, 0))
    return {"apk": CFG["update_apk"], "version": CFG["update_version"]}

@route("POST", "/_test/user")
def t_user(req):
    u = user_row(req.f("user_id", int, 0)) or by_email(req.f("email", str, "")) or fail(404, "No such user")
    for k in ("is_active", "email_verified", "is_verified"):
        if req.f(k, int, None) is not None:
            db.run(f"UPDATE users SET {k}=? WHERE id=?", req.f(k, int), u["id"])
    return {"status": "success", "user": user_info(user_row(u["id"]))}

@route("GET", "/_test/visits")
def t_visits(req):
    return {"count": db.val("SELECT COUNT(*) FROM visits")}
