# STAND-IN SERVER, not the real one. It plays, on 127.0.0.1, both servers the POS app calls and
# that can't be had here: the shop's order API and the hosted auth / database (PostgREST style) /
# realtime (WebSocket) service. Python 3 stdlib only; its data starts from seed.json beside it and
# lives in memory.
#   usage: python3 stubs/server.py [PORT]   (0 or nothing = any free port)
# Prints the port on its first line; exits when its stdin closes (when stdin is a pipe).
import base64, datetime, hashlib, http.server, json, math, os, re, secrets, socket, socketserver
import struct, sys, threading, uuid
from urllib.parse import parse_qs, urlsplit

SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8"))
ANON_KEY = SEED["anonKey"]
GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
LOCK = threading.RLock()
DB = {
    "stores": SEED["stores"],
    "store_staff": SEED["staff"],
    "incoming_calls": [],
}
ACCESS, REFRESH = {}, {}  # token -> user id
ORDERS, ORDER_NUMBERS, DEVICES, SOCKETS = [], {}, [], []
CUSTOMERS = SEED["customers"]
OPEN = ("RINGING", "ACTIVE")


class HttpError(Exception):
    def __init__(self, status, error, message):
        super().__init__(message)
        self.status, self.error, self.message = status, error, message


def now():
    return datetime.datetime.now(datetime.timezone.utc)


def iso(moment):
    return moment.isoformat().replace("+00:00", "Z")


def parse_time(text):
    text = re.sub(r"(\.\d{6})\d+", r"\1", text.strip().replace(" ", "+")).replace("Z", "+00:00")
    return datetime.datetime.fromisoformat(text)


def normalize_phone(raw):
    digits = re.sub(r"\D", "", raw or "")
    if len(digits) < 5:
        return None
    if (raw or "").strip().startswith("+"):
        return "+" + digits
    if digits.startswith("00"):
        return "+" + digits[2:]
    if digits.startswith("0"):
        return "+421" + digits[1:]
    return "+" + digits


def store(store_id):
    found = next((s for s in DB["stores"] if s["id"] == store_id), None)
    if found is None:
        raise HttpError(404, "not_found", "Predajňa neexistuje")
    return found


def is_staff(user_id, store_id):
    return any(r["userId"] == user_id and r["storeId"] == store_id for r in DB["store_staff"])


def distance_km(a_lat, a_lng, b_lat, b_lng):
    p1, p2 = math.radians(a_lat), math.radians(b_lat)
    dp, dl = p2 - p1, math.radians(b_lng - a_lng)
    h = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(h))


def quote(shop, lat, lng):
    """(distance text, fee text or None when beyond every band)."""
    km = distance_km(shop["latitude"], shop["longitude"], lat, lng)
    band = next((b for b in SEED["feeBands"] if km <= b["maxKm"]), None)
    return "%.1f" % km, (band["fee"] if band else None)


def money(value):
    return "%.2f" % value


# ---- incoming calls, shared by the database routes and the order API ----

def broadcast(row, kind):
    message = None
    for sock in list(SOCKETS):
        if row["storeId"] in sock.stores:
            message = {"topic": sock.stores[row["storeId"]], "event": "postgres_changes",
                       "payload": {"data": {"type": kind, "table": "incoming_calls", "record": row}}, "ref": None}
            sock.send(message)


def insert_call(values):
    row = {"id": str(uuid.uuid4()), "storeId": values["storeId"], "phone": values["phone"],
           "status": values.get("status", "RINGING"), "ringingAt": values.get("ringingAt") or iso(now()),
           "endedAt": values.get("endedAt"), "deviceId": values.get("deviceId")}
    DB["incoming_calls"].append(row)
    broadcast(row, "INSERT")
    return row


def update_call(row, status):
    row["status"] = status
    if status in ("MISSED", "ENDED"):
        row["endedAt"] = iso(now())
    broadcast(row, "UPDATE")
    return row


# ---- PostgREST-style filters ----

def matches(row, column, expr):
    value = row.get(column)
    op, _, arg = expr.partition(".")
    if op == "eq":
        return str(value) == arg if value is not None else False
    if op == "in":
        return str(value) in [v.strip().strip('"') for v in arg.strip("()").split(",")]
    if op in ("gte", "lte", "gt", "lt"):
        if value is None:
            return False
        try:
            left, right = parse_time(str(value)), parse_time(arg)
        except ValueError:
            left, right = str(value), arg
        return {"gte": left >= right, "lte": left <= right, "gt": left > right, "lt": left < right}[op]
    raise HttpError(400, "PGRST100", "Unsupported filter %s" % expr)


def select_rows(rows, query):
    reserved = ("select", "order", "limit", "offset")
    for column, values in query.items():
        if column not in reserved:
            rows = [r for r in rows if all(matches(r, column, v) for v in values)]
    for part in reversed(query.get("order", [""])[0].split(",")):
        if part:
            column, _, direction = part.partition(".")
            rows = sorted(rows, key=lambda r: (r.get(column) is None, r.get(column) or ""), reverse=direction.startswith("desc"))
    if "limit" in query:
        rows = rows[: int(query["limit"][0])]
    columns = query.get("select", ["*"])[0]
    if columns != "*":
        names = [c.strip() for c in columns.split(",")]
        rows = [{n: r.get(n) for n in names} for r in rows]
    return rows


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    def do_DELETE(self):
        self.route("DELETE")

    # ---- plumbing ----
    def reply(self, status, body=None):
        data = b"" if body is None else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw) if raw else {}
        except ValueError:
            raise HttpError(400, "bad_request", "Neplatné JSON telo")

    def bearer_user(self, required=True):
        header = self.headers.get("Authorization", "")
        token = header[7:].strip() if header.startswith("Bearer ") else ""
        user = ACCESS.get(token)
        if user is None and required:
            if token:
                raise HttpError(401, "unauthorized", "JWT expired")
            raise HttpError(401, "unauthorized", "Unauthorized: chýba token")
        return user

    def staff_of(self, store_id):
        user = self.bearer_user()
        store(store_id)
        if not is_staff(user, store_id):
            raise HttpError(403, "forbidden", "Not authorized for this store")
        return user

    def route(self, method):
        parts = urlsplit(self.path)
        self.query = parse_qs(parts.query, keep_blank_values=True)
        path = [p for p in parts.path.split("/") if p]
        try:
            with LOCK:
                if path[:2] == ["auth", "v1"]:
                    return self.auth(method, path[2:])
                if path[:2] == ["rest", "v1"] and len(path) == 3:
                    return self.rest(method, path[2])
            if path == ["realtime", "v1", "websocket"] and method == "GET":
                return self.websocket()
            with LOCK:
                return self.api(method, path)
        except HttpError as e:
            self.reply(e.status, {"error": e.error, "message": e.message})

    # ---- auth ----
    def auth(self, method, path):
        if self.headers.get("apikey") != ANON_KEY:
            raise HttpError(401, "invalid_api_key", "Invalid API key")
        if method != "POST" or path != ["token"]:
            raise HttpError(404, "not_found", "Not found")
        grant, body = self.query.get("grant_type", [""])[0], self.body()
        if grant == "password":
            user = next((u for u in SEED["users"] if u["email"].lower() == str(body.get("email", "")).lower()), None)
            if user is None or user["password"] != body.get("password"):
                return self.reply(400, {"error": "invalid_grant", "error_description": "Invalid login credentials"})
        elif grant == "refresh_token":
            user_id = REFRESH.pop(body.get("refresh_token"), None)
            user = next((u for u in SEED["users"] if u["id"] == user_id), None)
            if user is None:
                return self.reply(400, {"error": "invalid_grant", "error_description": "Invalid Refresh Token"})
        else:
            raise HttpError(400, "unsupported_grant_type", "Unsupported grant type")
        access, refresh = "at_" + secrets.token_hex(16), "rt_" + secrets.token_hex(16)
        ACCESS[access], REFRESH[refresh] = user["id"], user["id"]
        self.reply(200, {"access_token": access, "token_type": "bearer", "expires_in": 3600,
                         "refresh_token": refresh, "user": {"id": user["id"], "email": user["email"]}})

    # ---- database ----
    def rest(self, method, table):
        if self.headers.get("apikey") != ANON_KEY:
            raise HttpError(401, "invalid_api_key", "Invalid API key")
        if table not in DB:
            raise HttpError(404, "PGRST205", "Table %s not found" % table)
        user = self.bearer_user()
        # Row-level security: a user sees their own staff rows and the calls of their stores.
        visible = {
            "stores": lambda r: True,
            "store_staff": lambda r: r["userId"] == user,
            "incoming_calls": lambda r: is_staff(user, r["storeId"]),
        }[table]
        rows = [r for r in DB[table] if visible(r)]
        if method == "GET":
            return self.reply(200, select_rows(rows, self.query))
        if table != "incoming_calls":
            raise HttpError(405, "PGRST105", "Read only")
        if method == "POST":
            body = self.body()
            created = []
            for values in body if isinstance(body, list) else [body]:
                if not is_staff(user, values.get("storeId")) or not values.get("phone"):
                    raise HttpError(403, "42501", "new row violates row-level security policy")
                created.append(insert_call(values))
            wants = "return=representation" in self.headers.get("Prefer", "")
            return self.reply(201, created) if wants else self.reply(201)
        if method == "PATCH":
            body = self.body()
            for row in select_rows(rows, {k: v for k, v in self.query.items() if k != "select"}):
                target = next(r for r in DB["incoming_calls"] if r["id"] == row["id"])
                update_call(target, body.get("status", target["status"]))
                if "endedAt" in body:
                    target["endedAt"] = body["endedAt"]
            return self.reply(204)
        raise HttpError(405, "PGRST105", "Method not allowed")

    # ---- order API ----
    def api(self, method, path):
        if path == ["health"] and method == "GET":
            return self.reply(200, {"status": "ok"})
        if len(path) >= 3 and path[0] == "stores":
            store_id, rest = path[1], path[2:]
            if rest == ["menu"] and method == "GET":
                shop = store(store_id)
                if not shop.get("active", True):
                    raise HttpError(403, "forbidden", "Store is not authorized for ordering (403)")
                return self.reply(200, {"storeId": shop["id"], "storeName": shop["name"],
                                        "currency": shop.get("currency", "EUR"), "items": SEED["menu"]})
            if rest == ["orders"] and method == "POST":
                store(store_id)
                return self.reply(201, self.create_order(store_id, self.body()))
            if rest == ["orders", "pos"] and method == "POST":
                self.staff_of(store_id)
                return self.reply(201, self.create_order(store_id, self.body()))
            if rest == ["customers", "lookup"] and method == "GET":
                self.staff_of(store_id)
                return self.reply(200, {"results": self.lookup(store_id, self.query.get("q", [""])[0])})
            if rest == ["customers", "addresses"] and method == "GET":
                self.staff_of(store_id)
                return self.reply(200, {"addresses": self.addresses(store_id)})
            if rest == ["places", "autocomplete"] and method == "GET":
                self.staff_of(store_id)
                return self.reply(200, {"suggestions": self.autocomplete(self.query.get("q", [""])[0])})
            if len(rest) == 2 and rest[0] == "places" and method == "GET":
                self.staff_of(store_id)
                return self.reply(200, self.place(store(store_id), rest[1]))
            if rest == ["delivery-quote"] and method == "GET":
                self.staff_of(store_id)
                try:
                    lat, lng = float(self.query["latitude"][0]), float(self.query["longitude"][0])
                except (KeyError, ValueError):
                    raise HttpError(400, "bad_request", "Chýbajú súradnice")
                distance, fee = quote(store(store_id), lat, lng)
                if fee is None:
                    raise HttpError(400, "out_of_range", "Adresa je mimo oblasti donášky")
                return self.reply(200, {"distanceKm": distance, "deliveryFee": fee})
            if rest == ["incoming-calls"] and method == "GET":
                self.staff_of(store_id)
                limit = int(self.query.get("limit", ["8"])[0])
                calls = [c for c in DB["incoming_calls"] if c["storeId"] == store_id]
                calls.sort(key=lambda c: c["ringingAt"], reverse=True)
                return self.reply(200, {"calls": calls[:max(limit, 0)]})
            if rest == ["incoming-calls"] and method == "POST":
                self.call_bridge_auth(store_id)
                return self.post_call(store_id, self.body())
            if rest == ["call-bridge", "devices"] and method == "GET":
                self.staff_of(store_id)
                return self.reply(200, {"devices": [self.device_view(d) for d in DEVICES if d["storeId"] == store_id]})
            if rest == ["call-bridge", "devices"] and method == "POST":
                self.staff_of(store_id)
                label = str(self.body().get("label", "")).strip()
                if not label:
                    raise HttpError(400, "bad_request", "Zadajte názov zariadenia")
                token = "cb_" + secrets.token_hex(20)
                device = {"id": str(uuid.uuid4()), "storeId": store_id, "label": label, "token": token,
                          "tokenPrefix": token[:8], "isActive": True, "lastSeenAt": None, "createdAt": iso(now())}
                DEVICES.append(device)
                return self.reply(201, {"device": self.device_view(device), "token": token})
            if len(rest) == 3 and rest[:2] == ["call-bridge", "devices"] and method == "DELETE":
                self.staff_of(store_id)
                device = next((d for d in DEVICES if d["id"] == rest[2] and d["storeId"] == store_id), None)
                if device is None:
                    raise HttpError(404, "not_found", "Zariadenie neexistuje")
                device["isActive"] = False
                return self.reply(204)
        if len(path) == 3 and path[0] == "orders" and path[2] == "status" and method == "PATCH":
            order = next((o for o in ORDERS if o["id"] == path[1]), None)
            if order is None:
                raise HttpError(404, "not_found", "Objednávka neexistuje")
            self.staff_of(order["storeId"])
            status = self.body().get("status")
            if status not in ("PENDING", "CONFIRMED", "PREPARING", "READY", "COMPLETED", "CANCELLED", "REFUNDED"):
                raise HttpError(400, "bad_request", "Neplatný stav objednávky")
            order["status"] = status
            return self.reply(200, order)
        if len(path) == 2 and path[0] == "incoming-calls" and method == "PATCH":
            row = next((c for c in DB["incoming_calls"] if c["id"] == path[1]), None)
            if row is None:
                raise HttpError(404, "not_found", "Hovor neexistuje")
            self.call_bridge_auth(row["storeId"])
            status = self.body().get("status")
            if status not in ("RINGING", "ACTIVE", "MISSED", "ENDED"):
                raise HttpError(400, "bad_request", "Neplatný stav hovoru")
            return self.reply(200, update_call(row, status))
        raise HttpError(404, "not_found", "Not found")

    def call_bridge_auth(self, store_id):
        token = self.headers.get("X-Call-Bridge-Token")
        if token:
            device = next((d for d in DEVICES if d["token"] == token and d["isActive"]), None)
            if device is None or device["storeId"] != store_id:
                raise HttpError(401, "unauthorized", "Neplatný token zariadenia")
            device["lastSeenAt"] = iso(now())
            return
        self.staff_of(store_id)

    def post_call(self, store_id, body):
        phone = normalize_phone(body.get("phone"))
        status = body.get("status", "RINGING")
        if phone is None:
            return self.reply(204)  # hidden or invalid number
        since = now() - datetime.timedelta(seconds=30)
        open_rows = sorted((c for c in DB["incoming_calls"] if c["storeId"] == store_id and c["phone"] == phone
                            and c["status"] in OPEN and parse_time(c["ringingAt"]) >= since),
                           key=lambda c: c["ringingAt"], reverse=True)
        if open_rows:
            if status != "RINGING":
                for row in open_rows if status in ("MISSED", "ENDED") else open_rows[:1]:
                    update_call(row, status)
            return self.reply(200, open_rows[0])
        return self.reply(201, insert_call({"storeId": store_id, "phone": phone, "status": status,
                                            "deviceId": body.get("deviceId")}))

    def device_view(self, device):
        return {k: v for k, v in device.items() if k != "token"}

    def customers_of(self, store_id):
        return [c for c in CUSTOMERS if c["storeId"] == store_id]

    def lookup(self, store_id, q):
        digits = re.sub(r"\D", "", q).lstrip("0")
        if len(q.strip()) < 3:
            raise HttpError(400, "bad_request", "Zadajte aspoň 3 znaky")
        found = [c for c in self.customers_of(store_id)
                 if (digits and digits in re.sub(r"\D", "", c["phone"])) or q.strip().lower() in (c.get("fullName") or "").lower()]
        return [{"type": c.get("type", "REGISTERED"), "id": c["id"], "fullName": c.get("fullName"), "phone": c["phone"],
                 "loyaltyBalance": c.get("loyaltyBalance", 0)} for c in found]

    def addresses(self, store_id):
        customer_id = self.query.get("customerId", [None])[0]
        phone = normalize_phone(self.query.get("phone", [None])[0])
        if not customer_id and not phone:
            raise HttpError(400, "bad_request", "Zadajte zákazníka alebo telefón")
        customer = next((c for c in self.customers_of(store_id)
                         if c["id"] == customer_id or (phone and normalize_phone(c["phone"]) == phone)), None)
        saved = customer["addresses"] if customer else []
        return sorted(saved, key=lambda a: a.get("lastUsedAt") or "", reverse=True)

    def autocomplete(self, q):
        if len(q.strip()) < 3:
            raise HttpError(400, "bad_request", "Zadajte aspoň 3 znaky")
        needle = q.strip().lower()
        return [{"placeId": p["placeId"], "label": p["label"]} for p in SEED["places"] if needle in p["label"].lower()]

    def place(self, shop, place_id):
        place = next((p for p in SEED["places"] if p["placeId"] == place_id), None)
        if place is None:
            raise HttpError(404, "not_found", "Miesto neexistuje")
        distance, fee = quote(shop, place["latitude"], place["longitude"])
        return {"placeId": place_id, "formattedAddress": place["formattedAddress"],
                "latitude": str(place["latitude"]), "longitude": str(place["longitude"]),
                "distanceKm": distance, "deliveryFee": fee}

    def create_order(self, store_id, body):
        shop = store(store_id)
        menu = {m["id"]: m for m in SEED["menu"]}
        items = body.get("items") or []
        if not items:
            raise HttpError(400, "bad_request", "Objednávka nemá položky")
        total = 0.0
        for line in items:
            item = menu.get(line.get("menuItemId"))
            if item is None or not item.get("isAvailable", True):
                raise HttpError(400, "bad_request", "Neznáma položka %s" % line.get("menuItemId"))
            quantity = int(line.get("quantity", 1))
            if quantity < 1:
                raise HttpError(400, "bad_request", "Neplatné množstvo")
            unit = float(item["price"])
            for choice in line.get("choices") or []:
                group = next((g for g in item.get("choiceGroups", []) if g["id"] == choice.get("groupId")), None)
                option = group and next((o for o in group["options"]
                                         if (o.get("menuItemId") or o["productId"]) == (choice.get("menuItemId") or choice.get("productId"))), None)
                if option is None:
                    raise HttpError(400, "bad_request", "Neznámy výber %s" % choice.get("nameSnapshot"))
                unit += float(option.get("price") or 0)
            for group in item.get("choiceGroups", []):
                count = sum(1 for c in line.get("choices") or [] if c.get("groupId") == group["id"])
                if not group["minSelect"] <= count <= group["maxSelect"]:
                    raise HttpError(400, "bad_request", "Neplatný výber v skupine %s" % group["label"])
            total += unit * quantity
        kind = body.get("type", "TAKEAWAY")
        if kind == "DELIVERY":
            address = (body.get("deliveryAddress") or "").strip()
            if not address:
                raise HttpError(400, "bad_request", "Chýba adresa doručenia")
            fee = 0.0
            if body.get("deliveryLatitude") and body.get("deliveryLongitude"):
                _, band_fee = quote(shop, float(body["deliveryLatitude"]), float(body["deliveryLongitude"]))
                if band_fee is None:
                    raise HttpError(400, "out_of_range", "Adresa je mimo oblasti donášky")
                fee = float(band_fee)
            total += fee
            self.remember_address(store_id, body, address)
        ORDER_NUMBERS[store_id] = ORDER_NUMBERS.get(store_id, 0) + 1
        order = {"id": str(uuid.uuid4()), "orderNumber": ORDER_NUMBERS[store_id], "storeId": store_id, "type": kind,
                 "status": "PENDING", "total": money(total), "currency": shop.get("currency", "EUR")}
        ORDERS.append(order)
        return order

    def remember_address(self, store_id, body, address):
        phone = normalize_phone(body.get("customerPhone"))
        customer = next((c for c in self.customers_of(store_id) if c["id"] == body.get("customerId")
                         or (phone and normalize_phone(c["phone"]) == phone)), None)
        if customer is None:
            if phone is None:
                return
            customer = {"id": str(uuid.uuid4()), "storeId": store_id, "type": "PENDING", "phone": phone,
                        "fullName": body.get("customerName"), "loyaltyBalance": 0, "addresses": []}
            CUSTOMERS.append(customer)
        saved = next((a for a in customer["addresses"] if a["address"] == address), None)
        if saved is None:
            saved = {"address": address, "latitude": body.get("deliveryLatitude"), "longitude": body.get("deliveryLongitude")}
            customer["addresses"].append(saved)
        saved["lastUsedAt"] = iso(now())

    # ---- realtime (Phoenix channel messages over a WebSocket) ----
    def websocket(self):
        if self.query.get("apikey", [""])[0] != ANON_KEY:
            return self.reply(401, {"error": "unauthorized", "message": "Invalid API key"})
        key = self.headers["Sec-WebSocket-Key"]
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode())
        self.end_headers()
        self.wfile.flush()
        self.stores, self.write_lock = {}, threading.Lock()
        SOCKETS.append(self)
        try:
            while True:
                head = self.rfile.read(2)
                if len(head) < 2:
                    return
                opcode, n = head[0] & 0x0F, head[1] & 0x7F
                if n == 126:
                    n = struct.unpack(">H", self.rfile.read(2))[0]
                elif n == 127:
                    n = struct.unpack(">Q", self.rfile.read(8))[0]
                mask = self.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
                data = bytes(b ^ mask[i % 4] for i, b in enumerate(self.rfile.read(n)))
                if opcode == 8:
                    self.frame(8, data[:2])
                    return
                if opcode == 9:
                    self.frame(10, data)
                elif opcode == 1:
                    self.channel_message(json.loads(data.decode()))
        except (OSError, ValueError):
            return
        finally:
            SOCKETS.remove(self)
            self.close_connection = True

    def channel_message(self, message):
        topic, event, ref = message.get("topic"), message.get("event"), message.get("ref")
        payload = message.get("payload") or {}
        status, response = "ok", {}
        if event == "phx_join":
            user = ACCESS.get(payload.get("access_token", ""))
            with LOCK:
                for change in (payload.get("config") or {}).get("postgres_changes", []):
                    store_id = (change.get("filter") or "").partition("=eq.")[2]
                    if change.get("table") == "incoming_calls" and is_staff(user, store_id):
                        self.stores[store_id] = topic
            if not self.stores:
                status, response = "error", {"reason": "Unauthorized"}
        self.send({"topic": topic, "event": "phx_reply", "payload": {"status": status, "response": response}, "ref": ref})

    def send(self, message):
        try:
            self.frame(1, json.dumps(message, ensure_ascii=False).encode())
        except OSError:
            pass

    def frame(self, opcode, payload):
        n = len(payload)
        head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else bytes([126]) + struct.pack(">H", n)
                                         if n < 65536 else bytes([127]) + struct.pack(">Q", n))
        with self.write_lock:
            self.wfile.write(head + payload)
            self.wfile.flush()


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True


if __name__ == "__main__":
    server = Server(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    if not sys.stdin.isatty():
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    server.serve_forever()
