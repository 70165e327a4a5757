// Stand-in for the operator's server (magtek.aspx and the update check's aversion.a), which can't be had here:
// it answers the calls that the app makes from a plain data file (operator-data.txt) and from
// what it has been told since it started (used permits, card approvals, sale counts, vitals).
// Run it alone: java stubs/operator/OperatorServer.java [port] [data file]   (default 9090, stubs/operator/operator-data.txt)
// or in-process: new OperatorServer(file).listen(0).port() ... stop().
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OperatorServer {

    /** Last vitals per phone: "model|version|status". */
    public final Map<String, String> vitals = new ConcurrentHashMap<>();

    private static final String NOT_FOUND = "ERR:NOT FOUND";
    private static final String BAD_REQUEST = "ERR:BAD REQUEST";
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("MM/dd/yyyy HH.mm");

    // From the data file.
    private String version = "1";
    private long receipt;
    private final Map<String, String> phones = new HashMap<>();                      // phone -> client
    private final Map<String, Map<String, String>> settings = new HashMap<>();       // client -> key -> value
    private final Map<String, String> users = new HashMap<>();                       // client|password -> name
    private final Map<String, List<String[]>> lots = new HashMap<>();                // client -> {lot, desc, fee}
    private final Map<String, List<String[]>> altPrices = new HashMap<>();           // client -> {lot, desc, fee}
    private final Map<String, Map<String, String>> permits = new HashMap<>();        // client -> permit -> lot
    private final Map<String, List<String>> layouts = new HashMap<>();               // client -> lines

    // Told since start.
    private final Map<String, String[]> usedPermits = new HashMap<>();               // permit -> {when, lot}
    private final Map<String, Long> approvedCards = new HashMap<>();                 // client|lot|card -> receipt
    private final Map<String, int[]> counts = new HashMap<>();                       // client|lot -> {cash, credit}

    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService pool;
    private int port;

    /** Thrown when a call lacks what it needs; answered with ERR:BAD REQUEST. */
    private static class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        BadRequest(String message) { super(message); }
    }

    public OperatorServer(String dataFile) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(dataFile), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            int need = switch (f[0]) {
                case "version", "receipt" -> 2;
                case "phone", "layout" -> 3;
                case "setting", "user", "permit" -> 4;
                case "lot", "altprice" -> 5;
                default -> throw new IOException(dataFile + ":" + (n + 1) + ": unknown table " + f[0]);
            };
            if (f.length < need) throw new IOException(dataFile + ":" + (n + 1) + ": expected " + need + " fields");
            try {
                switch (f[0]) {
                    case "version" -> version = f[1];
                    case "receipt" -> receipt = Long.parseLong(f[1]);
                    case "phone" -> phones.put(f[1], f[2]);
                    case "setting" -> settings.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], f[3]);
                    case "user" -> users.put(f[1] + "|" + f[2], f[3]);
                    case "lot" -> lots.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] {f[2], f[3], money(f[4])});
                    case "altprice" -> altPrices.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] {f[2], f[3], money(f[4])});
                    case "permit" -> permits.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], f[3]);
                    // the layout text keeps its own spacing, and may hold '|'
                    case "layout" -> layouts.computeIfAbsent(f[1], k -> new ArrayList<>())
                            .add(lines.get(n).substring(lines.get(n).indexOf('|', lines.get(n).indexOf('|') + 1) + 1));
                    default -> { }
                }
            } catch (NumberFormatException e) {
                throw new IOException(dataFile + ":" + (n + 1) + ": bad number in " + line);
            }
        }
    }

    /** Binds 127.0.0.1:port (0 = any free port); may be called again for more ports sharing the same state. */
    public synchronized OperatorServer listen(int port) throws IOException {
        if (pool == null) pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "operator-stand-in");
            t.setDaemon(true);
            return t;
        });
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        servers.add(server);
        this.port = server.getAddress().getPort();
        return this;
    }

    public synchronized int port() {
        return port;
    }

    public synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        if (pool != null) pool.shutdownNow();
        pool = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            int status = 200;
            String answer;
            if (path == null) {
                status = 404;
                answer = "";
            } else if (path.endsWith("aversion.a")) {
                synchronized (this) { answer = version; }
            } else if (path.endsWith("magtek.aspx")) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                try {
                    answer = call(query);
                } catch (BadRequest | IllegalArgumentException e) {
                    answer = BAD_REQUEST;
                }
            } else {
                status = 404;
                answer = "";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
        }
    }

    private synchronized String call(Map<String, String> q) {
        String function = need(q, "function");
        switch (function) {
            case "Validate":
                return phones.containsKey(need(q, "phone")) ? "VALID" : NOT_FOUND;
            case "GetConfig": {
                String client = phones.get(need(q, "phone"));
                if (client == null) return NOT_FOUND;
                StringBuilder sb = new StringBuilder("225=").append(client);
                settings.getOrDefault(client, Map.of()).forEach((k, v) -> sb.append('\n').append(k).append('=').append(v));
                return sb.toString();
            }
            case "GetLayout": {
                List<String> layout = layouts.get(need(q, "client"));
                return layout == null ? NOT_FOUND : String.join("\r\n", layout);
            }
            case "ValidPassword":
                return users.getOrDefault(need(q, "client") + "|" + need(q, "password"), NOT_FOUND);
            case "GetLocations": {
                String list = priceList(lots.get(need(q, "client")));
                return list.isEmpty() ? NOT_FOUND : list;
            }
            case "GetAltPrices":
                return priceList(altPrices.get(need(q, "client")));
            case "GetPermits": {
                List<String> out = new ArrayList<>();
                permits.getOrDefault(need(q, "client"), Map.of()).forEach((p, lot) -> out.add(p + ":" + lot));
                return String.join("\n", out);
            }
            case "AuthorizeSDR":
                return authorizeSdr(need(q, "permit").trim(), need(q, "loc").trim());
            case "GetNextReceipt":
                return String.valueOf(++receipt);
            case "GetCashCreditCount": {
                int[] c = counts.getOrDefault(countKey(need(q, "client"), need(q, "location")), new int[2]);
                return c[0] + "/" + c[1];
            }
            case "PostTrans":
                need(q, "type");
                if (q.get("type").trim().equalsIgnoreCase("CASH")) count(need(q, "client"), need(q, "lot"))[0]++;
                return "OK";
            case "Vitals":
                vitals.put(need(q, "phone"), q.getOrDefault("model", "") + "|" + q.getOrDefault("version", "") + "|"
                        + q.getOrDefault("status", ""));
                return "OK";
            case "AuthDirect":
                return approve(need(q, "tk1").trim(), need(q, "tk3").trim(), need(q, "CLIENT"), need(q, "LOC"));
            case "Authorize": {
                String[] card = readSwipe(q.getOrDefault("Tk2", ""), q.getOrDefault("Tk1", ""));
                return approve(card[0], card[1], need(q, "CLIENT"), need(q, "LOC"));
            }
            default:
                throw new BadRequest("unknown function " + function);
        }
    }

    private String authorizeSdr(String permit, String loc) {
        String lot = null;
        for (Map<String, String> clientPermits : permits.values()) {
            if (clientPermits.containsKey(permit)) { lot = clientPermits.get(permit); break; }
        }
        if (lot == null) return "DECLINED:" + permit;
        String[] used = usedPermits.get(permit);
        if (used != null) return "PREVIOUSLY USED:" + permit + ":" + used[0] + ":" + used[1];
        if (!loc.equalsIgnoreCase("OVERRIDE") && !loc.equalsIgnoreCase(lot.trim())) return "WRONG LOC:" + permit + ":" + lot;
        usedPermits.put(permit, new String[] {LocalDateTime.now().format(WHEN), lot});
        return "APPROVED:" + permit + ":" + lot;
    }

    /** Card approval by plain rules: valid number, not expired, not already charged at this client and lot. */
    private String approve(String card, String expiry, String client, String loc) {
        if (!card.matches("\\d{12,19}") || !luhn(card)) return "DECLINED:0:INVALID CARD NUMBER";
        if (!expiry.matches("\\d\\d(0[1-9]|1[0-2])")) return "DECLINED:0:INVALID EXPIRY DATE";
        YearMonth expires = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2)));
        if (expires.isBefore(YearMonth.now())) return "DECLINED:0:CARD EXPIRED";
        String lot = firstWord(loc);
        String key = countKey(client, lot) + "|" + card;
        Long earlier = approvedCards.get(key);
        if (earlier != null) return "DECLINED:" + earlier + ":DUPLICATE - card already charged";
        long number = ++receipt;
        approvedCards.put(key, number);
        count(client, lot)[1]++;
        return "APPROVED:" + number;
    }

    /** The stand-in MagTek reader sends hex-encoded tracks: {card number, YYMM expiry} from track 2, else track 1. */
    private static String[] readSwipe(String tk2Hex, String tk1Hex) {
        String tk2 = unhex(tk2Hex);
        if (tk2 != null && tk2.contains("=")) {
            String number = tk2.substring(0, tk2.indexOf('=')).replace(";", "").trim();
            String rest = tk2.substring(tk2.indexOf('=') + 1);
            return new String[] {number, rest.length() >= 4 ? rest.substring(0, 4) : rest};
        }
        String tk1 = unhex(tk1Hex);
        if (tk1 != null) {
            String[] parts = tk1.split("\\^", -1);
            if (parts.length >= 3) {
                int start = parts[0].indexOf("%B");
                String number = (start < 0 ? parts[0] : parts[0].substring(start + 2)).trim();
                return new String[] {number, parts[2].length() >= 4 ? parts[2].substring(0, 4) : parts[2]};
            }
        }
        return new String[] {"", ""};
    }

    private static String unhex(String hex) {
        hex = hex.trim();
        if (hex.isEmpty() || hex.length() % 2 != 0) return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            bytes[i] = (byte) (hi * 16 + lo);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String priceList(List<String[]> entries) {
        List<String> out = new ArrayList<>();
        if (entries != null) for (String[] e : entries) out.add(String.format("%-10s%s - %s", e[0], e[1], e[2]));
        return String.join("|", out);
    }

    private static String money(String fee) {
        return String.format(Locale.ROOT, "%.2f", new BigDecimal(fee));
    }

    private static String firstWord(String s) {
        String t = s.trim();
        int space = t.indexOf(' ');
        return space < 0 ? t : t.substring(0, space);
    }

    private static String countKey(String client, String lot) {
        return client.trim().toUpperCase(Locale.ROOT) + "|" + firstWord(lot).toUpperCase(Locale.ROOT);
    }

    private int[] count(String client, String lot) {
        return counts.computeIfAbsent(countKey(client, lot), k -> new int[2]);
    }

    private static String need(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null) throw new BadRequest("missing " + name);
        return value;
    }

    /** Names are matched without regard to case (Authorize sends Tk1, AuthDirect tk1). */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    /** URL-decodes as UTF-8, leaving a stray '%' as it is instead of failing. */
    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int lo = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
            if (in[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(in[i] == '+' ? ' ' : in[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        String dataFile = args.length > 1 ? args[1] : "stubs/operator/operator-data.txt";
        OperatorServer server = new OperatorServer(dataFile).listen(port);
        System.out.println("Operator stand-in listening on http://127.0.0.1:" + server.port() + " (data: " + dataFile + ")");
    }
}
