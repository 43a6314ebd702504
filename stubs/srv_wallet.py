# Stand-in backend, wallet endpoints: balances of every currency wallet, transactions, currencies, payment
# methods, points (SC) rates / settings / gifts, buying and selling points with the PIN, support of a user or
# a post, transfers by email or public id, top-up requests with a receipt, invoices. There is no payment
# provider: a top-up waits until POST /_test/topup/{id}/approve (or /reject) decides it, as the platform
# would. Loaded by stubs/server.py; srv_live uses move() and GIFTS.
import json
from server import (TS, check_secret, db, ensure_wallets, fail, me, media, route, save_upload, user_row)
from srv_social import blocked, name, notify, ok, stored

SCHEMA = f"""
CREATE TABLE wallet_tx(id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, other_id INTEGER, currency_code TEXT NOT NULL,
 amount REAL NOT NULL, kind TEXT NOT NULL, reference_id INTEGER, description TEXT, created_at TEXT DEFAULT {TS});
CREATE TABLE invoices(id INTEGER PRIMARY KEY, sender_id INTEGER, receiver_id INTEGER, amount REAL NOT NULL,
 currency_code TEXT NOT NULL, desc_en TEXT, desc_ar TEXT, hidden_sender INTEGER DEFAULT 0, hidden_receiver INTEGER DEFAULT 0,
 created_at TEXT DEFAULT {TS});
CREATE TABLE payment_methods(id INTEGER PRIMARY KEY, name TEXT NOT NULL, account_number TEXT NOT NULL, account_name TEXT NOT NULL,
 logo_url TEXT, instructions TEXT, accepted_currencies TEXT DEFAULT '["SYP_V"]', is_active INTEGER DEFAULT 1);
CREATE TABLE topup_requests(id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL, payment_method_id INTEGER NOT NULL,
 amount REAL NOT NULL, currency_code TEXT NOT NULL, reference_number TEXT, note TEXT, receipt_url TEXT,
 status TEXT DEFAULT 'pending', admin_note TEXT, created_at TEXT DEFAULT {TS});
CREATE TABLE points_settings(id INTEGER PRIMARY KEY, gold_price_usd REAL NOT NULL, sc_grams REAL NOT NULL,
 sell_margin REAL DEFAULT 0, buy_margin REAL DEFAULT 0, is_active INTEGER DEFAULT 1);
CREATE TABLE points_rates(currency_code TEXT PRIMARY KEY, rate_to_usd REAL NOT NULL);
"""
SC = "SC"
# The support / live gift catalogue; ids are the ones the app names (live_gift_<id>), tiers pick its fanfare.
GIFTS = [("rose", "Rose", "وردة", "🌹", 1, "small", "#F43F5E"), ("coffee", "Coffee", "قهوة", "☕", 5, "small", "#B45309"),
         ("flame", "Flame", "شعلة", "🔥", 10, "warm", "#F97316"), ("bouquet", "Bouquet", "باقة ورد", "💐", 25, "warm", "#EC4899"),
         ("diamond", "Diamond", "ألماسة", "💎", 50, "epic", "#06B6D4"), ("crown", "Crown", "تاج", "👑", 100, "royal", "#EAB308"),
         ("rocket", "Rocket", "صاروخ", "🚀", 250, "super", "#8B5CF6"), ("castle", "Castle", "قلعة", "🏰", 500, "legendary", "#6366F1")]

def gifts(req):
    return [{"id": g[0], "name": req.t(g[1], g[2]), "emoji": g[3], "cost": g[4], "tier": g[5], "color": g[6]} for g in GIFTS]

def gift(req, gid):
    return next((g for g in gifts(req) if g["id"] == gid), None) or fail(404, req.t("Unknown gift", "هدية غير معروفة"))

def say(uid, en, ar):
    """A text in the language of user uid."""
    u = user_row(uid)
    return en if u and u["preferred_lang"] == "en" else ar

def fmt(x):
    return f"{x:,.3f}".rstrip("0").rstrip(".")

def balance(uid, cur):
    return db.val("SELECT balance FROM wallets WHERE user_id=? AND currency_code=?", uid, cur) or 0.0

def move(req, sender, receiver, amount, cur, kind, en, ar, ref=None, invoice=True):
    """Moves amount of cur from sender to receiver (None: the platform) in one transaction: both balances,
    a wallet_tx row for each user side (signed from its point of view, described in its language) and,
    unless invoice=False, an invoice. Refuses too little money."""
    amount = round(float(amount), 3)
    if amount <= 0:
        fail(422, req.t("The amount must be greater than zero", "المبلغ يجب أن يكون أكبر من صفر"))
    with db.tx():
        if not db.val("SELECT 1 FROM currencies WHERE code=?", cur):
            fail(404, req.t(f"Unknown currency {cur}", f"عملة غير معروفة {cur}"))
        for uid, sign in ((sender, -1), (receiver, 1)):
            if uid:
                ensure_wallets(uid)
                if sign < 0 and balance(uid, cur) + 1e-9 < amount:
                    fail(400, req.t(f"Insufficient balance: you have {fmt(balance(uid, cur))} {cur}",
                                    f"الرصيد غير كافٍ: لديك {fmt(balance(uid, cur))} {cur}"))
                db.run("UPDATE wallets SET balance=round(balance+?, 3) WHERE user_id=? AND currency_code=?", sign * amount, uid, cur)
                db.run("INSERT INTO wallet_tx(user_id, other_id, currency_code, amount, kind, reference_id, description)"
                       " VALUES(?,?,?,?,?,?,?)", uid, receiver if sign < 0 else sender, cur, sign * amount, kind, ref, say(uid, en, ar))
        if invoice:
            db.run("INSERT INTO invoices(sender_id, receiver_id, amount, currency_code, desc_en, desc_ar) VALUES(?,?,?,?,?,?)",
                   sender, receiver, amount, cur, en, ar)
    return amount

def check_pin(req, u, pin):
    if not u["pin_hash"]:
        fail(400, req.t("Set a PIN first in Settings", "عيّن الرمز السري أولاً من الإعدادات"))
    if not check_secret(str(pin or ""), u["pin_hash"], u["pin_salt"]):
        fail(400, req.t("Wrong PIN", "الرمز السري غير صحيح"))

def active_user(req, u):
    if not u or not u["is_active"]:
        fail(404, req.t("No such user", "المستخدم غير موجود"))
    return u

# ---------------------------------------------------------------- balances, transactions, currencies
@route("GET", "/api/wallet/{user_id}")
def get_wallet(req, user_id):
    uid = me(req, user_id)
    ensure_wallets(uid)
    rows = db.all("SELECT w.* FROM wallets w JOIN currencies c ON c.code=w.currency_code WHERE w.user_id=? ORDER BY c.sort_order", uid)
    return {"status": "success", "wallets": [{"currency_code": r["currency_code"], "balance": f"{r['balance']:.3f}"} for r in rows]}

@route("GET", "/api/wallet/all/{user_id}")
def all_wallets(req, user_id):
    uid = me(req, user_id)
    ensure_wallets(uid)
    rows = db.all("SELECT c.*, w.balance FROM wallets w JOIN currencies c ON c.code=w.currency_code WHERE w.user_id=?"
                  " ORDER BY c.sort_order, c.code", uid)
    return {"status": "success", "wallets": [{"code": r["code"], "name": r["name"], "symbol": r["symbol"],
                                              "balance": f"{r['balance']:.3f}"} for r in rows]}

@route("GET", "/api/currencies")
def currencies(req):
    rows = db.all("SELECT code, name, symbol, is_system FROM currencies ORDER BY sort_order, code")
    return {"status": "success", "currencies": rows}

def party(req, uid):
    u = user_row(uid) if uid else None
    return (name(u), u["email"] or "", u["public_id"]) if u else (req.t("Platform", "المنصة"), "", None)

@route("GET", "/api/wallet/{user_id}/transactions")
def transactions(req, user_id):
    uid = me(req, user_id)
    limit, offset = max(1, min(100, req.q("limit", int, 50))), max(0, req.q("offset", int, 0))
    rows = db.all("SELECT * FROM wallet_tx WHERE user_id=? ORDER BY id DESC LIMIT ? OFFSET ?", uid, limit, offset)
    out = []
    for r in rows:
        other, email, _ = party(req, r["other_id"])
        out.append({"id": r["id"], "direction": "received" if r["amount"] > 0 else "sent", "amount": abs(r["amount"]),
                    "currency_code": r["currency_code"], "description": r["description"], "created_at": r["created_at"],
                    "other_username": other, "other_email": email})
    return {"status": "success", "transactions": out, "count": db.val("SELECT COUNT(*) FROM wallet_tx WHERE user_id=?", uid)}

@route("DELETE", "/api/transactions/{transaction_id}")
def delete_transaction(req, transaction_id):
    uid = me(req, req.q("user_id", int))
    if not db.run("DELETE FROM wallet_tx WHERE id=? AND user_id=?", transaction_id, uid).rowcount:
        fail(404, req.t("Transaction not found", "العملية غير موجودة"))
    return ok(req, "Transaction deleted", "تم حذف العملية")

# ---------------------------------------------------------------- points
def settings():
    return db.one("SELECT * FROM points_settings ORDER BY id LIMIT 1") or {
        "gold_price_usd": 85.0, "sc_grams": 0.001, "sell_margin": 0.05, "buy_margin": 0.05, "is_active": 1}

def prices():
    """(base, sell, buy) of one point in USD: a point is worth sc_grams of gold; the platform sells above and
    buys below that by its margins."""
    s = settings()
    base = s["gold_price_usd"] * s["sc_grams"]
    return base, base * (1 + s["sell_margin"]), base * (1 - s["buy_margin"])

def rates():
    """{currency: rate} for the currencies points are traded in; rate_to_usd is that currency's units per USD."""
    base, sell, buy = prices()
    rows = db.all("SELECT r.* FROM points_rates r JOIN currencies c ON c.code=r.currency_code WHERE r.currency_code<>?"
                  " ORDER BY c.sort_order, c.code", SC)
    return {r["currency_code"]: {"sell": round(sell * r["rate_to_usd"], 6), "buy": round(buy * r["rate_to_usd"], 6),
                                 "base": round(base * r["rate_to_usd"], 6), "rate_to_usd": r["rate_to_usd"]} for r in rows}

def sc_currency():
    return db.one("SELECT name, symbol FROM currencies WHERE code=?", SC) or {"name": SC, "symbol": SC}

@route("GET", "/api/points/rates")
def points_rates(req):
    base, sell, buy = prices()
    return {"status": "success", "gold_price_usd": settings()["gold_price_usd"], "base_usd": round(base, 6),
            "sell_usd": round(sell, 6), "buy_usd": round(buy, 6), "rates": rates()}

@route("GET", "/api/points/settings")
def points_settings(req):
    s, (base, sell, buy), c = settings(), prices(), sc_currency()
    syp = (rates().get("SYP_V") or {}).get("base", 0.0)
    return {"status": "success", "settings": {
        "currency_name": c["name"], "currency_symbol": c["symbol"] or SC, "gold_price_per_gram": s["gold_price_usd"],
        "gold_price_currency": "USD", "sell_margin": s["sell_margin"], "buy_margin": s["buy_margin"], "base_price": round(base, 6),
        "syp_per_sc": syp, "admin_sell_price": round(sell, 6), "admin_buy_price": round(buy, 6), "is_active": bool(s["is_active"])}}

@route("GET", "/api/points/gifts")
def support_gifts(req):
    return {"status": "success", "gifts": gifts(req)}

@route("GET", "/api/points/wallet/{user_id}")
def points_wallet(req, user_id):
    uid, c = me(req, user_id), sc_currency()
    ensure_wallets(uid)
    return {"status": "success", "balance": balance(uid, SC), "currency_name": c["name"], "currency_symbol": c["symbol"] or SC,
            "gold_price_per_gram": settings()["gold_price_usd"]}

@route("GET", "/api/points/transactions/{user_id}")
def points_transactions(req, user_id):
    uid = me(req, user_id)
    rows = db.all("SELECT * FROM wallet_tx WHERE user_id=? AND currency_code=? ORDER BY id DESC LIMIT 200", uid, SC)
    mine, out = name(user_row(uid)), []
    for r in rows:
        other = party(req, r["other_id"])[0]
        out.append({"id": r["id"], "amount": r["amount"], "transaction_type": r["kind"], "reference_id": r["reference_id"],
                    "description": r["description"], "created_at": r["created_at"],
                    "sender_name": other if r["amount"] > 0 else mine, "receiver_name": mine if r["amount"] > 0 else other})
    return {"status": "success", "transactions": out, "count": len(out)}

def trade(req, selling):
    u = user_row(me(req, req.q("user_id", int)))
    check_pin(req, u, req.f("pin", str, ""))
    if not settings()["is_active"]:
        fail(400, req.t("Points trading is paused", "تداول النقاط متوقف حالياً"))
    sc, cur = round(req.q("sc_amount", float, 0.0), 3), req.f("pay_currency")
    rate = rates().get(cur) or fail(400, req.t(f"Points can't be traded in {cur}", f"لا يمكن تداول النقاط بعملة {cur}"))
    if sc < 1:
        fail(422, req.t("The minimum is 1 point", "الحد الأدنى نقطة واحدة"))
    money = round(sc * rate["buy" if selling else "sell"], 3)
    en, ar = (f"Sold {fmt(sc)} points", f"بيع {fmt(sc)} نقطة") if selling else (f"Bought {fmt(sc)} points", f"شراء {fmt(sc)} نقطة")
    with db.tx():
        if selling:
            move(req, u["id"], None, sc, SC, "sale", en, ar, invoice=False)
            move(req, None, u["id"], money, cur, "sale", en, ar)
        else:
            move(req, u["id"], None, money, cur, "purchase", en, ar)
            move(req, None, u["id"], sc, SC, "purchase", en, ar, invoice=False)
    if selling:
        return ok(req, f"Sold {fmt(sc)} points for {fmt(money)} {cur}", f"تم بيع {fmt(sc)} نقطة مقابل {fmt(money)} {cur}")
    return ok(req, f"Bought {fmt(sc)} points for {fmt(money)} {cur}", f"تم شراء {fmt(sc)} نقطة مقابل {fmt(money)} {cur}")

@route("POST", "/api/points/buy")
def buy_points(req):
    return trade(req, False)

@route("POST", "/api/points/sell")
def sell_points(req):
    return trade(req, True)

@route("POST", "/api/points/support")
def support_user(req):
    uid = me(req, req.f("sender_id", int))
    to = active_user(req, user_row(req.f("receiver_id", int)))
    if to["id"] == uid:
        fail(400, req.t("You can't support yourself", "لا يمكنك دعم نفسك"))
    if blocked(uid, to["id"]):
        fail(403, req.t("You can't support this user", "لا يمكنك دعم هذا المستخدم"))
    g = gift(req, req.f("gift_id")) if req.f("gift_id", str, None) else None
    amount = g["cost"] if g else req.f("amount", float)
    ref_type, ref = req.f("reference_type", str, "user"), req.f("reference_id", int, None)
    post = ref_type == "post"
    if post and not db.val("SELECT 1 FROM posts WHERE id=? AND user_id=?", ref or 0, to["id"]):
        fail(404, req.t("Post not found", "المنشور غير موجود"))
    what = f"{g['emoji']} " if g else ""
    n, rn = name(user_row(uid)), name(to)
    en, ar = (f"Support {what}for post #{ref}", f"دعم {what}للمنشور #{ref}") if post else (f"Support {what}from {n} to {rn}",
                                                                                          f"دعم {what}من {n} إلى {rn}")
    amount = move(req, uid, to["id"], amount, SC, "support_post" if post else "support_user", en, ar, ref=ref)
    notify(to["id"], "support", uid, post_id=ref if post else None,
           message=say(to["id"], f"{n} supported you {what}with {fmt(amount)} points", f"دعمك {n} {what}بـ {fmt(amount)} نقطة"))
    return ok(req, f"Sent {fmt(amount)} points to {rn}", f"تم إرسال {fmt(amount)} نقطة إلى {rn}")

# ---------------------------------------------------------------- transfers
def transfer(req, receiver, with_pin=True):
    u = user_row(me(req, req.f("sender_id", int)))
    if with_pin:
        check_pin(req, u, req.f("pin"))
    to = active_user(req, receiver)
    if to["id"] == u["id"]:
        fail(400, req.t("You can't transfer to yourself", "لا يمكنك التحويل لنفسك"))
    cur, n, rn = req.f("currency_code", str, "SYP_V"), name(u), name(to)
    amount = move(req, u["id"], to["id"], req.f("amount", float), cur, "transfer",
                  f"Transfer from {n} to {rn}", f"تحويل من {n} إلى {rn}")
    notify(to["id"], "transfer", u["id"], message=say(to["id"], f"{n} sent you {fmt(amount)} {cur}", f"أرسل لك {n} {fmt(amount)} {cur}"))
    return ok(req, f"Sent {fmt(amount)} {cur} to {rn}", f"تم تحويل {fmt(amount)} {cur} إلى {rn}")

def by_email(req):
    return db.one("SELECT * FROM users WHERE email=?", req.f("receiver_email").strip())

@route("POST", "/api/wallet/transfer-secure")
def transfer_secure(req):
    return transfer(req, by_email(req))

@route("POST", "/api/wallet/transfer-by-id")
def transfer_by_id(req):
    return transfer(req, db.one("SELECT * FROM users WHERE public_id=?", req.f("receiver_public_id").strip()))

@route("POST", "/api/wallet/transfer")
def transfer_plain(req):
    # No PIN in this request: only the signed-in session may send it.
    if not req.uid:
        fail(401, req.t("Please sign in first", "يرجى تسجيل الدخول أولاً"))
    return transfer(req, by_email(req), with_pin=False)

# ---------------------------------------------------------------- top-up, invoices
@route("GET", "/api/payment-methods")
def payment_methods(req):
    rows = db.all("SELECT * FROM payment_methods WHERE is_active=1 ORDER BY id")
    return {"status": "success", "methods": [{k: r[k] for k in ("id", "name", "account_number", "account_name", "instructions",
                                                                "accepted_currencies")} | {"logo_url": media(r["logo_url"])} for r in rows]}

@route("POST", "/api/topup/upload-receipt")
def upload_receipt(req):
    me(req)
    return {"status": "success", "image_url": media(save_upload(req, kinds=("image",), max_mb=10))}

@route("POST", "/api/topup/request")
def topup_request(req):
    uid = me(req, req.f("user_id", int))
    m = db.one("SELECT * FROM payment_methods WHERE id=? AND is_active=1", req.f("payment_method_id", int)) \
        or fail(404, req.t("Payment method not found", "طريقة الدفع غير موجودة"))
    cur, amount, ref = req.f("currency_code", str, "SYP_V"), round(req.f("amount", float), 3), req.f("reference_number").strip()
    if cur not in json.loads(m["accepted_currencies"] or '["SYP_V"]'):
        fail(400, req.t(f"{m['name']} does not accept {cur}", f"{m['name']} لا تقبل {cur}"))
    if amount <= 0 or not ref:
        fail(422, req.t("Enter the amount and the transfer reference", "أدخل المبلغ ورقم الحوالة"))
    rid = db.run("INSERT INTO topup_requests(user_id, payment_method_id, amount, currency_code, reference_number, note, receipt_url)"
                 " VALUES(?,?,?,?,?,?,?)", uid, m["id"], amount, cur, ref, req.f("note", str, None),
                 stored(req.f("receipt_url", str, None))).lastrowid
    return ok(req, "Request sent; your balance is credited once it is approved", "تم إرسال الطلب، وسيُضاف الرصيد بعد الموافقة عليه",
              request_id=rid)

@route("GET", "/api/topup/my-requests/{user_id}")
def my_topups(req, user_id):
    rows = db.all("SELECT t.*, m.name AS method FROM topup_requests t LEFT JOIN payment_methods m ON m.id=t.payment_method_id"
                  " WHERE t.user_id=? ORDER BY t.id DESC", me(req, user_id))
    return {"status": "success", "requests": [{k: r[k] for k in ("id", "amount", "reference_number", "status", "admin_note",
                                                                 "created_at", "currency_code")}
                                              | {"payment_method_name": r["method"] or "", "receipt_url": media(r["receipt_url"])}
                                              for r in rows]}

@route("GET", "/api/invoices/{user_id}")
def invoices(req, user_id):
    uid = me(req, user_id)
    limit, offset = max(1, min(200, req.q("limit", int, 100))), max(0, req.q("offset", int, 0))
    where = "((sender_id=? AND hidden_sender=0) OR (receiver_id=? AND hidden_receiver=0))"
    rows = db.all(f"SELECT * FROM invoices WHERE {where} ORDER BY id DESC LIMIT ? OFFSET ?", uid, uid, limit, offset)
    out = []
    for r in rows:
        (sn, _, spid), (rn, _, rpid) = party(req, r["sender_id"]), party(req, r["receiver_id"])
        # The list marks a row that has a sender_id as outgoing, so sender_id is given on the sender's side only.
        out.append({"id": r["id"], "sender_id": r["sender_id"] if r["sender_id"] == uid else None, "receiver_id": r["receiver_id"],
                    "amount": r["amount"], "currency_code": r["currency_code"], "description": req.t(r["desc_en"], r["desc_ar"]),
                    "created_at": r["created_at"], "sender_name": sn, "receiver_name": rn, "sender_public_id": spid,
                    "receiver_public_id": rpid})
    return {"status": "success", "invoices": out, "count": db.val(f"SELECT COUNT(*) FROM invoices WHERE {where}", uid, uid)}

@route("DELETE", "/api/invoices/{invoice_id}")
def delete_invoice(req, invoice_id):
    uid = me(req, req.q("user_id", int))
    n = db.run("UPDATE invoices SET hidden_sender=1 WHERE id=? AND sender_id=? AND hidden_sender=0", invoice_id, uid).rowcount \
        + db.run("UPDATE invoices SET hidden_receiver=1 WHERE id=? AND receiver_id=? AND hidden_receiver=0", invoice_id, uid).rowcount
    if not n:
        fail(404, req.t("Invoice not found", "الفاتورة غير موجودة"))
    return ok(req, "Invoice deleted", "تم حذف الفاتورة")

@route("POST", "/_test/topup/{request_id}/{decision:str}")
def t_topup_decide(req, request_id, decision):
    """The platform's decision on a pending top-up: approve (credits the wallet, writes an invoice) or reject.
    Body (optional): {"admin_note": "..."}."""
    t = db.one("SELECT t.*, m.name AS method FROM topup_requests t LEFT JOIN payment_methods m ON m.id=t.payment_method_id"
               " WHERE t.id=?", request_id) or fail(404, "No such top-up request")
    if decision not in ("approve", "reject") or t["status"] != "pending":
        fail(400, f"Can't {decision} a request that is {t['status']}")
    note, uid, amt = req.f("admin_note", str, None), t["user_id"], f"{fmt(t['amount'])} {t['currency_code']}"
    with db.tx():
        db.run("UPDATE topup_requests SET status=?, admin_note=? WHERE id=?", decision.rstrip("e") + "ed", note, request_id)
        if decision == "approve":
            move(req, None, uid, t["amount"], t["currency_code"], "topup", f"Top-up via {t['method']} (ref {t['reference_number']})",
                 f"شحن عبر {t['method']} (مرجع {t['reference_number']})", ref=request_id)
    notify(uid, "topup", message=say(uid, f"Your top-up of {amt} was approved", f"تمت الموافقة على شحن {amt}") if decision == "approve"
           else say(uid, f"Your top-up of {amt} was rejected", f"تم رفض طلب شحن {amt}"))
    return {"status": "success", "request_id": request_id, "decision": decision,
            "balance": balance(uid, t["currency_code"])}
