// Stand-in for the provider's web service, which can't be had here: the hosts www.voip-service.example,
// www.voip-provider.example, www.callapp.example and www.invite.example under /zona_privada/ws4/
// (stubs/hosts points them at 127.0.0.1). One small HTTP server on 127.0.0.1 port 80 that decodes the
// app's requests with its own mobile.CryptHelper and answers each endpoint in the lines its caller
// parses, computed from the request, the accounts it keeps in memory and stubs/data/rates.txt.
// Telephony legs (the code SMS, the verification call, callback legs, SMS sent) are a device: they
// go to the outbox (and System.out) instead of a phone network.
package stubs.ws;

import com.melsalia.free.mobile.CryptHelper;
import com.melsalia.free.webservices.UtilsWebServices;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ProviderServer {
    static final String PATH = "/zona_privada/ws4/";
    /** The service's own number: it sends the code SMS and rings the first callback leg (CallBack's contact). */
    static final String SERVICE_NUMBER = "34900000000";
    /** A code went out "moments ago" within this time. */
    static final long CODE_WAIT_MS = 30000;
    /** Code requests for one number before a captcha is asked for. */
    static final int MAX_TRIES = 3;
    static final String INVITE_URL = "http://invite.example/f.php?f=gyt";

    public static class Account {
        public String phone, beeNumber, password, userId;
        public double credit;
        public String currencySymbol, currencyCode;
        public int freeMinutes, minutesLeft;
        /** What ad_preferences.php reports: 0, 1 or 3. */
        public int adPreference = 1;
        /** What fp_android3.php reports. */
        public int paymentMethod = 1;
        public final List<String> gcmIds = new ArrayList<>();
        public final List<String> invited = new ArrayList<>();
    }

    private static class Verification {
        String code, captcha;
        long sentAt;
        int tries;
    }

    private static class PendingSms {
        Account account;
        String sem, dest, msg;
        double price;
    }

    private static HttpServer server;
    private static Tariffs tariffs;
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Verification> verifications = new HashMap<>();
    private static final Map<String, PendingSms> pendingSms = new HashMap<>();
    private static final Set<String> online = new HashSet<>();
    private static final List<String> outbox = new ArrayList<>();
    private static int lastUserId = 1000;
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) {
        start();
        System.out.println("Provider web-service stand-in on http://127.0.0.1:80" + PATH);
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        if (tariffs == null) {
            tariffs = Tariffs.load();
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(PATH, ProviderServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "provider-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static void stop() {
        HttpServer s;
        synchronized (ProviderServer.class) {
            s = server;
            server = null;
        }
        if (s != null) {
            s.stop(0);
        }
    }

    public static synchronized void reset() {
        accounts.clear();
        verifications.clear();
        pendingSms.clear();
        online.clear();
        outbox.clear();
        lastUserId = 1000;
        tariffs = Tariffs.load();
    }

    public static synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** A registered account, as a successful verification of this phone (international digits) makes it. */
    public static synchronized Account createAccount(String phone) {
        if (tariffs == null) {
            tariffs = Tariffs.load();
        }
        return register(clean(phone));
    }

    public static synchronized Account account(String phoneOrBeeNumber) {
        String n = clean(phoneOrBeeNumber);
        for (Account a : accounts.values()) {
            if (a.phone.equals(n) || a.beeNumber.equals(n)) {
                return a;
            }
        }
        return null;
    }

    public static synchronized void setOnline(String beeNumber, boolean isOnline) {
        if (isOnline) {
            online.add(beeNumber);
        } else {
            online.remove(beeNumber);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(PATH.length());
            Map<String, String> p = params(ex);
            byte[] body;
            String type = "text/plain; charset=UTF-8";
            synchronized (ProviderServer.class) {
                if (name.equals("secure.php")) {
                    body = captcha(p);
                    type = "image/png";
                } else {
                    String answer = answer(name, p);
                    if (answer == null) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    if (name.startsWith("valida_sms_")) {
                        answer = CryptHelper.encryptString(answer);
                    }
                    body = answer.getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Plain fields of the query string and the form body, then the pairs of "x" and "x2" decrypted. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if (ex.getRequestMethod().equals("POST")) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        for (String field : new String[] {"x", "x2"}) {
            String encrypted = p.remove(field);
            if (encrypted != null) {
                for (String pair : CryptHelper.decryptString(encrypted).split("\\|")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        p.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String answer(String name, Map<String, String> p) {
        switch (name) {
        case "send_sms.php":
            return sendCode(p, false);
        case "send_call_cod.php":
            return sendCode(p, true);
        case "llamame.php":
            return callMe(p);
        case "valida_sms_cp.php":
            return validateCode(p);
        case "valida_sms_wac.php":
            return validateSim(p);
        case "info_register.php":
            return userId(p);
        case "check_config.php":
            return config(p);
        case "":
            return credit(p);
        case "fm.php":
            return freeMinutes(p);
        case "rates.php":
            return rate(p);
        case "check_phone.php":
            return checkPhone(p);
        case "check_country.php":
            return checkCountry(p);
        case "amigos.php":
            return friends(p);
        case "amigos_wsapp_ok.php":
            return invites(p);
        case "invite_choose.php":
            return inviteChoose(p);
        case "cb.php":
            return callback(p);
        case "conectadov5.php":
            return isOnline(p);
        case "sms0.php":
            return smsPrice(p);
        case "sms1.php":
            return smsPrepare(p);
        case "sms2.php":
            return smsSend(p);
        case "gcm_google.php":
            return gcm(p);
        case "fp_android3.php":
            return paymentMethod(p);
        case "precios_compra.php":
            return euroValue(p);
        case "cambia_mo.php":
            return changeCurrency(p);
        case "ad_preferences.php":
            return adPreference(p);
        case "banner.php":
            return String.join("\n", tariffs.promo);
        case "encuesta.php":
        case "pix.php":
            System.out.println("provider stand-in: " + name + " " + new TreeMap<>(p));
            return "1";
        default:
            return null;
        }
    }

    // Registration

    private static String sendCode(Map<String, String> p, boolean call) {
        String phone = clean(p.get("telf"));
        if (phone.isEmpty()) {
            return "0";
        }
        Verification v = verifications.computeIfAbsent(phone, k -> new Verification());
        if (v.tries >= MAX_TRIES) {
            if (v.captcha == null || !v.captcha.equals(p.get("captcha"))) {
                return "-1";
            }
            v.tries = 0;
            v.captcha = null;
            v.sentAt = 0;
        }
        v.tries++;
        long now = System.currentTimeMillis();
        if (now - v.sentAt < CODE_WAIT_MS) {
            return "2";
        }
        if (tariffs.country(phone) == null) {
            return call ? "2" : "0";
        }
        v.sentAt = now;
        if (call) {
            verificationCall(phone, v);
        } else {
            if (v.code == null) {
                v.code = digits(4);
            }
            log("SMS to " + phone + " from " + SERVICE_NUMBER + ": codigo " + v.code);
        }
        return "1";
    }

    private static String callMe(Map<String, String> p) {
        String phone = clean(p.get("telf"));
        if (phone.isEmpty()) {
            return "0";
        }
        verificationCall(phone, verifications.computeIfAbsent(phone, k -> new Verification()));
        return "1";
    }

    /** The caller id is "902", the code, and the number's last two digits: the app reads digits 4-7. */
    private static void verificationCall(String phone, Verification v) {
        if (v.code == null) {
            v.code = digits(4);
        }
        log("CALL to " + phone + " from 902" + v.code + phone.substring(phone.length() - 2) + ": verification call");
    }

    private static String validateCode(Map<String, String> p) {
        String phone = clean(p.get("telf"));
        Verification v = verifications.get(phone);
        if (v == null || v.code == null || !v.code.equals(p.get("cod"))) {
            return "0";
        }
        verifications.remove(phone);
        Account a = register(phone);
        return a.beeNumber + "\n" + a.password;
    }

    private static String validateSim(Map<String, String> p) {
        String phone = clean(p.get("telf"));
        if (phone.isEmpty() || !phone.equals(clean(p.get("tok")))) {
            return "0";
        }
        Account a = register(phone);
        return a.beeNumber + "\n" + a.password;
    }

    private static Account register(String phone) {
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account();
            a.phone = phone;
            a.beeNumber = "555" + phone;
            a.password = password();
            a.userId = String.valueOf(++lastUserId);
            Tariffs.Country c = tariffs.country(phone);
            Tariffs.Currency cur = tariffs.currency(c == null ? "" : c.currency);
            a.currencyCode = cur.code;
            a.currencySymbol = cur.symbol;
            a.credit = Math.round(tariffs.welcomeCredit * cur.perEuro * 100) / 100.0;
            a.freeMinutes = tariffs.welcomeMinutes;
            a.minutesLeft = tariffs.welcomeMinutes;
            accounts.put(phone, a);
        }
        return a;
    }

    private static byte[] captcha(Map<String, String> p) throws IOException {
        Verification v = verifications.computeIfAbsent(clean(p.get("telf")), k -> new Verification());
        v.captcha = digits(5);
        return png(v.captcha);
    }

    // Account

    private static String userId(Map<String, String> p) {
        Account a = auth(p);
        return a == null ? "" : a.userId;
    }

    /** Version, the access numbers as JSON, and the encrypted hash that WebServiceRequestConfig checks. */
    private static String config(Map<String, String> p) {
        Account a = auth(p);
        if (a == null) {
            return "";
        }
        StringBuilder json = new StringBuilder("{\"a_paises\":{");
        for (Map.Entry<String, List<String[]>> e : tariffs.access.entrySet()) {
            for (String[] number : e.getValue()) {
                // Several numbers of one country are told apart by their label after the ISO code: "ESMadrid".
                String key = e.getValue().size() > 1 && number.length > 1 ? e.getKey() + number[1] : e.getKey();
                json.append(json.charAt(json.length() - 1) == '{' ? "" : ",");
                json.append('"').append(key.replace("\"", "")).append("\":\"").append(number[0]).append('"');
            }
        }
        json.append("}}");
        String hash = sha1(a.beeNumber + a.password + URLEncoder.encode(json.toString(), StandardCharsets.UTF_8));
        return tariffs.version + "\n" + json + "\n" + CryptHelper.encryptString(hash);
    }

    private static String credit(Map<String, String> p) {
        Account a = auth(p);
        return a == null ? "" : money(a.credit) + "\n" + a.currencySymbol;
    }

    private static String freeMinutes(Map<String, String> p) {
        Account a = auth(p);
        return a == null ? "" : a.freeMinutes + "\n" + a.minutesLeft;
    }

    private static String paymentMethod(Map<String, String> p) {
        Account a = auth(p);
        return a == null ? "" : String.valueOf(a.paymentMethod);
    }

    private static String euroValue(Map<String, String> p) {
        Account a = auth(p);
        if (a == null) {
            return "";
        }
        Tariffs.Currency cur = tariffs.currency(a.currencyCode);
        return money(cur.perEuro) + "\n" + cur.symbol + "\n" + cur.code;
    }

    private static String changeCurrency(Map<String, String> p) {
        Account a = auth(p);
        Tariffs.Currency cur = tariffs.currencies.get(p.get("curr"));
        if (a == null || cur == null) {
            return "0";
        }
        a.credit = a.credit / tariffs.currency(a.currencyCode).perEuro * cur.perEuro;
        a.currencyCode = cur.code;
        a.currencySymbol = cur.symbol;
        return "1";
    }

    private static String adPreference(Map<String, String> p) {
        Account a = account(p.get("tlf"));
        return a == null ? "0" : String.valueOf(a.adPreference);
    }

    private static String gcm(Map<String, String> p) {
        Account a = byUserId(p.get("userId"));
        String regId = p.get("regId");
        if (a == null || regId == null || regId.isEmpty()) {
            return "0";
        }
        a.gcmIds.remove(regId);
        if (!"0".equals(p.get("action"))) {
            a.gcmIds.add(regId);
        }
        return "1";
    }

    // Rates

    private static String rate(Map<String, String> p) {
        Account a = auth(p);
        String friend = full(a, p.get("friend"));
        Tariffs.Country c = tariffs.country(friend);
        if (a == null || c == null) {
            return "";
        }
        return price(a, c.perMinute(friend)) + "\n" + a.currencySymbol + "/min";
    }

    private static String checkPhone(Map<String, String> p) {
        Account a = auth(p);
        String friend = full(a, p.get("friend"));
        Tariffs.Country c = tariffs.country(friend);
        if (a == null || c == null) {
            return "";
        }
        return c.name + "\n" + price(a, c.perMinute(friend)) + " " + a.currencySymbol + "/min\n" + (account(friend) != null ? "1" : "0");
    }

    private static String checkCountry(Map<String, String> p) {
        Tariffs.Country c = tariffs.countryByIso(p.getOrDefault("cod_iso", ""));
        if (c == null) {
            return "";
        }
        Account a = byUserId(p.get("id_user"));
        Tariffs.Currency cur = tariffs.currency(a == null ? "" : a.currencyCode);
        return String.format(Locale.US, "%.4f %s/min\n%.4f %s/min", c.landline * cur.perEuro, cur.symbol, c.mobile * cur.perEuro, cur.symbol);
    }

    // Friends and invitations

    private static String friends(Map<String, String> p) {
        Account a = auth(p);
        if (a == null) {
            return "";
        }
        Set<String> members = new LinkedHashSet<>();
        for (String number : p.getOrDefault("telf", "").split(",")) {
            Account m = account(full(a, number));
            if (m != null && m != a) {
                members.add(m.phone);
            }
        }
        return String.join("\n", members);
    }

    private static String invites(Map<String, String> p) {
        Account a = auth(p);
        String list = p.getOrDefault("telf", "");
        if (a == null || !sha1(a.beeNumber + a.password + list).equals(p.get("cod"))) {
            return "0";
        }
        for (String number : list.split(",")) {
            String n = full(a, number);
            if (!n.isEmpty() && !a.invited.contains(n)) {
                a.invited.add(n);
            }
        }
        return "1";
    }

    /** Type "3.." while the account has invited nobody (then the calling codes SMS can't reach), "2.." after, "0.." unknown. */
    private static String inviteChoose(Map<String, String> p) {
        Account a = byUserId(p.get("userId"));
        String type = a == null ? "011" : a.invited.isEmpty() ? "311" : "211";
        String answer = type + "\nLlama gratis conmigo con la app: " + INVITE_URL + (a == null ? "" : a.userId);
        if (type.charAt(0) == '3') {
            List<String> skip = new ArrayList<>();
            for (Tariffs.Country c : tariffs.countries) {
                if (c.sms <= 0) {
                    skip.add("\"" + c.prefix + "\"");
                }
            }
            answer += "\n[" + String.join(",", skip) + "]";
        }
        return answer;
    }

    // Calls

    private static String callback(Map<String, String> p) {
        Account a = auth(p);
        if (a == null) {
            return "0";
        }
        if (a.credit <= 0) {
            return "-1";
        }
        String to = full(a, p.get("to"));
        String dest = full(a, p.get("td"));
        if (to.isEmpty() || dest.isEmpty()) {
            return "0";
        }
        log("CALL to " + to + " from " + SERVICE_NUMBER + ": callback leg 1 for " + a.beeNumber);
        log("CALL to " + dest + " from " + to + ": callback leg 2 for " + a.beeNumber);
        return "1";
    }

    /** The 16 lines WebServiceRequestCall.isOnline reads. */
    private static String isOnline(Map<String, String> p) {
        Account a = auth(p);
        String friend = full(a, p.get("friend"));
        Account member = account(friend);
        Tariffs.Country c = tariffs.country(friend);
        Tariffs.Currency cur = tariffs.currency(a == null ? "" : a.currencyCode);
        int state = member == null ? 0 : online.contains(member.beeNumber) ? 1 : 2;
        String price = c == null ? "" : price(a, c.perMinute(friend)) + " " + cur.symbol + "/min";
        String userId = a == null ? "" : a.userId;
        List<String> lines = new ArrayList<>();
        lines.add(String.valueOf(state));
        lines.add(c == null ? "" : c.name + (c.isMobile(friend) ? " movil" : " fijo"));
        lines.add(price);
        lines.add(c == null ? "" : "http://www.callapp.example/img/" + c.iso.toLowerCase(Locale.ROOT) + ".png");
        lines.add(tariffs.promo.isEmpty() ? "" : tariffs.promo.get(0));
        lines.add(INVITE_URL + userId);
        lines.add(userId);
        lines.add(a != null && a.adPreference > 0 ? "1" : "0");
        lines.add(member != null ? "1" : "0");
        // Read into the "free_minutes" preference, which the call summary counts in seconds.
        lines.add(String.valueOf(a == null ? 0 : a.minutesLeft * 60));
        lines.add("Llamada gratis");
        String notice = state == 1 ? "+" + friend + " esta conectado" : state == 2 ? "Avisaremos a +" + friend + " para que se conecte" : "Solo entre miembros";
        lines.add(notice);
        if (state == 2) {
            log("PUSH to " + friend + ": " + notice);
        }
        lines.add("Llamada barata");
        lines.add(c == null ? "" : price + " a " + c.name);
        lines.add(a != null && a.credit > 0 ? "1" : "0");
        lines.add(cur.code);
        return String.join("\n", lines);
    }

    /**
     * An answered call to the phone network ended: the free allowance that conectadov5.php announced
     * goes first, then the callee's per-minute price, as the app's call summary counts it.
     */
    public static synchronized void chargeCall(String beeNumber, String callee, int seconds) {
        Account a = account(beeNumber);
        Tariffs.Country c = tariffs.country(callee);
        if (a == null || c == null) {
            return;
        }
        int free = a.minutesLeft * 60;
        a.minutesLeft = Math.max(0, free - seconds) / 60;
        a.credit -= Math.max(0, seconds - free) * Double.parseDouble(price(a, c.perMinute(callee))) / 60;
    }

    // SMS

    private static String smsPrice(Map<String, String> p) {
        Account a = auth(p);
        String dest = full(a, p.get("telf"));
        Tariffs.Country c = tariffs.country(dest);
        if (a == null || c == null || c.sms <= 0) {
            return "0";
        }
        int parts = 1;
        try {
            parts = Math.max(1, Integer.parseInt(p.getOrDefault("numSMS", "1")));
        } catch (NumberFormatException e) {
        }
        return price(a, c.sms) + "\n" + price(a, c.sms * parts) + "\n" + a.currencySymbol + "\n" + money(a.credit);
    }

    private static String smsPrepare(Map<String, String> p) {
        Account a = auth(p);
        String dest = p.getOrDefault("dest", "");
        String sem = p.getOrDefault("sem", "");
        String msg = p.getOrDefault("msg", "");
        if (a == null || !sha1(a.beeNumber + a.password + sem + URLEncoder.encode(msg, StandardCharsets.UTF_8) + dest).equals(p.get("key"))) {
            return "0";
        }
        PendingSms sms = new PendingSms();
        sms.account = a;
        sms.sem = sem;
        sms.dest = full(a, dest);
        sms.msg = msg;
        Tariffs.Country c = tariffs.country(sms.dest);
        if (c == null || c.sms <= 0) {
            return "0";
        }
        int parts = msg.length() <= 160 ? 1 : (msg.length() + 152) / 153;
        sms.price = parts * c.sms * tariffs.currency(a.currencyCode).perEuro;
        if (a.credit < sms.price) {
            return "-1";
        }
        String cod = "1" + digits(5);
        pendingSms.put(cod, sms);
        return cod;
    }

    private static String smsSend(Map<String, String> p) {
        Account a = auth(p);
        String cod = p.getOrDefault("cod", "");
        String sem = p.getOrDefault("sem", "");
        PendingSms sms = pendingSms.get(cod);
        if (a == null || sms == null || sms.account != a || !sms.sem.equals(sem)
                || !sha1(a.beeNumber + a.password + sem + cod).equals(p.get("key"))
                || a.credit < sms.price) {
            return "0";
        }
        pendingSms.remove(cod);
        a.credit -= sms.price;
        log("SMS to " + sms.dest + " from " + a.phone + ": " + sms.msg);
        return "1";
    }

    // Helpers

    private static Account auth(Map<String, String> p) {
        Account a = account(p.get("bee"));
        return a != null && a.password.equals(p.get("pass")) ? a : null;
    }

    private static Account byUserId(String userId) {
        for (Account a : accounts.values()) {
            if (a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    /** Digits only, without a leading "00". */
    private static String clean(String number) {
        String n = number == null ? "" : number.replaceAll("[^0-9]", "");
        return n.startsWith("00") ? n.substring(2) : n;
    }

    /**
     * International digits. A number given with "+" or "00" keeps its own country code; any other
     * number of no known country is taken as national to the account's.
     */
    private static String full(Account a, String number) {
        String n = clean(number);
        Tariffs.Country own = a == null ? null : tariffs.country(a.phone);
        boolean international = number != null && number.trim().matches("(\\+|00).*");
        if (!n.isEmpty() && !international && tariffs.country(n) == null && own != null) {
            n = own.prefix + n.replaceFirst("^0+", "");
        }
        return n;
    }

    /** A price in euros, in the account's currency, with three decimals. */
    private static String price(Account a, double euros) {
        return String.format(Locale.US, "%.3f", euros * tariffs.currency(a == null ? "" : a.currencyCode).perEuro);
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private static String password() {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            s.append(chars.charAt(random.nextInt(chars.length())));
        }
        return s.toString();
    }

    /** The app's own hash of the request's fields: Base64 of the hex SHA1. */
    private static String sha1(String text) {
        try {
            return UtilsWebServices.createSHa1(text);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        outbox.add(line);
        System.out.println("outbox: " + line);
    }

    /** Segments a-g of each digit, as bits 0-6. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** The captcha's digits drawn as seven-segment figures over a few stray lines (no font needed). */
    private static byte[] png(String text) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int w = 18, h = 14, t = 3;
        BufferedImage image = new BufferedImage(26 * text.length() + 12, 2 * h + 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(30, 40, 120));
        for (int i = 0; i < text.length(); i++) {
            int s = SEGMENTS[text.charAt(i) - '0'], x = 8 + 26 * i, y = 8 + random.nextInt(4) - 2;
            if ((s & 1) != 0) g.fillRect(x, y, w, t);
            if ((s & 2) != 0) g.fillRect(x + w - t, y, t, h);
            if ((s & 4) != 0) g.fillRect(x + w - t, y + h, t, h);
            if ((s & 8) != 0) g.fillRect(x, y + 2 * h - t, w, t);
            if ((s & 16) != 0) g.fillRect(x, y + h, t, h);
            if ((s & 32) != 0) g.fillRect(x, y, t, h);
            if ((s & 64) != 0) g.fillRect(x, y + h - 1, w, t);
        }
        g.setColor(Color.GRAY);
        for (int i = 0; i < 4; i++) {
            g.drawLine(random.nextInt(image.getWidth()), 0, random.nextInt(image.getWidth()), image.getHeight());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
