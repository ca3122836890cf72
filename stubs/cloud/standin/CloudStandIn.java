/*
 * Stand-in for the stoves' cloud API (a server that commands other machines, not rebuilt here).
 * A JDK HttpServer on loopback, holding its state in memory:
 *   POST /crm        {"query": "<GraphQL text>"}: the operations the app's SDK sends (contacts, sessions,
 *                    account assets, associate/deassociate, incidents, short links), answered with
 *                    {"data": {...}} cut to the fields the query selects, or {"errors": [{"message": ...}]}.
 *   POST /command/   {"command", "mac", "source_properties"}: passed on to the linked stove.
 *   GET  /firmware/* the firmware files put here (the users' override_firmware_base_url points at them).
 * Sessions are JWTs (HS256) whose "user" claim is the contact; operations that need one answer
 * "403 - Unauthorized" without a live token.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CloudStandIn {

    /** What the stand-in needs of a stove: the stove stand-in implements it. */
    public interface Device {
        String serialNumber();

        String macAddress();

        /** The stove's standard informations (raw STDT keys). */
        Map<String, Object> standardInformations();

        /** Runs one command text and answers the stove's JSON envelope. */
        String command(String command);
    }

    private static final String API_KEY_HEADER = "x-api-key";
    private static final String TOKEN_HEADER = "Authorization";

    private static final String UNAUTHORIZED = "403 - Unauthorized";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final String apiKey;
    private final String baseUrl;
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    /** contactid → contact, in the JSON names the queries select. */
    public final Map<String, Map<String, Object>> contacts = new ConcurrentHashMap<>();
    /** live token → contactid */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** invite id → contactid */
    private final Map<String, String> invites = new ConcurrentHashMap<>();
    /** serial number → accountid of the account it is linked to */
    public final Map<String, String> links = new ConcurrentHashMap<>();
    /** serial number → "latitude,longitude" the phone gave when it linked the stove ("," without a fix) */
    public final Map<String, String> linkPlaces = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** short link printed on a stove's label → its serial number */
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> incidents = new ArrayList<>();
    public final Map<String, byte[]> firmwareFiles = new ConcurrentHashMap<>();
    /** the last activation link and temporary password sent "by e-mail" */
    public volatile String lastActivationLink;
    public volatile String lastTemporaryPassword;

    public CloudStandIn(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/crm", this::crm);
        server.createContext("/command/", this::command);
        server.createContext("/firmware/", this::firmware);
    }

    public CloudStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** A stove the cloud knows of (its box reports to the cloud); a user links it by serial or MAC. */
    public void addDevice(Device device) {
        devices.put(device.serialNumber(), device);
    }

    /** The short link on the stove's label (a QR code in real life), resolved by the shortlink query. */
    public String labelLink(Device device) {
        String link = baseUrl + "s/" + Integer.toHexString(device.serialNumber().hashCode());
        shortLinks.put(link, device.serialNumber());
        return link;
    }

    // --- HTTP ---

    private void crm(HttpExchange exchange) throws IOException {
        Object answer;
        try {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst(API_KEY_HEADER))) {
                answer = error(UNAUTHORIZED);
            } else {
                JsonObject body = new JsonParser().parse(read(exchange)).getAsJsonObject();
                String contactId = sessions.get(token(exchange));
                Map<String, Object> data = new LinkedHashMap<>();
                for (GraphQl.Field field : GraphQl.parse(body.get("query").getAsString())) {
                    data.put(field.name, GraphQl.select(operation(field, contactId), field.selection));
                }
                answer = map("data", data);
            }
        } catch (Failure failure) {
            answer = failure.message.equals(UNAUTHORIZED) ? error(UNAUTHORIZED)
                    : error(GSON.toJson(map("ERROR_CODE", failure.code, "ERROR_MESSAGE", failure.message)));
        }
        send(exchange, 200, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void command(HttpExchange exchange) throws IOException {
        JsonObject body = new JsonParser().parse(read(exchange)).getAsJsonObject();
        String contactId = sessions.get(token(exchange));
        String mac = body.get("mac").getAsString();
        Device device = null;
        for (Map.Entry<String, String> link : links.entrySet()) {
            Device linked = devices.get(link.getKey());
            if (contactId != null && link.getValue().equals(contacts.get(contactId).get("accountid"))
                    && linked != null && linked.macAddress().equalsIgnoreCase(mac)) {
                device = linked;
            }
        }
        if (device == null) {
            send(exchange, contactId == null ? 403 : 404, GSON.toJson(map("INFO", map("CMD", body.get("command").getAsString(),
                    "TS", String.valueOf(System.currentTimeMillis() / 1000), "RSP", contactId == null ? UNAUTHORIZED : "Unknown stove"),
                    "SUCCESS", false, "DATA", map("ERROR_CODE", 404, "ERROR_MESSAGE", "Unknown stove"))).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, device.command(body.get("command").getAsString()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void firmware(HttpExchange exchange) throws IOException {
        byte[] file = firmwareFiles.get(exchange.getRequestURI().getPath().substring("/firmware/".length()));
        send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
    }

    // --- operations ---

    private Object operation(GraphQl.Field field, String contactId) {
        Map<String, Object> in = field.args.containsKey("input") ? asMap(field.args.get("input")) : field.args;
        switch (field.name) {
            case "signupContact":
                return signUp(in);
            case "activateContact": {
                String id = invites.remove(string(in, "inviteid"));
                if (id == null) throw new Failure(404, "Invalid or used activation code");
                contacts.get(id).put("activated", true);
                return contacts.get(id);
            }
            case "authenticateContact": {
                Map<String, Object> contact = byIdentity(string(in, "identity"));
                if (contact == null || !contact.get("password").equals(in.get("password"))) {
                    throw new Failure(401, "Wrong e-mail, phone or password");
                }
                if (!Boolean.TRUE.equals(contact.get("activated"))) throw new Failure(403, "Account not activated");
                return map("token", issueToken(contact));
            }
            case "forgetCredentialsContact": {
                Map<String, Object> contact = byIdentity(string(in, "identity"));
                if (contact == null) throw new Failure(404, "Unknown e-mail or phone");
                lastTemporaryPassword = UUID.randomUUID().toString().substring(0, 8);
                contact.put("password", lastTemporaryPassword);
                System.out.println("[cloud] temporary password for " + contact.get("email") + ": " + lastTemporaryPassword);
                return map("operation", "password_reset");
            }
            case "shortlink": {
                String serial = shortLinks.get(string(in, "shortUrl"));
                if (serial == null) throw new Failure(404, "Unknown link");
                return map("originalUrl", baseUrl + "asset/" + serial);
            }
            default:
                break;
        }
        // The rest needs a session.
        if (contactId == null) throw new Failure(403, UNAUTHORIZED);
        Map<String, Object> me = contacts.get(contactId);
        switch (field.name) {
            case "me":
                return me;
            case "updateContact":
                for (String key : new String[]{"firstname", "lastname", "language"}) me.put(key, in.get(key));
                asMap(me.get("privacy_informations")).putAll(asMap(in.get("privacy_informations")));
                asMap(me.get("additional_informations")).putAll(asMap(in.get("additional_informations")));
                return me;
            case "credentialsContact":
                if (!me.get("password").equals(in.get("old_password"))) throw new Failure(401, "The current password is wrong");
                me.put("password", in.get("new_password"));
                return map("token", issueToken(me));
            case "deleteContact":
                if (!contactId.equals(in.get("contactid"))) throw new Failure(403, "Not your account");
                contacts.remove(contactId);
                sessions.values().removeIf(contactId::equals);
                links.values().removeIf(me.get("accountid")::equals);
                return map("success", true);
            case "account":
                return map("assets", assets(string(in, "accountid")));
            case "associateAsset": {
                String serial = string(in, "serialnumber");
                Device device = devices.get(serial);
                for (Device each : devices.values()) {
                    if (device == null && each.macAddress().equalsIgnoreCase(string(in, "macaddress"))) device = each;
                }
                if (device == null) throw new Failure(404, "Unknown serial number");
                // A stove found by its box's MAC is known by the serial given from now on (the app sets it on the box too).
                devices.values().remove(device);
                devices.put(serial, device);
                links.put(serial, string(in, "accountid"));
                linkPlaces.put(serial, string(in, "latitude") + "," + string(in, "longitude"));
                return map("assets", assets(string(in, "accountid")));
            }
            case "deassociateAsset":
                links.remove(string(in, "serialnumber"));
                return map("assets", assets(string(in, "accountid")));
            case "createIncident":
                synchronized (incidents) {
                    Map<String, Object> incident = new LinkedHashMap<>(in);
                    incident.put("contactid", contactId);
                    incidents.add(incident);
                }
                return map("success", true);
            default:
                throw new Failure(400, "Unknown operation " + field.name);
        }
    }

    private Map<String, Object> signUp(Map<String, Object> in) {
        String email = string(in, "email");
        String phone = string(in, "phone");
        if (byIdentity(email) != null || byIdentity(phone) != null) throw new Failure(409, "This e-mail or phone is already registered");
        Map<String, Object> contact = new LinkedHashMap<>(in);
        String contactId = UUID.randomUUID().toString();
        contact.put("contactid", contactId);
        contact.put("accountid", UUID.randomUUID().toString());
        contact.put("session", null);
        contact.put("override_firmware_base_url", baseUrl + "firmware/");
        contact.put("activated", false);
        contacts.put(contactId, contact);
        String invite = UUID.randomUUID().toString().replace("-", "");
        invites.put(invite, contactId);
        lastActivationLink = baseUrl + "activate/" + invite + "/confirm";
        System.out.println("[cloud] activation link for " + (email.isEmpty() ? phone : email) + ": " + lastActivationLink);
        return contact;
    }

    private List<Map<String, Object>> assets(String accountId) {
        List<Map<String, Object>> assets = new ArrayList<>();
        for (Map.Entry<String, String> link : links.entrySet()) {
            Device device = devices.get(link.getKey());
            if (device != null && link.getValue().equals(accountId)) {
                assets.add(map("assetid", "asset-" + device.serialNumber(), "serialnumber", device.serialNumber(),
                        "standardinformations", GSON.toJson(device.standardInformations()),
                        "cbox", map("cboxid", "cbox-" + device.serialNumber(), "macaddress", device.macAddress(), "flag_connected", true),
                        "flag_remotecontrolcapable", true, "flag_pendingassociation", false,
                        "product_sku", device.standardInformations().get("SKU"), "product_description", "Pellet stove"));
            }
        }
        return assets;
    }

    private Map<String, Object> byIdentity(String identity) {
        for (Map<String, Object> contact : contacts.values()) {
            if (!identity.isEmpty() && (identity.equalsIgnoreCase(String.valueOf(contact.get("email"))) || identity.equals(contact.get("phone")))) {
                return contact;
            }
        }
        return null;
    }

    /** An activated contact, as one that signed up and followed its link. */
    public Map<String, Object> addContact(String email, String password) {
        Map<String, Object> contact = signUp(map("email", email, "password", password, "firstname", "Anna", "lastname", "Rossi",
                "phone", "", "flag_verifyphonenumber", false, "language", "EN",
                "privacy_informations", map("technical", "true", "marketing", "true"),
                "additional_informations", map("country", "IT", "county", "", "city", "Pordenone", "postalcode", "33170")));
        contact.put("activated", true);
        return contact;
    }

    /** Ends every live session, as when tokens expire on the server. */
    public void expireSessions() {
        sessions.clear();
    }

    private String issueToken(Map<String, Object> contact) {
        Map<String, Object> user = new LinkedHashMap<>(contact);
        user.remove("password");
        user.remove("activated");
        String header = base64(GSON.toJson(map("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8));
        String payload = base64(GSON.toJson(map("sub", contact.get("contactid"), "iat", System.currentTimeMillis() / 1000, "user", user))
                .getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            String token = header + "." + payload + "." + base64(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
            sessions.put(token, (String) contact.get("contactid"));
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // --- small pieces ---

    private static final class Failure extends RuntimeException {
        final int code;
        final String message;

        Failure(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private static Map<String, Object> error(String message) {
        List<Object> errors = new ArrayList<>();
        errors.add(map("message", message));
        return map("errors", errors);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static String string(Map<String, Object> in, String key) {
        Object value = in.get(key);
        return value == null ? "" : value.toString();
    }

    private static String token(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
        return value == null || !value.startsWith("Bearer ") ? "" : value.substring("Bearer ".length());
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
