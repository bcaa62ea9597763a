// Stand-in for the SDK's own user and pay server (api.gamesdk.example:8093), which
// can't be had here. JDK only; accounts, codes and orders are kept in memory.
// Start: java stubs/java/sdkserver/SdkServer.java [name=value ...]
// (e.g. thirdpay=only google_key=KEY: param/confirm hands the settings back as
// "params", google_key/get the key). Text messages and mails are printed, not sent;
// the Google purchase check answers unpaid unless a test sets acceptGooglePurchases.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Answers every request with a JSON object of code and msg plus fields that depend on the call:
 * handle reads the GET query or the POST body into a name-value map, answer checks it and picks a
 * case by path, and reply and json build the answer. answer first requires the sign parameter to
 * equal md5Sign of the other parameters. Then, when a uid is sent, it requires a known account
 * whose token matches any access_token sent. All state lives in static maps, and answer is
 * synchronized so each request reads and changes them alone. Calls build on one another: a uid
 * comes from regist, login or fast_login, and get_code stores the code that check_code and
 * phonenum_reset_password compare against. eg_pay pays only an order created by that same uid with
 * eg_point set, checks the account's password, and deducts that many points.
 */
public class SdkServer {
    static class Account {
        String uid, cpUid, token, name, password, email, third;
        int egpoint;
    }

    static final Map<String, Account> accounts = new HashMap<>(); // by uid
    public static final Map<String, String> codes = new HashMap<>(); // phone -> code
    static final Map<String, String> phoneOwners = new HashMap<>(); // phone -> username
    public static final Map<String, Map<String, String>> orders = new HashMap<>();
    static final Map<String, String> settings = new TreeMap<>();
    public static volatile boolean acceptGooglePurchases;
    static long nextId = 1000;

    public static void main(String[] args) throws IOException {
        start(args);
        System.out.println("SDK server stand-in on 127.0.0.1:8093, settings " + settings);
    }

    public static HttpServer start(String... args) throws IOException {
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8093), 0);
        server.createContext("/", SdkServer::handle);
        server.start();
        return server;
    }

    // a test's own call: credits EG points to the account of that uid
    public static synchronized void credit(String uid, int points) {
        accounts.get(uid).egpoint += points;
    }

    static void handle(HttpExchange ex) throws IOException {
        String query = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
                : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        byte[] body = json(answer(ex.getRequestURI().getPath(), p)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static synchronized Map<String, Object> answer(String path, Map<String, String> p) {
        if (!md5Sign(p).equals(p.remove("sign"))) {
            return reply(1, "wrong sign");
        }
        Account me = accounts.get(p.get("uid"));
        if (p.containsKey("uid") && (me == null
                || p.containsKey("access_token") && !me.token.equals(p.get("access_token")))) {
            return reply(2, "not signed in");
        }
        Account named = byName(p.containsKey("username") ? p.get("username") : p.get("login_name"));
        String phone = p.containsKey("phonenum") ? p.get("phonenum") : p.get("phone_num");
        switch (path) {
            case "/gameusersdk/user/regist":
                return named != null ? reply(3, "name taken") : user(newAccount(p.get("username"), p.get("password"), null));
            case "/gameusersdk/user/login":
                return named != null && (named.password.equals(p.get("password")) || named.password.equals(p.get("old_password")))
                        ? user(named) : reply(4, "wrong name or password");
            case "/gameusersdk/user/fast_login": {
                String third = p.get("third_type") + ":" + p.get("third_uid");
                for (Account a : accounts.values()) {
                    if (third.equals(a.third)) {
                        return user(a);
                    }
                }
                return user(newAccount(null, p.get("third_password"), third));
            }
            case "/gameusersdk/user/regist_bind":
                if (named != null) {
                    return reply(3, "name taken");
                }
                me.name = p.get("username");
                me.password = p.get("password");
                return reply(0, "bound");
            case "/gameusersdk/code/get_code": {
                String code = String.format("%06d", new Random().nextInt(1000000));
                codes.put(p.get("phone_number"), code);
                phoneOwners.put(p.get("phone_number"), p.get("username"));
                System.out.println("text to " + p.get("phone_number") + ": your code is " + code);
                return reply(0, "code sent");
            }
            case "/gameusersdk/user/check_code":
                return codeMatches(phone, p) ? reply(0, "code ok") : reply(5, "wrong code");
            case "/gameusersdk/user/phonenum_reset_password": {
                Account owner = byName(phoneOwners.get(phone));
                if (!codeMatches(phone, p) || owner == null) {
                    return reply(5, "wrong code");
                }
                owner.password = p.get("new_password");
                return reply(0, "password reset");
            }
            case "/gameusersdk/user/email_reset_password":
                if (named == null || named.email == null || !named.email.equals(p.get("email"))) {
                    return reply(6, "name and email don't match");
                }
                System.out.println("mail to " + named.email + ": reset the password of " + named.name);
                return reply(0, "mail sent");
            case "/gameusersdk/email/bind":
                me.email = p.get("email");
                return reply(0, "email bound");
            case "/gameusersdk/email/get":
                return reply(0, "ok", "result", Objects.toString(me.email, ""));
            case "/gameusersdk/param/confirm":
                return reply(0, "ok", "params", new TreeMap<>(settings));
            case "/gamepaysdk/pay/sdk/google_key/get":
                return reply(0, "ok", "google_key", settings.getOrDefault("google_key", ""));
            case "/gamepaysdk/pay/sdk/get_egpoint":
                return reply(0, "ok", "result", String.valueOf(me.egpoint));
            case "/gamepaysdk/pay/sdk/recharge_order/create":
            case "/gamepaysdk/pay/sdk/purchase_order/create": {
                String orderId = "O" + nextId++;
                orders.put(orderId, p);
                return reply(0, "ok", "order_id", orderId);
            }
            case "/gamepaysdk/pay/sdk/purchase_order/eg_pay": {
                Map<String, String> order = orders.get(p.get("order_id"));
                if (order == null || !me.uid.equals(order.get("uid")) || order.get("eg_point") == null) {
                    return reply(7, "no such order");
                }
                if (!me.password.equals(p.get("password"))) {
                    return reply(4, "wrong password");
                }
                int points = Integer.parseInt(order.get("eg_point"));
                if (me.egpoint < points) {
                    return reply(8, "not enough EG points");
                }
                me.egpoint -= points;
                return reply(0, "paid");
            }
            case "/gamepaysdk/pay/sdk/google_pay/notify":
                return acceptGooglePurchases ? reply(0, "paid") : reply(9, "unpaid");
            default:
                return reply(404, "no such call " + path);
        }
    }

    static boolean codeMatches(String phone, Map<String, String> p) {
        return phone != null && Objects.equals(codes.get(phone), p.get("code"));
    }

    static Account byName(String name) {
        for (Account a : accounts.values()) {
            if (name != null && name.equals(a.name)) {
                return a;
            }
        }
        return null;
    }

    static Account newAccount(String name, String password, String third) {
        Account a = new Account();
        a.uid = String.valueOf(nextId++);
        a.cpUid = "cp" + a.uid;
        a.token = UUID.randomUUID().toString();
        a.name = name;
        a.password = password;
        a.third = third;
        accounts.put(a.uid, a);
        return a;
    }

    static Map<String, Object> user(Account a) {
        return reply(0, "ok", "uid", a.uid, "cp_uid", a.cpUid, "access_token", a.token);
    }

    static Map<String, Object> reply(int code, String msg, Object... fields) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msg);
        for (int i = 0; i < fields.length; i += 2) {
            r.put((String) fields[i], fields[i + 1]);
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    static String json(Map<String, ?> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : map.entrySet()) {
            Object v = e.getValue();
            sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':')
                    .append(v instanceof Map ? json((Map<String, ?>) v) : v instanceof Integer ? v : quote(v.toString()));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    // as the client signs: MD5 of name=value, sorted by name, joined by &
    static String md5Sign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
