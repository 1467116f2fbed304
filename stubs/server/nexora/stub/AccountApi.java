/*
 * Stands in for the NEXORA account API at api.service.example (every call NexoraApiClient makes,
 * GET /v1/routing/policy for RoutingPolicyClient, the e-mail confirmation and reset links, and a
 * payment page) and for the subscription host sub.service.example that access links point at.
 * All answers come from in-memory state: accounts, sessions (cookie + CSRF token), devices, plans,
 * promo codes, payments. Billing never confirms: checkout leaves a PENDING payment.
 */
package nexora.stub;

import static nexora.stub.StandInServer.ApiException;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every request from in-memory maps under one lock: handle picks a branch by host, path
 * and method, each branch reads or changes accounts, sessions, devices and payments, and the reply
 * map is sent as JSON unless the branch has already written its own HTML, PNG or text body and
 * returned null. Plans, promo codes and the seeded demo, expiring and expired accounts are fixed
 * in code, so every run starts from the same state.
 */
final class AccountApi {
    static final String DEMO_EMAIL = "demo@nexora.example";
    static final String DEMO_PASSWORD = "nexora-demo";
    private static final String COOKIE = "nexora_session";
    /** A bound slot's profile is provisioned this long after binding (profile_ready false before). */
    private static final long PROFILE_DELAY_MS = 1000;
    private static final Pattern DEVICE_PATH = Pattern.compile("^/v1/account/devices/([^/]+)/(bind|rename|revoke|access-link|qr)$");

    record Plan(String id, String code, String name, int deviceLimit, int days, Long trafficBytes, Long priceMinor, boolean listed) {}
    record Promo(String code, String name, String kind, Integer bonusDays, Double percentOff) {}
    record Session(String email, String csrf) {}

    private static final List<Plan> PLANS = List.of(
        new Plan("plan-trial", "TRIAL_7", "Пробный период", 2, 7, 10L << 30, null, false),
        new Plan("plan-start", "START_30", "Старт", 2, 30, null, 19_900L, true),
        new Plan("plan-family", "FAMILY_30", "Семья", 5, 30, 200L << 30, 39_900L, true),
        new Plan("plan-year", "PRO_365", "Год", 3, 365, null, 199_000L, true));
    private static final List<Promo> PROMOS = List.of(
        new Promo("BONUS7", "Бонус 7 дней", "BONUS_DAYS", 7, null),
        new Promo("SALE20", "Скидка 20%", "CHECKOUT_DISCOUNT", null, 20.0));

    static final class Account {
        String id, email, password, verifyToken, resetToken, planId, telegramUser;
        boolean verified, telegramLinked;
        Instant validUntil;
        final List<Device> devices = new ArrayList<>();
        final List<Map<String, Object>> payments = new ArrayList<>(), promos = new ArrayList<>();
        final Map<String, Object> idempotent = new HashMap<>();
    }

    static final class Device {
        String id, type, name, hwid, status = "ACTIVE", token;
        Instant createdAt, boundAt, firstConnectedAt, onlineAt;
        long periodTraffic, lifetimeTraffic;
        Account owner;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> byToken = new HashMap<>();
    private final Map<String, List<String>> mailbox = new HashMap<>();
    private final Map<String, Integer> nodePorts;
    private final SecureRandom random = new SecureRandom();

    AccountApi(Map<String, Integer> nodePorts) {
        this.nodePorts = nodePorts;
        Account demo = newAccount(DEMO_EMAIL, DEMO_PASSWORD, "plan-start", 30);
        demo.verified = demo.telegramLinked = true;
        demo.telegramUser = "nexora_demo";
        newDevice(demo, "ANDROID", "Планшет (свободный слот)", null);
        // Test hook: accounts whose access ends within the reminder window and has ended (same password).
        newAccount("expiring@nexora.example", DEMO_PASSWORD, "plan-start", 2);
        newAccount("expired@nexora.example", DEMO_PASSWORD, "plan-start", -1);
    }

    /** The messages "sent" to an address (verification and reset links), oldest first. */
    synchronized List<String> mail(String email) {
        return new ArrayList<>(mailbox.getOrDefault(email.trim().toLowerCase(), List.of()));
    }

    synchronized void handle(HttpExchange ex, String host) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Matcher device = DEVICE_PATH.matcher(path);
        Object reply;
        if (host.equals(StandInServer.SUB)) {
            reply = subscription(ex, method, path);
        } else if (method.equals("GET") && path.startsWith("/pay/")) {
            reply = paymentPage(ex, path.substring(5));
        } else if (device.matches()) {
            reply = deviceAction(ex, method, device.group(1), device.group(2));
        } else {
            reply = switch (method + " " + path) {
                case "POST /v1/auth/register" -> register(body(ex));
                case "POST /v1/auth/resend-verification" -> {
                    Account a = accounts.get(email(body(ex)));
                    if (a != null && !a.verified) sendVerification(a); // unknown addresses get the same answer
                    yield obj("status", "sent");
                }
                case "GET /v1/auth/verify-email" -> verifyEmail(ex);
                case "POST /v1/auth/request-password-reset" -> {
                    Account a = accounts.get(email(body(ex)));
                    if (a != null) {
                        a.resetToken = token(16);
                        send(a.email, "Сброс пароля NEXORA: POST https://" + StandInServer.API
                            + "/v1/auth/reset-password {\"token\":\"" + a.resetToken + "\",\"password\":\"...\"}");
                    }
                    yield obj("status", "sent");
                }
                case "POST /v1/auth/reset-password" -> resetPassword(body(ex));
                case "POST /v1/auth/login" -> login(ex, body(ex));
                case "POST /v1/auth/logout" -> {
                    auth(ex, true);
                    sessions.remove(sessionToken(ex));
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
                    yield obj("status", "ok");
                }
                case "GET /v1/account/summary" -> summary(auth(ex, false));
                case "GET /v1/account/me" -> {
                    Account a = auth(ex, false);
                    yield obj("id", a.id, "email", a.email, "email_verified", a.verified,
                        "telegram_linked", a.telegramLinked, "telegram_username", a.telegramUser);
                }
                case "POST /v1/account/telegram-link-code" -> {
                    auth(ex, true);
                    yield obj("code", "NX-" + token(3).toUpperCase(), "expires_in_seconds", 900);
                }
                case "GET /v1/plans" -> PLANS.stream().filter(Plan::listed).map(p -> obj("id", p.id(), "code", p.code(),
                    "name", p.name(), "device_limit", p.deviceLimit(), "duration_days", p.days(),
                    "traffic_limit_bytes", p.trafficBytes(), "price_minor", p.priceMinor(), "currency", "RUB")).toList();
                case "GET /v1/account/devices" -> auth(ex, false).devices.stream().map(this::deviceJson).toList();
                case "POST /v1/account/devices" -> createDevice(auth(ex, true), body(ex));
                case "GET /v1/account/payments" -> limited(ex, auth(ex, false).payments);
                case "GET /v1/account/promos" -> limited(ex, auth(ex, false).promos);
                case "POST /v1/account/promo" -> applyPromo(auth(ex, true), body(ex));
                case "POST /v1/account/checkout" -> checkout(auth(ex, true), body(ex));
                // The routing policy is a fixed answer: revision 7 and the same lists on every
                // call, given without any session check.
                case "GET /v1/routing/policy" -> obj("revision", 7, "ruDirectEnabled", true,
                    "directDomains", List.of("gosuslugi.ru", "nalog.gov.ru", "sberbank.ru", "mts.ru"),
                    "proxyDomains", List.of("instagram.com", "youtube.com", "chatgpt.com"),
                    "bypassPackages", List.of("ru.sberbankmobile", "ru.rostel"));
                default -> throw new ApiException(404, "Not found: " + method + " " + path);
            };
        }
        if (reply != null) StandInServer.sendJson(ex, 200, reply);
    }

    // ---- auth ----

    private Object register(Map<String, Object> body) {
        String email = email(body), password = password(body, "password"), linkCode = str(body, "link_code");
        if (linkCode != null && !linkCode.isBlank() && !linkCode.trim().matches("[A-Za-z0-9-]{4,32}")) {
            throw new ApiException(422, "Telegram link code is invalid or expired");
        }
        if (accounts.containsKey(email)) throw new ApiException(409, "An account with this e-mail already exists");
        Account a = newAccount(email, password, "plan-trial", 7);
        a.telegramLinked = linkCode != null && !linkCode.isBlank();
        sendVerification(a);
        return obj("id", a.id, "email", email, "email_verified", false, "verification_sent", true);
    }

    private Object verifyEmail(HttpExchange ex) throws IOException {
        String token = StandInServer.query(ex).get("token");
        Account a = accounts.values().stream().filter(it -> token != null && token.equals(it.verifyToken)).findFirst()
            .orElseThrow(() -> new ApiException(404, "Verification link is invalid or expired"));
        a.verified = true;
        a.verifyToken = null;
        StandInServer.sendText(ex, 200, "text/html", "<html><body><h1>E-mail подтверждён</h1><p>" + a.email + "</p></body></html>");
        return null;
    }

    private Object resetPassword(Map<String, Object> body) {
        String token = required(body, "token"), password = password(body, "password");
        Account a = accounts.values().stream().filter(it -> token.equals(it.resetToken)).findFirst()
            .orElseThrow(() -> new ApiException(404, "Reset link is invalid or expired"));
        a.password = password;
        a.resetToken = null;
        sessions.values().removeIf(s -> s.email().equals(a.email));
        return obj("status", "ok");
    }

    private Object login(HttpExchange ex, Map<String, Object> body) {
        Account a = accounts.get(email(body));
        if (a == null || !a.password.equals(required(body, "password"))) throw new ApiException(401, "Invalid e-mail or password");
        String token = token(24);
        Session session = new Session(a.email, token(16));
        sessions.put(token, session);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax");
        return obj("email", a.email, "csrf_token", session.csrf(), "email_verified", a.verified);
    }

    /** The signed-in account; 401 without a valid session cookie, 403 when the CSRF token is wrong. */
    private Account auth(HttpExchange ex, boolean csrf) {
        Session session = sessions.get(sessionToken(ex));
        if (session == null) throw new ApiException(401, "Not authenticated");
        if (csrf && !session.csrf().equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            throw new ApiException(403, "CSRF token missing or invalid");
        }
        return accounts.get(session.email());
    }

    private static String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
            }
        }
        return "";
    }

    private Object summary(Account a) {
        Plan plan = plan(a.planId);
        long seconds = Duration.between(now(), a.validUntil).getSeconds();
        long used = a.devices.stream().mapToLong(d -> d.periodTraffic).sum();
        String status = !a.validUntil.isAfter(now()) ? "EXPIRED" : a.planId.equals("plan-trial") ? "TRIAL" : "ACTIVE";
        return obj("subscription_status", status, "plan_name", plan.name(), "access_valid_until", iso(a.validUntil),
            "days_remaining", -Math.floorDiv(-seconds, 86_400L), "device_limit", plan.deviceLimit(), "active_devices", activeDevices(a),
            "traffic_limit_bytes", plan.trafficBytes(), "traffic_used_bytes", used,
            "lifetime_traffic_used_bytes", a.devices.stream().mapToLong(d -> d.lifetimeTraffic).sum(),
            "traffic_unlimited", plan.trafficBytes() == null, "traffic_available", plan.trafficBytes() == null || used < plan.trafficBytes());
    }

    // ---- devices ----

    private Object createDevice(Account a, Map<String, Object> body) {
        String type = required(body, "device_type"), name = displayName(body), hwid = hwid(body);
        if (!type.equals("ANDROID") && !type.equals("ANDROID_TV")) throw new ApiException(422, "Unsupported device type");
        requireAccess(a);
        if (activeDevices(a) >= plan(a.planId).deviceLimit()) throw new ApiException(409, "Device limit reached for the current plan");
        requireHwidFree(a, hwid, null);
        return deviceJson(newDevice(a, type, name, hwid));
    }

    private Object deviceAction(HttpExchange ex, String method, String id, String action) throws IOException {
        boolean read = action.equals("access-link") || action.equals("qr");
        if (!method.equals(read ? "GET" : action.equals("rename") ? "PATCH" : "POST")) throw new ApiException(405, "Method not allowed");
        Account a = auth(ex, !read);
        Device d = a.devices.stream().filter(it -> it.id.equals(id)).findFirst().orElseThrow(() -> new ApiException(404, "Device not found"));
        if (action.equals("rename")) {
            d.name = displayName(body(ex));
        } else if (action.equals("revoke")) {
            if (!d.status.equals("ACTIVE")) throw new ApiException(409, "Device is already revoked");
            d.status = "REVOKED";
        } else {
            String hwid = read ? null : hwid(body(ex));
            if (!d.status.equals("ACTIVE")) throw new ApiException(409, "Device is not active");
            requireAccess(a);
            if (read && !ready(d)) throw new ApiException(409, "Device profile is not ready yet");
            if (action.equals("qr")) {
                StandInServer.send(ex, 200, "image/png", Artifacts.qrPng(subscriptionUrl(d)));
                return null;
            }
            if (read) return obj("subscription_url", subscriptionUrl(d), "profile_ready", true);
            if (d.hwid != null && !d.hwid.equals(hwid)) throw new ApiException(409, "Device is already linked to another Android phone or tablet");
            if (d.hwid == null) {
                requireHwidFree(a, hwid, d);
                d.hwid = hwid;
                d.boundAt = now();
            }
        }
        return deviceJson(d);
    }

    private Map<String, Object> deviceJson(Device d) {
        boolean ready = ready(d);
        String profile = !d.status.equals("ACTIVE") ? "REVOKED" : d.hwid == null ? "AWAITING_BINDING" : ready ? "READY" : "PROVISIONING";
        return obj("id", d.id, "device_type", d.type, "display_name", d.name, "hwid_hash", d.hwid, "status", d.status,
            "profile_ready", ready, "profile_status", profile, "subscription_url", ready ? subscriptionUrl(d) : null,
            "traffic_used_bytes", d.periodTraffic, "lifetime_traffic_used_bytes", d.lifetimeTraffic,
            "first_connected_at", iso(d.firstConnectedAt), "online_at", iso(d.onlineAt),
            "access_valid_until", iso(d.owner.validUntil), "created_at", iso(d.createdAt), "hwid_limit", 1);
    }

    private boolean ready(Device d) {
        return d.status.equals("ACTIVE") && d.hwid != null && !now().isBefore(d.boundAt.plusMillis(PROFILE_DELAY_MS));
    }

    private static String subscriptionUrl(Device d) { return "https://" + StandInServer.SUB + "/sub/" + d.token; }

    private void requireHwidFree(Account a, String hwid, Device except) {
        if (a.devices.stream().anyMatch(d -> d != except && d.status.equals("ACTIVE") && hwid.equals(d.hwid))) {
            throw new ApiException(409, "Device already registered in another active slot");
        }
    }

    private void requireAccess(Account a) {
        if (!a.validUntil.isAfter(now())) throw new ApiException(403, "Access has expired. Renew the plan");
    }

    private static long activeDevices(Account a) { return a.devices.stream().filter(d -> d.status.equals("ACTIVE")).count(); }

    // ---- billing and promo codes ----

    private Object applyPromo(Account a, Map<String, Object> body) {
        Plan plan = listedPlan(required(body, "plan_id"));
        String code = required(body, "code").trim().toUpperCase(), key = "promo:" + required(body, "idempotency_key");
        if (a.idempotent.containsKey(key)) return a.idempotent.get(key);
        Promo promo = PROMOS.stream().filter(p -> p.code().equals(code)).findFirst()
            .orElseThrow(() -> new ApiException(404, "Promo code not found or expired"));
        if (promo.bonusDays() == null) throw new ApiException(402, "Promo code requires paid checkout");
        if (a.promos.stream().anyMatch(p -> code.equals(p.get("code")))) throw new ApiException(409, "Promo code has already been redeemed");
        if (a.validUntil.isAfter(now())) {
            a.validUntil = a.validUntil.plus(promo.bonusDays(), ChronoUnit.DAYS);
        } else { // expired access restarts on the chosen plan for the bonus days
            a.planId = plan.id();
            a.validUntil = now().plus(promo.bonusDays(), ChronoUnit.DAYS);
            a.devices.forEach(d -> d.periodTraffic = 0);
        }
        String redemption = "red_" + token(6);
        a.promos.add(0, obj("redemption_id", redemption, "code", code, "batch_name", promo.name(), "promotion_name", promo.name(),
            "kind", promo.kind(), "percent_off", null, "amount_off_minor", null, "currency", null,
            "bonus_days", promo.bonusDays(), "plan_id", plan.id(), "redeemed_at", iso(now())));
        Object result = obj("status", "APPLIED", "redemption_id", redemption, "bonus_days", promo.bonusDays(), "expires_at", iso(a.validUntil));
        a.idempotent.put(key, result);
        return result;
    }

    private Object checkout(Account a, Map<String, Object> body) {
        Plan plan = listedPlan(required(body, "plan_id"));
        String key = "checkout:" + required(body, "idempotency_key"), code = str(body, "promotion_code");
        if (a.idempotent.containsKey(key)) return a.idempotent.get(key);
        long discount = 0;
        if (code != null && !code.isBlank()) {
            Promo promo = PROMOS.stream().filter(p -> p.code().equals(code.trim().toUpperCase()) && p.percentOff() != null)
                .findFirst().orElseThrow(() -> new ApiException(422, "Promo code cannot be used at checkout"));
            discount = Math.round(plan.priceMinor() * promo.percentOff() / 100.0);
        }
        String id = "pay_" + token(6), url = "https://" + StandInServer.API + "/pay/" + id;
        a.payments.add(0, obj("id", id, "plan_id", plan.id(), "plan_name", plan.name(), "amount_minor", plan.priceMinor() - discount,
            "discount_amount_minor", discount, "currency", "RUB", "status", "PENDING", "promotion_code", code,
            "checkout_url", url, "created_at", iso(now()), "confirmed_at", null));
        Object result = obj("id", id, "status", "PENDING", "checkout_url", url, "amount_minor", plan.priceMinor() - discount, "currency", "RUB");
        a.idempotent.put(key, result);
        return result;
    }

    private Object paymentPage(HttpExchange ex, String id) throws IOException {
        Map<String, Object> p = accounts.values().stream().flatMap(a -> a.payments.stream())
            .filter(it -> it.get("id").equals(id)).findFirst().orElseThrow(() -> new ApiException(404, "Payment not found"));
        StandInServer.sendText(ex, 200, "text/html", "<html><body><h1>NEXORA · оплата</h1><p>" + p.get("plan_name") + ": "
            + p.get("amount_minor") + " коп. (" + p.get("currency") + ")</p><p>Статус: " + p.get("status")
            + ". Этот стенд не принимает оплату: платёж остаётся в ожидании.</p></body></html>");
        return null;
    }

    // ---- subscription host ----

    private Object subscription(HttpExchange ex, String method, String path) throws IOException {
        Device d = method.equals("GET") && path.startsWith("/sub/") ? byToken.get(path.substring(5)) : null;
        if (d == null || !d.status.equals("ACTIVE") || d.hwid == null) throw new ApiException(404, "Subscription not found");
        if (!d.owner.validUntil.isAfter(now())) throw new ApiException(403, "Access has expired");
        StringBuilder links = new StringBuilder();
        for (Map.Entry<String, String> node : StandInServer.NODES.entrySet()) {
            String host = node.getKey(), secret = d.token + "|" + host, at = "@" + host + ":" + nodePorts.get(host);
            String label = "#" + URLEncoder.encode(node.getValue(), StandardCharsets.UTF_8).replace("+", "%20");
            links.append(links.length() == 0 // first node vless, the next trojan
                ? "vless://" + UUID.nameUUIDFromBytes(secret.getBytes(StandardCharsets.UTF_8)) + at
                    + "?encryption=none&security=tls&sni=" + host + "&fp=chrome&type=tcp" + label
                : "trojan://" + Artifacts.sha256(secret.getBytes(StandardCharsets.UTF_8)).substring(0, 32) + at
                    + "?security=tls&sni=" + host + "&type=tcp" + label).append('\n');
        }
        byte[] body = Base64.getEncoder().encode(links.toString().getBytes(StandardCharsets.UTF_8));
        if (d.firstConnectedAt == null) d.firstConnectedAt = now();
        d.onlineAt = now();
        d.periodTraffic += body.length; // the stand-in counts what it served
        d.lifetimeTraffic += body.length;
        Long limit = plan(d.owner.planId).trafficBytes();
        ex.getResponseHeaders().set("Profile-Title", "NEXORA");
        ex.getResponseHeaders().set("Subscription-Userinfo", "upload=0; download=" + d.periodTraffic + "; total="
            + (limit == null ? 0 : limit) + "; expire=" + d.owner.validUntil.getEpochSecond());
        StandInServer.send(ex, 200, "text/plain; charset=utf-8", body);
        return null;
    }

    // ---- state and request helpers ----

    private Account newAccount(String email, String password, String planId, int days) {
        Account a = new Account();
        a.id = "acc_" + token(6);
        a.email = email;
        a.password = password;
        a.planId = planId;
        a.validUntil = now().plus(days, ChronoUnit.DAYS);
        accounts.put(email, a);
        return a;
    }

    private Device newDevice(Account a, String type, String name, String hwid) {
        Device d = new Device();
        d.id = "dev_" + token(6);
        d.type = type;
        d.name = name;
        d.hwid = hwid;
        d.owner = a;
        d.token = token(16);
        d.createdAt = now();
        d.boundAt = hwid == null ? null : d.createdAt;
        a.devices.add(d);
        byToken.put(d.token, d);
        return d;
    }

    private void sendVerification(Account a) {
        a.verifyToken = token(16);
        send(a.email, "Подтверждение e-mail NEXORA: https://" + StandInServer.API + "/v1/auth/verify-email?token=" + a.verifyToken);
    }

    /**
     * Nothing is delivered. Each message is added to the in-memory mailbox, which mail reads back,
     * and printed to standard output.
     */
    private void send(String email, String text) {
        mailbox.computeIfAbsent(email, k -> new ArrayList<>()).add(text);
        System.out.println("[stand-in mail] to " + email + ": " + text);
    }

    private static Plan plan(String id) { return PLANS.stream().filter(p -> p.id().equals(id)).findFirst().orElseThrow(); }

    private static Plan listedPlan(String id) {
        return PLANS.stream().filter(p -> p.listed() && p.id().equals(id)).findFirst().orElseThrow(() -> new ApiException(404, "Plan not found"));
    }

    private static Object limited(HttpExchange ex, List<Map<String, Object>> items) {
        String limit = StandInServer.query(ex).getOrDefault("limit", "20");
        if (!limit.matches("\\d{1,3}") || Integer.parseInt(limit) < 1 || Integer.parseInt(limit) > 100) {
            throw new ApiException(422, "limit must be between 1 and 100");
        }
        return List.copyOf(items.subList(0, Math.min(Integer.parseInt(limit), items.size())));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object value = text.isBlank() ? new LinkedHashMap<>() : StandInServer.parseJson(text);
        if (!(value instanceof Map)) throw new ApiException(400, "JSON object expected");
        return (Map<String, Object>) value;
    }

    private static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (value != null && !(value instanceof String)) throw new ApiException(422, key + " must be a string");
        return (String) value;
    }

    private static String required(Map<String, Object> body, String key) {
        String value = str(body, key);
        if (value == null || value.isBlank()) throw new ApiException(422, key + " is required");
        return value;
    }

    /** A required string field matching the pattern, else 422 with the message. */
    private static String valid(Map<String, Object> body, String key, String pattern, String message) {
        String value = required(body, key);
        if (!value.matches(pattern)) throw new ApiException(422, message);
        return value;
    }

    private static String password(Map<String, Object> body, String key) {
        return valid(body, key, "(?s).{8,}", "Password must be at least 8 characters");
    }

    private static String email(Map<String, Object> body) {
        return valid(body, "email", "\\s*[^@\\s]+@[^@\\s]+\\.[^@\\s]+\\s*", "Enter a valid e-mail address").trim().toLowerCase();
    }

    private static String displayName(Map<String, Object> body) {
        return valid(body, "display_name", "\\s*.{1,120}\\s*", "display_name must be 1 to 120 characters").trim();
    }

    private static String hwid(Map<String, Object> body) {
        return valid(body, "hwid_hash", "[0-9a-f]{64}", "hwid_hash must be a SHA-256 hex digest");
    }

    private String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return Artifacts.hex(raw);
    }

    private static Instant now() { return Instant.now(); }

    private static String iso(Instant instant) { return instant == null ? null : instant.truncatedTo(ChronoUnit.SECONDS).toString(); }

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }
}
