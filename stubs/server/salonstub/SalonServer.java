/*
 * SalonServer: a stand-in for the salon's reservation server, which can't be had here. It answers
 * every command the app's HttpJson sends (POST .../index{N}.aspx, replies "<json>$HH$<code>$<message>",
 * as HttpJson builds and reads them; command() answers each from the fields HttpJson posts) and
 * serves the images its replies name. Its state lives in memory, seeded at start from
 * stubs/server/seed.json (or the file named by -Dcq2.seed); every reply is computed from that
 * state, the request and the clock. Test code only: the app never ships it.
 *
 * Alone (from the project folder; port 8642 unless given, ready account 0912345678 / 1234):
 *   mvn -q test-compile exec:java -Dexec.mainClass=salonstub.SalonServer -Dexec.classpathScope=test [-Dexec.args=PORT]
 * In-process: SalonServer s = SalonServer.start(0); System.setProperty("cq2.server", s.baseUrl()); ... s.stop();
 *
 * Seed: times are relative to the start so that the data never ages. deposits [days, store, points];
 * bookings [hours (from the current hour), store, employee, service, status (0 = open: 1 ahead, 2 due;
 * else 3, 4 or 5)]; prizes [name in the pool, days won, days its exchange ends, days exchanged or null];
 * designers' work [store, employee id there, weekdays 1 = Monday .. 7 = Sunday]; a store's optional
 * maphttp is its stored map link ("" without one).
 */
package salonstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalonServer {
    static final String NO_PRIZE = "銘謝惠顧";
    static final Pattern CMD = Pattern.compile("/index(\\d+)(s1)?\\.aspx$");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            MIN = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"), DASH = DateTimeFormatter.ofPattern("yyyy-MM-dd"),
            SEC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static class No extends RuntimeException { No(String reason) { super(reason); } }
    static class Store { String id, name, type, city, area, addr, lat, lng, img, map; int open, close; Map<String, String> services = new LinkedHashMap<>(); }
    static class Designer { String id, name, img; List<Integer> rates = new ArrayList<>(); }
    static class Work {
        Designer d; Store s; String emp, days;
        boolean on(LocalDate day) { return days.indexOf('0' + day.getDayOfWeek().getValue()) >= 0; }
    }
    static class Account { String id, phone, pw, name, sex, birthday, city, area, photo; List<Deposit> deposits = new ArrayList<>(); }
    record Deposit(LocalDateTime at, Store s, int points) {}
    static class Booking {
        String no, service; Account a; Work w; LocalDateTime at; int st;
        int status() { return st != 0 ? st : at.isAfter(LocalDateTime.now()) ? 1 : 2; }
    }
    static class Prize { String no, name, img; Account a; LocalDate won, end; LocalDateTime exchanged; }

    final List<Store> stores = new ArrayList<>();
    final List<Designer> designers = new ArrayList<>();
    final List<Work> works = new ArrayList<>();
    final List<Account> accounts = new ArrayList<>();
    final List<Booking> bookings = new ArrayList<>();
    final List<Prize> prizes = new ArrayList<>();
    final List<String[]> promotions = new ArrayList<>(), pool = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final Random draw, passwords = new Random();
    final Path dir;
    final int slot, prizeDays;
    HttpServer http;
    String host;
    int seq;

    SalonServer(Path seedFile) throws Exception {
        dir = seedFile.toAbsolutePath().getParent();
        JSONObject j = new JSONObject(Files.readString(seedFile));
        slot = j.getInt("slotMinutes");
        prizeDays = j.getInt("prizeDays");
        draw = new Random(j.getLong("drawSeed"));
        for (JSONObject o : objs(j.getJSONArray("stores"))) {
            Store s = new Store();
            s.id = o.getString("id"); s.name = o.getString("name"); s.type = o.getString("type");
            s.city = o.getString("city"); s.area = o.getString("area"); s.addr = o.getString("addr");
            s.lat = o.getString("lat"); s.lng = o.getString("lng"); s.img = o.getString("img"); s.map = o.optString("maphttp");
            s.open = minutes(o.getString("open")); s.close = minutes(o.getString("close"));
            for (JSONArray sv : arrs(o.getJSONArray("services"))) s.services.put(sv.getString(0), sv.getString(1));
            stores.add(s);
        }
        for (JSONObject o : objs(j.getJSONArray("designers"))) {
            Designer d = new Designer();
            d.id = o.getString("id"); d.name = o.getString("name"); d.img = o.getString("img");
            JSONArray r = o.getJSONArray("rates");
            for (int i = 0; i < r.length(); i++) d.rates.add(r.getInt(i));
            for (JSONArray w : arrs(o.getJSONArray("work"))) {
                Work k = new Work();
                k.d = d; k.s = store(w.getString(0)); k.emp = w.getString(1); k.days = w.getString(2);
                works.add(k);
            }
            designers.add(d);
        }
        for (JSONArray p : arrs(j.getJSONArray("promotions"))) promotions.add(new String[]{p.getString(0), p.getString(1)});
        for (JSONArray p : arrs(j.getJSONArray("prizePool"))) pool.add(new String[]{p.getString(0), p.getString(1)});
        LocalDateTime hour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        for (JSONObject o : objs(j.getJSONArray("accounts"))) {
            Account a = new Account();
            a.id = o.getString("id"); a.phone = o.getString("phone"); a.pw = o.getString("password");
            a.name = o.getString("name"); a.sex = o.getString("sex"); a.birthday = o.getString("birthday");
            a.city = o.getString("city"); a.area = o.getString("area"); a.photo = o.getString("photo");
            accounts.add(a);
            for (JSONArray d : arrs(o.getJSONArray("deposits")))
                a.deposits.add(new Deposit(hour.plusDays(d.getInt(0)), store(d.getString(1)), d.getInt(2)));
            for (JSONArray b : arrs(o.getJSONArray("bookings")))
                book(a, work(b.getString(1), b.getString(2)), hour.plusHours(b.getInt(0)), b.getString(3)).st = b.getInt(4);
            for (JSONArray p : arrs(o.getJSONArray("prizes"))) {
                LocalDate today = LocalDate.now();
                Prize z = win(a, poolEntry(p.getString(0)), today.plusDays(p.getInt(1)));
                z.end = today.plusDays(p.getInt(2));
                if (!p.isNull(3)) z.exchanged = hour.plusDays(p.getInt(3));
            }
        }
    }

    public static SalonServer start(int port) throws Exception {
        SalonServer s = new SalonServer(Paths.get(System.getProperty("cq2.seed", "stubs/server/seed.json")));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/frmGetPOSTData/"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        SalonServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("SalonServer: " + s.baseUrl() + "  (ready account 0912345678 / 1234)");
        Thread.currentThread().join();
    }

    synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] in = x.getRequestBody().readAllBytes();
        host = Optional.ofNullable(x.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + port());
        Matcher m = CMD.matcher(path);
        if (x.getRequestMethod().equals("POST") && m.find()) {
            String out;
            try {
                out = command(Integer.parseInt(m.group(1)), form(x.getRequestHeaders().getFirst("Content-Type"), in)) + "$HH$1$";
            } catch (Exception e) {   // a refusal carries its reason; anything else is the stand-in's fault
                if (!(e instanceof No)) e.printStackTrace();
                out = "[]$HH$0$" + (e instanceof No ? e.getMessage() : "伺服器錯誤");
            }
            send(x, 200, "text/plain; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.substring(1);
        Path file = dir.resolve(name).normalize();
        byte[] body = photos.containsKey(name) ? photos.get(name)
                : file.startsWith(dir.resolve("img")) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        if (body == null) send(x, 404, "text/plain", new byte[0]);
        else send(x, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", body);
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    /** Url-encoded or multipart fields; a file part keeps its bytes as ISO-8859-1 text. */
    static Map<String, String> form(String type, byte[] in) {
        Map<String, String> f = new HashMap<>();
        if (type != null && type.startsWith("multipart/")) {
            String all = new String(in, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (!n.find()) continue;
                String body = part.substring(h + 4, part.length() - 2);
                f.put(n.group(1), part.substring(0, h).contains("filename=") ? body
                        : new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else for (String kv : new String(in, StandardCharsets.UTF_8).split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) f.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    Object command(int n, Map<String, String> f) throws JSONException {
        String a = f.getOrDefault("txta01", ""), b = f.getOrDefault("txta02", ""), c = f.getOrDefault("txta03", "");
        LocalDateTime now = LocalDateTime.now();
        switch (n) {
            case 1: {
                Account ac = account(a);
                if (!ac.pw.equals(b)) throw new No("密碼錯誤");
                long due = bookings.stream().filter(k -> k.a == ac && k.status() == 2).count();
                return arr(obj("A01", ac.id, "usermsg", due == 0 ? "" : "您有" + due + "筆預約待結帳;請至預約紀錄完成結帳"));
            }
            case 2: {
                Account ac = account(a);
                ac.pw = String.format("%04d", passwords.nextInt(10000));
                System.out.println("SMS to " + ac.phone + ": 您的新密碼為 " + ac.pw);
                return arr(obj("A01", ac.id, "C01", ac.phone, "C02", ac.pw));
            }
            case 3: {
                double lat, lng;
                try { lat = Double.parseDouble(f.get("txtc06")); lng = Double.parseDouble(f.get("txtc07")); }
                catch (RuntimeException e) { throw new No("座標格式錯誤"); }
                String part = f.getOrDefault("txtc03", ""), type = f.getOrDefault("txtc01", "");
                JSONArray r = new JSONArray();
                stores.stream().filter(s -> s.name.contains(part) && (type.isEmpty() || type.equals(s.type)))
                        .sorted(Comparator.comparingDouble(s -> metres(lat, lng, s)))
                        .forEach(s -> r.put(obj("A01", s.id, "A01N", s.name, "C03", s.city, "C04", s.area, "C05", s.addr,
                                "lat", s.lat, "lng", s.lng, "distance", String.format(Locale.ROOT, "%.1f", metres(lat, lng, s)),
                                "C09", url(s.img), "C10", hm(s.open), "C11", hm(s.close), "maphttp", s.map)));
                return r;
            }
            case 4: {
                Store s = store(a);
                JSONArray list = new JSONArray(), services = new JSONArray();
                for (Work w : works) if (w.s == s) list.put(obj("A01", w.d.id, "A02", s.id, "A03", w.emp, "A03N", w.d.name,
                        "C19", url(w.d.img), "Gowork", w.on(LocalDate.now()) ? "I" : "", "avgs", average(w.d)));
                s.services.forEach((code, name) -> services.put(obj("A01", code, "C01", name)));
                return obj("storehairlist", list, "servicelist", services);
            }
            case 5: {
                YearMonth month;
                try { month = YearMonth.parse(a, DateTimeFormatter.ofPattern("yyyy/MM")); }
                catch (RuntimeException e) { throw new No("月份格式錯誤"); }
                Designer d = designers.stream().filter(x -> x.id.equals(b)).findFirst().orElseThrow(() -> new No("查無此設計師"));
                JSONArray r = new JSONArray();
                for (Work w : works) {
                    if (w.d != d) continue;
                    JSONObject o = obj("A02", w.s.id, "A02N", w.s.name, "A03", w.emp);
                    for (int i = 1; i <= 31; i++) {
                        LocalDate day = i <= month.lengthOfMonth() ? month.atDay(i) : null;
                        o.put(String.format("C%02d", i), day != null && !day.isBefore(LocalDate.now()) && w.on(day) ? " " : "X");
                    }
                    r.put(o);
                }
                return r;
            }
            case 6: {
                Work w = work(a, b);
                LocalDate day = parse(c + " 00:00", MIN, "日期格式錯誤").toLocalDate();
                if (!w.on(day)) throw new No("設計師當日未排班");
                JSONArray r = new JSONArray();
                for (int m = w.s.open; m + slot <= w.s.close; m += slot)
                    r.put(obj("C01", hm(m), "A01", taken(w, day.atStartOfDay().plusMinutes(m)) ? "0" : "1"));
                return r;
            }
            case 7: {
                Work w = work(a, b);
                Account ac = account(c);
                LocalDateTime at = parse(f.getOrDefault("txta04", "") + " " + f.getOrDefault("txta05", ""), MIN, "預約時間格式錯誤");
                int m = at.getHour() * 60 + at.getMinute();
                String service = f.getOrDefault("txta06", "");
                if (!w.on(at.toLocalDate())) throw new No("設計師當日未排班");
                if (m < w.s.open || m + slot > w.s.close || (m - w.s.open) % slot != 0) throw new No("非營業時段");
                if (at.isBefore(now)) throw new No("預約時間已過");
                if (taken(w, at)) throw new No("該時段已被預約");
                if (service.isEmpty()) service = w.s.services.keySet().stream().findFirst().orElse("");
                else if (!w.s.services.containsKey(service)) throw new No("查無此服務項目");
                return arr(reply(book(ac, w, at, service)));
            }
            case 8: {
                Account ac = account(a);
                JSONArray r = new JSONArray();
                bookingsOf(ac).forEach(k -> r.put(with(reply(k), "lat", k.w.s.lat, "lng", k.w.s.lng,
                        "address", k.w.s.city + k.w.s.area + k.w.s.addr, "Code", serviceName(k))));
                return r;
            }
            case 10: {
                Booking k = bookings.stream().filter(x -> x.no.equals(a)).findFirst().orElseThrow(() -> new No("查無此預約"));
                String[] card = {"", ""};
                if (b.equals("A")) {
                    if (k.status() != 2) throw new No(k.status() == 1 ? "預約時間未到,尚無法結帳" : "此預約無法結帳");
                    int rate;
                    try { rate = Integer.parseInt(c); } catch (NumberFormatException e) { rate = 0; }
                    if (rate < 1 || rate > 5) throw new No("評分需為1到5");
                    if (value(k.a) < 1) throw new No("儲值點數不足");
                    k.st = 3;
                    k.w.d.rates.add(rate);
                    card = pool.get(draw.nextInt(pool.size()));
                    if (!card[0].equals(NO_PRIZE)) win(k.a, card, LocalDate.now());
                } else if (b.equals("B")) {
                    if (k.status() > 2) throw new No("此預約無法取消");
                    k.st = 4;
                } else throw new No("不明的操作");
                return arr(with(reply(k), "lotteryName", card[0], "lottery", card[1].isEmpty() ? "" : url(card[1])));
            }
            case 11: {
                Account ac = account(a);
                if (!ac.pw.equals(b)) throw new No("目前密碼錯誤");
                if (c.length() < 4) throw new No("新密碼最少四碼");
                ac.pw = c;
                return arr(obj("C02", c));
            }
            case 12:
                return profile(account(a));
            case 13: {
                Account ac = account(a);
                String pic = f.get("fuPlacePic");
                if (pic == null || pic.isEmpty()) throw new No("未收到照片");
                ac.photo = "photo/" + ac.id + "-" + ++seq + ".jpg";
                photos.put(ac.photo, pic.getBytes(StandardCharsets.ISO_8859_1));
                return arr(obj("C12", url(ac.photo)));
            }
            case 14: {
                Account ac = account(a);
                String sex = f.getOrDefault("txta03", ""), birthday = f.getOrDefault("txta04", "");
                if (b.isEmpty()) throw new No("姓名不得為空");
                if (!sex.equals("M") && !sex.equals("F")) throw new No("性別錯誤");
                parse(birthday + " 00:00", MIN, "生日格式錯誤");
                ac.name = b; ac.sex = sex; ac.birthday = birthday;
                ac.city = f.getOrDefault("txta05", ""); ac.area = f.getOrDefault("txta06", "");
                return profile(ac);
            }
            case 15: {
                Account ac = account(a);
                JSONArray r = new JSONArray();
                ac.deposits.stream().sorted((p, q) -> q.at.compareTo(p.at)).forEach(d -> {
                    // the value left after it: deposits until then less check outs before
                    int left = ac.deposits.stream().filter(e -> !e.at.isAfter(d.at)).mapToInt(Deposit::points).sum()
                            - (int) bookings.stream().filter(k -> k.a == ac && k.st == 3 && k.at.isBefore(d.at)).count();
                    r.put(obj("C11", DAY.format(d.at), "C05", d.s.name, "C15", "" + left, "C09", "" + d.points));
                });
                return obj("AppA037", arr(obj("C11", "" + value(ac))), "AppB003N", r);
            }
            case 16: {
                Account ac = account(a);
                JSONArray r = new JSONArray();
                bookingsOf(ac).filter(k -> k.st == 3).forEach(k -> r.put(obj("KA01", k.no, "C05", k.w.s.name,
                        "C03", k.w.d.name, "C16", MIN.format(k.at), "Code", serviceName(k))));
                return r;
            }
            case 17: {
                JSONArray r = new JSONArray();
                for (String[] p : promotions) r.put(obj("C01", p[0], "C08", url(p[1])));
                return r;
            }
            case 18: {
                if (!a.matches("09\\d{8}")) throw new No("手機號碼格式錯誤");
                if (accounts.stream().anyMatch(x -> x.phone.equals(a))) throw new No("此手機號碼已註冊");
                if (b.length() < 4) throw new No("密碼最少四碼");
                if (f.getOrDefault("txta08", "").isEmpty()) throw new No("姓名不得為空");
                Account ac = new Account();
                ac.id = String.format("M%04d", accounts.size() + 1); ac.phone = a; ac.pw = b; ac.sex = "M"; ac.photo = "";
                ac.name = f.get("txta08"); ac.birthday = f.getOrDefault("txta09", "");
                ac.city = f.getOrDefault("txta10", ""); ac.area = f.getOrDefault("txta11", "");
                accounts.add(ac);
                return arr(obj("A01", ac.id));
            }
            case 20: {
                Account ac = account(a);
                if (c.equals("A")) {
                    Prize z = prizes.stream().filter(p -> p.a == ac && p.no.equals(b)).findFirst().orElseThrow(() -> new No("查無此獎項"));
                    if (z.exchanged != null) throw new No("此獎項已兌換");
                    if (LocalDate.now().isAfter(z.end)) throw new No("已超過兌換期限");
                    z.exchanged = now;
                } else if (!c.equals("C")) throw new No("不明的操作");
                JSONArray r = new JSONArray();
                prizes.stream().filter(p -> p.a == ac).sorted((p, q) -> q.won.compareTo(p.won)).forEach(p -> r.put(obj("KA01", p.no,
                        "PrizeName", p.name, "Mode", p.exchanged != null ? "Y" : "N", "EndDay", DASH.format(p.end),
                        "PrizeDay", p.exchanged != null ? SEC.format(p.exchanged) : "", "httpImage", url(p.img), "winday", DASH.format(p.won))));
                return r;
            }
            default:
                throw new No("不支援的指令");
        }
    }

    Account account(String phone) {
        if (phone.isEmpty()) throw new No("尚未登入,請先登入或註冊帳號");
        return accounts.stream().filter(x -> x.phone.equals(phone)).findFirst().orElseThrow(() -> new No("查無此帳號"));
    }

    Store store(String id) { return stores.stream().filter(s -> s.id.equals(id)).findFirst().orElseThrow(() -> new No("查無此店點")); }

    Work work(String store, String emp) {
        return works.stream().filter(w -> w.s.id.equals(store) && w.emp.equals(emp)).findFirst().orElseThrow(() -> new No("查無此設計師"));
    }

    String[] poolEntry(String name) { return pool.stream().filter(p -> p[0].equals(name)).findFirst().orElseThrow(); }

    Booking book(Account a, Work w, LocalDateTime at, String service) {
        Booking k = new Booking();
        k.no = String.format("R%05d", ++seq); k.a = a; k.w = w; k.at = at; k.service = service;
        bookings.add(k);
        return k;
    }

    Prize win(Account a, String[] entry, LocalDate day) {
        Prize z = new Prize();
        z.no = String.format("P%05d", ++seq); z.a = a; z.name = entry[0]; z.img = entry[1]; z.won = day; z.end = day.plusDays(prizeDays);
        prizes.add(z);
        return z;
    }

    boolean taken(Work w, LocalDateTime at) { return bookings.stream().anyMatch(k -> k.w == w && k.at.equals(at) && k.status() <= 2); }

    java.util.stream.Stream<Booking> bookingsOf(Account a) {
        return bookings.stream().filter(k -> k.a == a).sorted((p, q) -> q.at.compareTo(p.at));
    }

    int value(Account a) {
        return a.deposits.stream().mapToInt(Deposit::points).sum() - (int) bookings.stream().filter(k -> k.a == a && k.st == 3).count();
    }

    Object average(Designer d) {
        return d.rates.isEmpty() ? JSONObject.NULL : Math.round(d.rates.stream().mapToInt(i -> i).average().getAsDouble() * 10) / 10.0;
    }

    String serviceName(Booking k) { return k.w.s.services.getOrDefault(k.service, ""); }

    JSONObject reply(Booking k) {
        return obj("KA01", k.no, "A02", k.w.s.id, "C03", k.w.d.name, "C05", k.w.s.name, "C15", "" + k.status(), "C16", MIN.format(k.at));
    }

    JSONArray profile(Account a) {
        return arr(obj("C03", a.name, "C04", a.sex, "C05", a.birthday, "C08", a.city, "C09", a.area,
                "C12", a.photo.isEmpty() ? "" : url(a.photo), "C11", "" + value(a)));
    }

    /** Image fields are host:port/path without http://, which the app adds. */
    String url(String path) { return host + "/" + path; }

    static double metres(double lat, double lng, Store s) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(s.lat));
        double dp = p2 - p1, dl = Math.toRadians(Double.parseDouble(s.lng) - lng);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static LocalDateTime parse(String text, DateTimeFormatter format, String reason) {
        try { return LocalDateTime.parse(text, format); } catch (RuntimeException e) { throw new No(reason); }
    }

    static int minutes(String hm) { return Integer.parseInt(hm.substring(0, 2)) * 60 + Integer.parseInt(hm.substring(3)); }

    static String hm(int m) { return String.format("%02d:%02d", m / 60, m % 60); }

    static JSONObject obj(Object... kv) { return with(new JSONObject(), kv); }

    static JSONObject with(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Object... items) { return new JSONArray(Arrays.asList(items)); }

    static List<JSONObject> objs(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static List<JSONArray> arrs(JSONArray a) throws JSONException {
        List<JSONArray> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONArray(i));
        return l;
    }
}
