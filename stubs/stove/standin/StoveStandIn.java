/*
 * Stand-in for a pellet stove and its connection box (a device, not rebuilt here), bound to one
 * loopback address as a box on the home network would be:
 *   UDP :54549   answers the discovery message with the envelope of GET STDT;
 *   HTTP :80     /cgi-bin/sendmsg.lua {"command": "..."}: GET STDT/ALLS/CNTR/JTMR/LABL, SET <KEY> <value>
 *                (each SET changes the raw key the app's grammar reads), CMD ON/OFF;
 *                /cgi-bin/syscmd.lua {"cmd": ...}: wifiscan, setwifi, cboxtype, upgrade, reboot;
 *                /cgi-bin/upload.lua?file=<name>: the firmware files of an upgrade.
 * Every reply is the box's envelope {"INFO":{"CMD","TS","RSP"},"SUCCESS","DATA"}. It is also the
 * cloud stand-in's Device, for stoves linked to an account.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.CloudStandIn.map;

public final class StoveStandIn implements CloudStandIn.Device {

    private static final Gson GSON = new Gson();
    private static final String DISCOVERY = "plzbridge?";
    /** How long a door takes to open or close, and the box to reboot. */
    private static final long DOOR_MILLIS = 1000, REBOOT_MILLIS = 1000;

    private final String host;
    /** Raw keys of GET STDT (what the stove is), GET ALLS (its state) and GET CNTR (its counters). */
    public final Map<String, Object> stdt = new ConcurrentHashMap<>();
    public final Map<String, Object> alls = new ConcurrentHashMap<>();
    public final Map<String, Object> cntr = new ConcurrentHashMap<>();
    /** The weekly timer, as the app encodes it (Base64 of its JSON). */
    public volatile String timer;
    /** The networks the box sees, and the one it was told to join. */
    public final List<Map<String, Object>> networks = new ArrayList<>();
    public volatile Map<String, Object> joinedNetwork;
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private volatile long doorDoneAt, rebootDoneAt;
    private HttpServer http;
    private DatagramSocket udp;

    public StoveStandIn(String host, String serialNumber, String macAddress) {
        this.host = host;
        stdt.putAll(map("SN", serialNumber, "MAC", macAddress, "LABEL", "Living room", "SYSTEM", "1.0.0",
                "CBTYPE", "miniembplug", "EADR", "0.0.0.0", "WADR", host, "APLCONN", 1, "CLOUD_ENABLED", true, "SKU", "PS-AIR-9",
                "MODEL", 0, "UICONFIG", 0, "NFANS", 3, "SETP_MIN", 12, "SETP_MAX", 30,
                "FAN_LIMITS", list(0, 5, 0, 5, 0, 5),
                "HAS_CHRONO", 1, "HAS_ECOSTART", 1, "HAS_CLOCKSYNC", 1, "HAS_SETPOINT", 1, "HAS_ONOFF", 1,
                "HAS_FAN_ZERO", 1, "HAS_FAN_AUTO", 1, "HAS_FAN_HIGH", 1, "HAS_FAN_PROP", 1, "HAS_TOUT", 1,
                "HAS_DOOR", 1, "HAS_LIGHT", 1, "HAS_POWER", 1));
        alls.putAll(map("STATUS", 0, "ERR", 0, "TROOM", 19.5, "T1", 45, "T2", 40, "T5", 38, "TOUT", 60,
                "SETP", 20, "POWR", 3, "POWR_REAL", 0, "RFAN", 3, "RFAN_MODE", 0, "FN3L", 2, "FN4L", 2,
                "DOOR", 3, "LGHT", 0));
        cntr.putAll(map("IGNITIONS", 128, "WORK_HOURS", 1540, "SERVICE_HOURS", 160, "FAILED_IGNITIONS", 3));
        timer = Base64.getEncoder().encodeToString(("{\"enabled\":false,\"off_when_nomatch\":false,"
                + "\"sync_clock_enabled\":false,\"ecostart_mode_enabled\":false,"
                + "\"scheduler\":{\"0\":[{\"start_time\":\"420\",\"end_time\":\"540\",\"scenario\":\"comfort\"}]},"
                + "\"scenarios\":{\"comfort\":{\"settings\":{\"SET SETP\":\"21\"}},\"economy\":{\"settings\":{\"SET SETP\":\"18\"}},"
                + "\"warm\":{\"settings\":{\"SET SETP\":\"23\"}},\"off\":{\"settings\":{\"OFF\":\"1\"}}}}").getBytes(StandardCharsets.UTF_8));
        networks.add(map("essid", "HomeNet", "signal", -48, "enc_type", "psk2", "channel", 6));
        networks.add(map("essid", "Neighbours", "signal", -81, "enc_type", "none", "channel", 11));
    }

    public StoveStandIn start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getByName(host), 54549));
        Thread discovery = new Thread(this::discovery, "stove-discovery");
        discovery.setDaemon(true);
        discovery.start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 80), 0);
        http.createContext("/cgi-bin/sendmsg.lua", exchange -> reply(exchange, () -> command(body(exchange).get("command").getAsString())));
        http.createContext("/cgi-bin/syscmd.lua", exchange -> reply(exchange, () -> syscmd(body(exchange))));
        http.createContext("/cgi-bin/upload.lua", exchange -> reply(exchange, () -> {
            String file = exchange.getRequestURI().getQuery().replaceFirst("^file=", "");
            uploads.put(file, exchange.getRequestBody().readAllBytes());
            return envelope("UPLOAD " + file, true, null);
        }));
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    private void discovery() {
        byte[] buffer = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (DISCOVERY.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))
                        && System.currentTimeMillis() >= rebootDoneAt) {
                    byte[] answer = envelope("GET STDT", true, new LinkedHashMap<>(stdt)).getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    // --- CloudStandIn.Device ---

    @Override
    public String serialNumber() {
        return (String) stdt.get("SN");
    }

    @Override
    public String macAddress() {
        return (String) stdt.get("MAC");
    }

    @Override
    public Map<String, Object> standardInformations() {
        return new LinkedHashMap<>(stdt);
    }

    @Override
    public String command(String command) {
        return envelope(command, run(command));
    }

    // --- commands ---

    /** Runs a sendmsg.lua command: the DATA of its answer, or null for an unknown one. */
    private synchronized Object run(String command) {
        String[] words = command.split(" ", 3);
        String key = words.length > 1 ? words[1] : "";
        String value = words.length > 2 ? words[2] : "";
        if (words[0].equals("GET")) {
            switch (key) {
                case "STDT":
                case "LABL":
                    return new LinkedHashMap<>(stdt);
                case "ALLS":
                    return alls();
                case "CNTR":
                    return new LinkedHashMap<>(cntr);
                case "JTMR":
                    return map("TIMER", timer);
                default:
                    return null;
            }
        }
        if (words[0].equals("CMD") && (key.equals("ON") || key.equals("OFF"))) {
            alls.put("STATUS", key.equals("ON") ? 1 : 0);
            alls.put("POWR_REAL", key.equals("ON") ? alls.get("POWR") : 0);
            return alls();
        }
        if (!words[0].equals("SET") || value.isEmpty()) return null;
        switch (key) {
            case "LABL":
                stdt.put("LABEL", value);
                return new LinkedHashMap<>(stdt);
            case "SERN":
                stdt.put("SN", value);
                return new LinkedHashMap<>(stdt);
            case "JTMR":
                timer = value;
                return map("TIMER", timer);
            case "SLNT":
                alls.put("RFAN", 0);
                alls.put("FN3L", 0);
                alls.put("FN4L", 0);
                return alls();
            case "DOOR":
                alls.put("DOOR", Integer.parseInt(value));
                doorDoneAt = System.currentTimeMillis() + DOOR_MILLIS;
                return alls();
            case "RFAN": {
                int speed = Integer.parseInt(value);
                // 6, 7 and 8 are the high, automatic and proportional modes, not speeds.
                alls.put("RFAN_MODE", speed >= 6 ? speed - 5 : 0);
                if (speed < 6) alls.put("RFAN", speed);
                return alls();
            }
            case "SETP":
            case "POWR":
            case "FN3L":
            case "FN4L":
            case "LGHT":
                alls.put(key, Integer.parseInt(value));
                return alls();
            default:
                return null;
        }
    }

    private Map<String, Object> alls() {
        // An opening (1) or closing (2) door is open (4) or closed (3) once it had the time.
        Object door = alls.get("DOOR");
        if ((door.equals(1) || door.equals(2)) && System.currentTimeMillis() >= doorDoneAt) {
            alls.put("DOOR", door.equals(1) ? 4 : 3);
        }
        return new LinkedHashMap<>(alls);
    }

    private String syscmd(JsonObject in) throws Exception {
        String cmd = in.get("cmd").getAsString();
        switch (cmd) {
            case "wifiscan":
                return envelope(cmd, true, map("WLIST", networks));
            case "setwifi":
                joinedNetwork = GSON.fromJson(in, Map.class);
                return envelope(cmd, true, null);
            case "cboxtype":
                return envelope(cmd, true, map("CBTYPE", stdt.get("CBTYPE")));
            case "upgrade": {
                String kind = String.valueOf(stdt.get("CBTYPE")).endsWith("plug") ? "plug" : "unplug";
                byte[] firmware = uploads.get("develop_" + kind + ".bin");
                byte[] md5 = uploads.get("develop_" + kind + ".md5");
                if (firmware == null || md5 == null || !uploads.containsKey("upgrade.sh")
                        || !new String(md5, StandardCharsets.UTF_8).trim().startsWith(md5(firmware))) {
                    return envelope(cmd, false, map("ERROR_CODE", 1, "ERROR_MESSAGE", "Firmware check failed"));
                }
                // The firmware names its version, which the box reports as SYSTEM once it runs it.
                Matcher version = Pattern.compile("(\\d+\\.\\d+\\.\\d+)").matcher(new String(firmware, StandardCharsets.UTF_8));
                if (version.find()) stdt.put("SYSTEM", version.group(1));
                return envelope(cmd, true, null);
            }
            case "reboot":
                rebootDoneAt = System.currentTimeMillis() + REBOOT_MILLIS;
                return envelope(cmd, true, null);
            default:
                return envelope(cmd, false, map("ERROR_CODE", 2, "ERROR_MESSAGE", "Unknown command"));
        }
    }

    // --- small pieces ---

    private interface Answer {
        String get() throws Exception;
    }

    /** Answers one request; while the box reboots it answers none and drops the connection. */
    private void reply(HttpExchange exchange, Answer answer) throws IOException {
        if (System.currentTimeMillis() < rebootDoneAt) {
            exchange.close();
            return;
        }
        byte[] body;
        try {
            body = answer.get().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            body = envelope("?", false, map("ERROR_CODE", 3, "ERROR_MESSAGE", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String envelope(String command, Object data) {
        return data == null ? envelope(command, false, map("ERROR_CODE", 2, "ERROR_MESSAGE", "Unknown command"))
                : envelope(command, true, data);
    }

    private static String envelope(String command, boolean success, Object data) {
        return GSON.toJson(map("INFO", map("CMD", command, "TS", String.valueOf(System.currentTimeMillis() / 1000),
                "RSP", success ? "OK" : ((Map<?, ?>) data).get("ERROR_MESSAGE")), "SUCCESS", success, "DATA", data));
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static List<Object> list(Object... items) {
        List<Object> list = new ArrayList<>();
        for (Object item : items) list.add(item);
        return list;
    }
}
