package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/**
 * Backend stand-in (test scope): the washboard REST API on 127.0.0.1, with its state
 * loaded from a seed file (stubs/server/seed.json) and kept in memory. Not the real server.
 */
public class WashServer {

    public static class AutoRefill { public boolean enabled; public long threshold, amount; }
    public static class User {
        public String id, email, session, location, language, hide_refund, phone, signup_code, referred_by;
        public long credit, bonus, reward;
        public boolean signup_granted, referral_marked;
        public AutoRefill auto_refill = new AutoRefill();
    }
    public static class Room { public String id, name; }
    public static class Machine { public String serial, label, room, kind; public boolean out_of_order; }
    public static class Location {
        public String id, src, vendor_id, service_only, portal_version, machine_method, offline, referral_ability,
                reader_key, shell_key_id, shell_key, pp_version, tc_version;
        public List<Room> rooms = new ArrayList<>();
        public List<Machine> machines = new ArrayList<>();
    }
    public static class Invite { public String apply_id, main, sub, status; }
    public static class Message { public String location, title, body, datetime; }
    public static class Refund { public String user, date, bank_card, status; public long money; }
    public static class Root { public String account, location; public int format; public long B0, charged; }
    /** The whole state; the seed file has the same keys. */
    public static class State {
        public List<Location> locations = new ArrayList<>();
        public List<User> users = new ArrayList<>();
        public List<Invite> invites = new ArrayList<>();
        public List<Message> messages = new ArrayList<>();
        public List<Refund> refunds = new ArrayList<>();
        public Map<String, String> sessions = new HashMap<>();
        public Map<Integer, Root> roots = new HashMap<>();
        public Map<String, Long> machine_end = new HashMap<>();
        public List<Map<String, String>> coin_reports = new ArrayList<>();
        public List<Map<String, String>> check_reports = new ArrayList<>();
    }

    static final long HOUR = 3_600_000L;
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final State st;
    private final HttpServer http;

    private WashServer(State st, HttpServer http) {
        this.st = st;
        this.http = http;
    }

    public static WashServer start(int port, Path seed) throws IOException {
        State st = GSON.fromJson(Files.readString(seed), State.class);
        for (User u : st.users) if (u.session != null) st.sessions.put(u.session, u.id);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WashServer s = new WashServer(st, http);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Live state, for tests to read or arrange. */
    public State state() { return st; }

    public synchronized User user(String id) {
        return st.users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    /** Exception carrying an error reply. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        String type = "application/json";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/pages/")) {
                body = page(path);
                type = "text/html; charset=utf-8";
            } else if (path.equals("/api/location")) {
                body = location(p.get("src"));
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String uid = auth == null ? null : st.sessions.get(auth.replaceFirst("^Bearer ", ""));
                if (uid == null) throw new Fail(401, "Session expired");
                body = api(path, p, user(uid));
            }
        } catch (Fail f) {
            code = f.code;
            body = f.getMessage().startsWith("{") ? f.getMessage() : err(f.code, f.getMessage());
        } catch (IllegalArgumentException e) {
            code = 400;
            body = err(400, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            body = err(500, String.valueOf(e));
        }
        byte[] out = (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object api(String path, Map<String, String> p, User u) {
        Location loc = loc(l -> l.id.equals(u.location));
        switch (path) {
            case "/api/account/info":
                return Map.of("hide_refund", u.hide_refund, "referring", flag(u.reward > 0),
                        "auto_refill", flag(u.auto_refill.enabled), "referral_ability", loc.referral_ability,
                        "subaccount", flag(st.invites.stream().anyMatch(i -> i.sub.equals(u.id) && i.status.equals("pending"))));
            case "/api/account/auto-refill":
                if (!u.auto_refill.enabled || u.credit + u.bonus >= u.auto_refill.threshold)
                    throw new Fail(409, "No refill needed");
                u.credit += u.auto_refill.amount;
                return Map.of("refillAmount", "" + u.auto_refill.amount, "acntBalance", "" + (u.credit + u.bonus));
            case "/api/subaccount/invites":
                return Map.of("data", st.invites.stream().filter(i -> i.sub.equals(u.id) && i.status.equals("pending"))
                        .map(i -> Map.of("apply_id", i.apply_id, "main_email", user(i.main).email)).toList());
            case "/api/subaccount/invites/answer": {
                Invite i = st.invites.stream().filter(v -> v.apply_id.equals(p.get("apply_id")) && v.sub.equals(u.id)
                        && v.status.equals("pending")).findFirst().orElseThrow(() -> new Fail(404, "Invitation not found"));
                i.status = "1".equals(p.get("operation")) ? "accepted" : "declined";
                return Map.of("status", "200", "message", "Invitation " + i.status);
            }
            case "/api/subaccount/main-accounts":
                return Map.of("data", st.invites.stream().filter(i -> i.sub.equals(u.id) && i.status.equals("accepted"))
                        .map(i -> Map.of("id", i.main, "email", user(i.main).email)).toList());
            case "/api/token":
                return Map.of("token", issue(u, p.get("main_id"), "old".equals(p.get("format")) ? 1 : 2));
            case "/api/token/verify":
                return Map.of("token", verify(u, p.get("token_list")));
            case "/api/shell-key": {
                byte[] sk = HEX.parseHex(loc.shell_key);
                return Map.of("message", loc.shell_key_id + HEX.formatHex(sk),
                        "encrypted", HEX.formatHex(aes(loc.reader_key, sk)));
            }
            case "/api/balance/credit":
                return Map.of("creditBalance", "" + u.credit);
            case "/api/balance/bonus":
                return Map.of("bonusBalance", "" + u.bonus);
            case "/api/messages": {
                String t = p.getOrDefault("update_time", "");
                return Map.of("status", 200, "msgs", st.messages.stream()
                        .filter(m -> m.location.equals(u.location) && m.datetime.compareTo(t) > 0)
                        .sorted(Comparator.comparing((Message m) -> m.datetime).reversed())
                        .map(m -> Map.of("title", m.title, "body", m.body, "datetime", m.datetime)).toList());
            }
            case "/api/policy/version":
                return Map.of("privacy_policy_version", loc.pp_version, "terms_and_conditions_version", loc.tc_version);
            case "/api/user/language":
                u.language = p.get("language");
                return Map.of("status", "200", "message", "Language saved");
            case "/api/machines/check": {
                Map<String, String> r = new TreeMap<>(p);
                r.put("user", u.id);
                st.check_reports.add(r);
                return Map.of("status", "200", "message", "Report saved");
            }
            case "/api/coin-collection":
                st.coin_reports.add(Map.of("user", u.id, "time", "" + System.currentTimeMillis(), "hex", p.get("result")));
                return Map.of("status", "200");
            case "/api/referral/mark":
                if (u.referred_by == null || u.referred_by.isEmpty())
                    throw new Fail(400, "{\"success\":false,\"message\":\"Not referred\"}");
                if (!u.referral_marked) {
                    u.referral_marked = true;
                    u.bonus += 500;
                    user(u.referred_by).reward += 300;
                }
                return "{\"success\":true}";
            case "/api/referral/referring":
                return u.reward > 0 ? Map.of("success", true, "amount", "" + u.reward) : Map.of("success", false);
            case "/api/referral/claim":
                if (u.reward <= 0) throw new Fail(409, "{\"success\":false,\"message\":\"No reward to claim\"}");
                u.bonus += u.reward;
                u.reward = 0;
                return "{\"success\":true}";
            case "/api/bonus/verify-code":
                if (u.signup_granted)
                    throw new Fail(409, "{\"error_type\":\"2\",\"message\":\"The bonus was already granted\"}");
                if (u.signup_code == null || u.signup_code.isEmpty() || !u.signup_code.equals(p.get("code")))
                    throw new Fail(400, "{\"error_type\":\"1\",\"message\":\"Wrong verification code\"}");
                u.signup_granted = true;
                u.bonus += 500;
                return Map.of("message", "A bonus of $5.00 was added to your account");
            case "/api/room-status":
                return roomStatus(loc, p.get("room_id"));
            case "/api/refunds":
                return Map.of("data", st.refunds.stream().filter(r -> r.user.equals(u.id))
                        .map(r -> Map.of("date", r.date, "money", String.format("$%d.%02d", r.money / 100, r.money % 100),
                                "bankCard", r.bank_card == null ? "" : r.bank_card, "status", r.status)).toList());
            default:
                throw new Fail(404, "Not found");
        }
    }

    /** A new root and its token for the caller or for a main account linked to the caller. */
    private String issue(User u, String mainId, int format) {
        User a = u;
        if (mainId != null && !mainId.isEmpty() && !mainId.equals(u.id)) {
            boolean linked = st.invites.stream().anyMatch(i -> i.main.equals(mainId) && i.sub.equals(u.id) && i.status.equals("accepted"));
            if (!linked || (a = user(mainId)) == null) throw new Fail(403, "No access to this account");
        }
        Root r = new Root();
        r.account = a.id;
        r.location = a.location;
        r.format = format;
        r.B0 = Math.max(0, a.credit + a.bonus);
        int id = st.roots.keySet().stream().max(Integer::compare).orElse(0) + 1;
        st.roots.put(id, r);
        byte[] t = ByteBuffer.allocate(30).put(HEX.parseHex(String.format("%12s", a.id).replace(' ', '0')))
                .putInt((int) r.B0).put((byte) format).putInt(id).put("000000".getBytes(StandardCharsets.US_ASCII))
                .put((byte) 0).array();
        System.arraycopy(mac(loc(l -> l.id.equals(r.location)).reader_key, Arrays.copyOf(t, 22)), 0, t, 22, 8);
        return HEX.formatHex(t);
    }

    /** Charges a receipt once per root (cumulatively) and returns the FC confirmation. */
    private String verify(User u, String hex) {
        byte[] ts = HEX.parseHex(hex == null ? "" : hex);
        if (ts.length < 32) throw new Fail(400, "Receipt too short");
        byte[] t = Arrays.copyOfRange(ts, 2, 32);
        ByteBuffer b = ByteBuffer.wrap(t);
        int rootId = b.getInt(11);
        String serial = new String(t, 15, 6, StandardCharsets.US_ASCII);
        Root r = st.roots.get(rootId);
        String key = loc(l -> l.id.equals(r != null ? r.location : u.location)).reader_key;
        if (serial.equals("000000") || !Arrays.equals(Arrays.copyOfRange(t, 22, 30), mac(key, Arrays.copyOf(t, 22)))
                || (r != null && !HEX.formatHex(t, 0, 6).equals(String.format("%12s", r.account).replace(' ', '0'))))
            throw new Fail(400, "Invalid receipt");
        if (r != null) {
            long delta = r.B0 - Integer.toUnsignedLong(b.getInt(6)) - r.charged;
            if (delta > 0) {
                User a = user(r.account);
                a.bonus -= delta;
                if (a.bonus < 0) {
                    a.credit += a.bonus;
                    a.bonus = 0;
                }
                r.charged += delta;
                long now = System.currentTimeMillis();
                st.machine_end.put(serial, Math.max(now, st.machine_end.getOrDefault(serial, 0L)) + (t[21] & 0xFF) * 60_000L);
            }
        }
        byte[] fc = new byte[32];
        fc[0] = 'F';
        fc[1] = 'C';
        System.arraycopy(t, 0, fc, 2, 30);
        return HEX.formatHex(mac(key, fc), 0, 8);
    }

    private Object roomStatus(Location loc, String roomId) {
        if (loc.rooms.stream().noneMatch(r -> r.id.equals(roomId))) throw new Fail(404, "Room not found");
        long now = System.currentTimeMillis();
        List<Map<String, String>> dryers = new ArrayList<>(), washers = new ArrayList<>();
        for (Machine m : loc.machines) {
            if (!m.room.equals(roomId)) continue;
            long end = st.machine_end.getOrDefault(m.serial, 0L);
            String s = m.out_of_order ? "Out of order" : now < end ? "In Use" : now < end + HOUR ? "Finished" : "Available";
            if (m.kind.equals("dryer")) dryers.add(Map.of("dryerName", m.label, "dryerStatus", s));
            else washers.add(Map.of("washerName", m.label, "washerStatus", s));
        }
        return Map.of("status", "200", "dryers", dryers, "wahsers", washers);
    }

    private Object location(String src) {
        Location l = st.locations.stream().filter(x -> x.src.equals(src)).findFirst().orElseThrow(() -> new Fail(404, "Location not found"));
        return Map.of("serviceOnly", l.service_only, "rooms",
                l.rooms.stream().map(r -> Map.of("roomIdTrue", r.id, "roomName", r.name)).toList());
    }

    /** pages/pp/&lt;lang&gt; and pages/tc/&lt;lang&gt; of the first location. */
    private String page(String path) {
        Location l = st.locations.get(0);
        String[] seg = path.split("/");
        if (seg.length < 3 || !(seg[2].equals("pp") || seg[2].equals("tc"))) throw new Fail(404, "Not found");
        boolean pp = seg[2].equals("pp");
        String lang = seg.length > 3 ? seg[3] : "";
        return "<html><body><h1>" + (pp ? "Privacy Policy" : "Terms and Conditions") + "</h1><p>Version "
                + (pp ? l.pp_version : l.tc_version) + (lang.isEmpty() ? "" : " (" + lang + ")") + "</p></body></html>";
    }

    private Location loc(java.util.function.Predicate<Location> f) {
        return st.locations.stream().filter(f).findFirst().orElseThrow(() -> new Fail(404, "Location not found"));
    }

    static String flag(boolean b) { return b ? "1" : "0"; }

    static Map<String, String> err(int code, String msg) { return Map.of("status", "" + code, "message", msg); }

    static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] mac(String keyHex, byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(HEX.parseHex(keyHex), "HmacSHA256"));
            return Arrays.copyOf(m.doFinal(data), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] aes(String keyHex, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(keyHex), "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: WashServer --port N --seed FILE */
    public static void main(String[] args) throws IOException {
        int port = 8080;
        Path seed = Path.of("stubs/server/seed.json");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--seed")) seed = Path.of(args[i + 1]);
        }
        System.out.println("WashServer on http://127.0.0.1:" + start(port, seed).port() + "/");
    }
}
