/*
 * DecoyBackend: a stand-in for the Decoy app's backend, for running and testing the app on this
 * machine. It is NOT the real service: verdicts come from a few local rules, state lives in memory
 * only, and it listens on 127.0.0.1 only. The family-plan endpoints are a billing stand-in that
 * always answers unpaid (no family code is ever known, no device is ever linked).
 *
 *   java stubs/DecoyBackend.java --port 8787 --ops-token SECRET [--blocklist stubs/blocklist.txt]
 */
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DecoyBackend {
    /** Thrown anywhere in a handler; answered as {"error": message} with this status. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** Per-device counters, guarded by synchronized(device): handlers run on a thread pool. */
    static final class Device { final Instant since = Instant.now(); int checked, scams, links, calls; }

    record Brand(String name, String domain, String type) {
        String key() { return domain.substring(0, domain.indexOf('.')); } // "chase" is looked for in other names
    }

    static final String BANK = "bank_impersonation", DELIVERY = "delivery_scam",
            GOV = "government_impersonation", PAY = "payment_scam", PHISH = "phishing";
    static final List<Brand> BRANDS = List.of(new Brand("Chase", "chase.com", BANK),
            new Brand("Wells Fargo", "wellsfargo.com", BANK), new Brand("Bank of America", "bankofamerica.com", BANK),
            new Brand("PayPal", "paypal.com", PAY), new Brand("Amazon", "amazon.com", PHISH),
            new Brand("Apple", "apple.com", PHISH), new Brand("Netflix", "netflix.com", PHISH),
            new Brand("USPS", "usps.com", DELIVERY), new Brand("FedEx", "fedex.com", DELIVERY),
            new Brand("IRS", "irs.gov", GOV), new Brand("Medicare", "medicare.gov", GOV));
    static final Map<String, String> NEXT_STEP = Map.of(
            BANK, "They will call as your bank's fraud team and ask for a one-time code or a transfer to a \"safe\" account.",
            DELIVERY, "They will ask for a small redelivery fee to get your card details.",
            GOV, "They will threaten arrest or fines and demand gift cards, a wire or crypto; real agencies never do.",
            PAY, "They will ask you to send money by gift card, crypto or a payment app; it cannot be recovered.",
            PHISH, "The link leads to a fake sign-in page that steals your password.");

    // A bare name (no http:// or www.) must end in a common TLD, so "tonight.See" is not a link.
    static final Pattern DOMAIN =
            Pattern.compile("(?i)(?<![\\w.-])(https?://|www\\.)?((?:[a-z0-9-]+\\.)+([a-z]{2,}))(?![\\w-])");
    static final Set<String> BARE_TLDS = Set.of("com", "net", "org", "gov", "info", "biz", "io", "co", "us",
            "me", "ly", "app", "xyz", "top", "site", "shop", "link", "click", "example", "test");
    static final Pattern PHONE = Pattern.compile("(?<![\\d+])(\\+?1[\\s.-]?)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}(?!\\d)");
    static final Pattern PRESSURE = Pattern.compile("(?i)\\b(locked|suspended|verify|urgent(ly)?|immediately|final notice"
            + "|expire[sd]?|unusual activity|act now|arrest|warrant|legal action|penalty|frozen)\\b");
    static final Pattern PAYMENT =
            Pattern.compile("(?i)\\b(gift ?cards?|bitcoin|crypto|wire|zelle|venmo|cash ?app|western union)\\b");
    static final Pattern GOV_WORDS = Pattern.compile("(?i)\\b(irs|tax|arrest|warrant|social security|medicare|police)\\b");
    static final Pattern DELIVERY_WORDS = Pattern.compile("(?i)\\b(package|parcel|delivery|shipment|redeliver\\w*)\\b");
    static final Set<String> CHANNELS = Set.of("whatsapp", "sms", "telegram", "messenger");

    // One server per process, so its state is simply static.
    static final Map<String, Device> devices = new ConcurrentHashMap<>();
    static final Queue<String> bench = new ConcurrentLinkedQueue<>();
    static final AtomicInteger caseSeq = new AtomicInteger(), benchSeq = new AtomicInteger(), forwards = new AtomicInteger();
    static Path blocklist;
    static byte[] opsToken;

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        blocklist = Path.of(opt.getOrDefault("--blocklist", "stubs/blocklist.txt"));
        opsToken = opt.getOrDefault("--ops-token", "").getBytes(UTF_8);
        // No default token: a built-in one would let anyone post decoy forwards.
        if (opsToken.length == 0 || !Files.isReadable(blocklist)) {
            System.err.println("usage: java DecoyBackend.java --port N --ops-token TOKEN [--blocklist READABLE_FILE]");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(opt.getOrDefault("--port", "8787"))), 0);
        server.createContext("/", DecoyBackend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) {
        int[] status = {200};
        String body;
        try {
            body = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), status);
        } catch (Fail f) {
            status[0] = f.code;
            body = json("error", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status[0] = 500;
            body = json("error", "internal error");
        }
        try (ex) {
            byte[] out = body == null ? new byte[0] : body.getBytes(UTF_8);
            if (body != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status[0], body == null ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (IOException e) {
            System.err.println("response failed: " + e); // client went away
        }
    }

    /** Returns the JSON body (null = none) and may set status[0]. */
    static String route(HttpExchange ex, String method, String path, int[] status) throws IOException {
        boolean stats = path.matches("/v1/devices/[^/]+/stats");
        switch (method + " " + (stats ? "/v1/devices/*/stats" : path)) {
            case "GET /v1/devices/*/stats": {
                Device d = devices.get(path.split("/")[3]);
                if (d == null) throw new Fail(404, "unknown device");
                synchronized (d) {
                    return json("messagesChecked", d.checked, "scamsBlocked", d.scams, "linksBlocked", d.links,
                            "callsBlocked", d.calls, "decoysDispatched", 0, "muleAccountsFound", 0,
                            "since", LocalDate.ofInstant(d.since, ZoneOffset.UTC).toString());
                }
            }
            case "POST /v1/guardian/link": {
                body(ex); // parentName/guardianPhone are not needed here, so not kept
                String id = UUID.randomUUID().toString();
                devices.put(id, new Device());
                return json("deviceId", id);
            }
            case "POST /v1/check": return check(body(ex));
            case "POST /v1/blocked": {
                Map<String, Object> b = body(ex);
                boolean call = field(b, "domain").startsWith("call:");
                Device d = device(field(b, "deviceId"));
                synchronized (d) { if (call) d.calls++; else d.links++; }
                return json("ok", true);
            }
            case "GET /v1/blocklist": {
                String query = Objects.toString(ex.getRequestURI().getQuery(), "");
                Matcher since = Pattern.compile("(?:^|&)since=(\\d{1,9})(&|$)").matcher(query);
                return blocklist(since.find() ? Integer.parseInt(since.group(1)) : 0); // missing/invalid: from the start
            }
            case "POST /v1/testbench/queue": {
                Map<String, Object> b = body(ex);
                String channel = b.get("channel") == null ? "whatsapp" : field(b, "channel");
                if (!CHANNELS.contains(channel)) throw new Fail(400, "channel must be one of " + CHANNELS);
                String id = "tb-" + benchSeq.incrementAndGet(), text = field(b, "text");
                String sender = b.get("senderName") == null ? "Test bench" : field(b, "senderName");
                bench.add(json("id", id, "senderName", sender, "channel", channel, "text", text)); // stored as served
                status[0] = 201;
                return json("id", id);
            }
            case "GET /v1/testbench/next": {
                String next = bench.poll(); // one shared queue; deviceId is not used to filter
                if (next == null) status[0] = 204;
                return next;
            }
            case "POST /v1/decoy/inbound": {
                String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
                // Constant-time compare, so response timing doesn't leak the token.
                if (!auth.startsWith("Bearer ") || !MessageDigest.isEqual(auth.substring(7).getBytes(UTF_8), opsToken))
                    throw new Fail(401, "bad ops token");
                Map<String, Object> b = body(ex);
                field(b, "handle");
                field(b, "text");
                forwards.incrementAndGet();
                status[0] = 202;
                return json("accepted", true);
            }
            case "POST /v1/family/link": throw new Fail(404, "unknown code");
            case "GET /v1/family/status": throw new Fail(404, "not linked");
        }
        boolean known = stats || Set.of("/v1/guardian/link", "/v1/check", "/v1/blocked", "/v1/blocklist", "/v1/testbench/queue",
                "/v1/testbench/next", "/v1/decoy/inbound", "/v1/family/link", "/v1/family/status").contains(path);
        throw known ? new Fail(405, "method not allowed") : new Fail(404, "not found");
    }

    static String check(Map<String, Object> b) throws IOException {
        Device d = device(field(b, "deviceId"));
        String text = field(b, "text"), sender = b.get("sender") instanceof String s ? s : "";
        List<String[]> entries = entries();
        List<String> reasons = new ArrayList<>();
        boolean link = false, blocked = false;
        Brand fake = null, mentioned = null;
        for (Matcher m = DOMAIN.matcher(text); m.find(); ) {
            String dom = m.group(2).toLowerCase().replaceFirst("^www\\.", "");
            if (m.group(1) == null && !BARE_TLDS.contains(m.group(3).toLowerCase())) continue;
            if (BRANDS.stream().anyMatch(br -> under(dom, br.domain()))) continue; // the brand's real site
            link = true;
            boolean listed = entries.stream().anyMatch(e -> e[0].equals("domain") && under(dom, e[1].toLowerCase()));
            // Short keys ("irs") must be a whole part of the name, or "first.com" would pass for the IRS.
            Brand named = BRANDS.stream().filter(br -> br.key().length() > 3 ? dom.contains(br.key())
                    : Arrays.asList(dom.split("[.-]")).contains(br.key())).findFirst().orElse(null);
            if (listed) reasons.add("link to blocklisted domain " + dom);
            if (named != null) reasons.add(dom + " is not " + named.name() + "'s real website " + named.domain());
            if (!listed && named == null) reasons.add("link to unknown site " + dom);
            blocked |= listed;
            if (named != null) fake = named;
        }
        boolean callback = PHONE.matcher(text).find(); // a number in the sender field is no call-back request
        for (String src : List.of(text, sender))
            for (Matcher p = PHONE.matcher(src); p.find(); ) {
                String num = last10(p.group());
                if (entries.stream().anyMatch(e -> e[0].equals("number") && last10(e[1]).equals(num))) {
                    blocked = true;
                    reasons.add("number " + p.group().strip() + " is on the blocklist");
                }
            }
        for (Brand br : BRANDS)
            if (Pattern.compile("(?i)\\b" + Pattern.quote(br.name()) + "\\b").matcher(text).find()) mentioned = br;

        int signals = 0;
        Matcher pm = PRESSURE.matcher(text), pay = PAYMENT.matcher(text);
        if (pm.find()) { signals++; reasons.add("urgent or threatening words (\"" + pm.group() + "\")"); }
        if (pay.find()) { signals++; reasons.add("asks for payment by " + pay.group().toLowerCase()); }
        if (callback) { signals++; reasons.add("asks you to call a phone number"); }
        if (mentioned != null && fake == null) { signals++; reasons.add("mentions " + mentioned.name()); }

        String verdict = "safe";
        double conf = signals == 0 && !link ? 0.9 : 0.7;
        if (blocked || (fake != null && signals > 0) || (link && signals >= 2) || signals >= 3) {
            verdict = "scam";
            conf = blocked ? 0.97 : Math.min(0.95, 0.6 + 0.1 * signals + (fake != null ? 0.1 : 0));
        } else if (fake != null || (link && signals >= 1) || signals >= 2) {
            verdict = "suspicious";
            conf = Math.min(0.8, 0.45 + 0.1 * signals);
        } else reasons.clear();

        boolean safe = verdict.equals("safe");
        Brand imp = fake != null ? fake : mentioned;
        String type = safe ? null : fake != null ? fake.type() : GOV_WORDS.matcher(text).find() ? GOV
                : DELIVERY_WORDS.matcher(text).find() ? DELIVERY : mentioned != null ? mentioned.type()
                : pay.find(0) ? PAY : PHISH;
        String caseId = verdict.equals("scam") ? "C-" + caseSeq.incrementAndGet() : null;
        synchronized (d) { d.checked++; if (caseId != null) d.scams++; }
        return json("verdict", verdict, "scamType", type, "impersonated", safe || imp == null ? null : imp.name(),
                "nextStepWarning", safe ? null : NEXT_STEP.get(type), "confidence", Math.round(conf * 100) / 100.0,
                "caseId", caseId, "reasons", reasons);
    }

    /** Cursor = entries served so far, so lines appended to the file later come out as newer. */
    static String blocklist(int since) throws IOException {
        List<String[]> entries = entries();
        List<String> domains = new ArrayList<>(), numbers = new ArrayList<>();
        for (String[] e : entries.subList(Math.min(since, entries.size()), entries.size())) {
            if (e[0].equals("domain")) domains.add(e[1]);
            else if (e[0].equals("number")) numbers.add(e[1]);
        }
        return json("domains", domains, "numbers", numbers, "cursor", String.valueOf(entries.size()));
    }

    /** Re-read on every request so edits apply without a restart; malformed lines still count. */
    static List<String[]> entries() throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(blocklist, UTF_8)) {
            String[] p = line.strip().split("\\s+", 2);
            if (!p[0].isEmpty() && !p[0].startsWith("#")) out.add(p.length == 2 ? p : new String[] {"?", p[0]});
        }
        return out;
    }

    static Device device(String id) { return devices.computeIfAbsent(id, k -> new Device()); }

    static boolean under(String dom, String parent) { return dom.equals(parent) || dom.endsWith("." + parent); }

    static String last10(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return digits.substring(Math.max(0, digits.length() - 10));
    }

    static String field(Map<String, Object> b, String key) {
        if (b.get(key) instanceof String s) return s;
        throw new Fail(400, "missing or non-string field: " + key);
    }

    static Map<String, Object> body(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readNBytes(65537);
        if (raw.length > 65536) throw new Fail(413, "body too large");
        return parse(new String(raw, UTF_8));
    }

    /** Writes {"k":v,...} from key/value pairs; values are String, Number, Boolean, null or List. */
    static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) value(value(b.append(i > 0 ? "," : ""), kv[i]).append(':'), kv[i + 1]);
        return b.append('}').toString();
    }

    static StringBuilder value(StringBuilder b, Object v) {
        if (v instanceof List<?> list) {
            b.append('[');
            for (int i = 0; i < list.size(); i++) value(b.append(i > 0 ? "," : ""), list.get(i));
            return b.append(']');
        }
        if (!(v instanceof String s)) return b.append(v); // Number, Boolean and null print as JSON already
        b.append('"');
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"');
    }

    // JSON reader for one flat object: split into tokens, then check the shape { "k" : v (, "k" : v)* }.
    // Strings are matched as "unrolled loops" so long texts don't recurse deep in the regex engine.
    static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"[^\"\\\\\\x00-\\x1f]*+(?:\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4})[^\"\\\\\\x00-\\x1f]*+)*+\""
            + "|-?(?:0|[1-9]\\d*+)(?:\\.\\d++)?(?:[eE][+-]?\\d++)?|true|false|null|[{}:,])\\s*");
    static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    static Map<String, Object> parse(String s) {
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        for (int at = 0; at < s.length(); at = m.end()) {
            if (!m.region(at, s.length()).lookingAt()) throw new Fail(400, "invalid JSON at offset " + at);
            t.add(m.group(1));
        }
        int n = t.size();
        if (n < 2 || !t.get(0).equals("{") || !t.get(n - 1).equals("}") || (n > 2 && (n - 1) % 4 != 0))
            throw new Fail(400, "expected a flat JSON object");
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 1; i + 2 < n; i += 4) {
            String k = t.get(i), v = t.get(i + 2);
            if (k.charAt(0) != '"' || !t.get(i + 1).equals(":") || "{}:,".contains(v)
                    || !t.get(i + 3).equals(i + 4 < n ? "," : "}"))
                throw new Fail(400, "expected a flat JSON object");
            out.put(unquote(k), v.charAt(0) == '"' ? unquote(v) : v.equals("null") ? null
                    : v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : Double.valueOf(v));
        }
        return out;
    }

    static String unquote(String q) {
        return ESCAPE.matcher(q.substring(1, q.length() - 1)).replaceAll(e -> Matcher.quoteReplacement(e.group(1).length() == 5
                ? String.valueOf((char) Integer.parseInt(e.group(1).substring(1), 16))
                : String.valueOf("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(e.group(1))))));
    }
}
