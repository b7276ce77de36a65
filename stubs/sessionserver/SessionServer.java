// Stand-in for the app's session server (not to be had here): a small working replacement that
// keeps its devices in memory and reads its accounts from a tab-separated file. Run it with
//   java stubs/sessionserver/SessionServer.java PORT ACCOUNTS_FILE
// GET /new                                   issues a new device: {"entry":{"status":1,"guid":..,"uid":..}}
// GET /push?guid=&push_able=&reg_id=         stores the device's push id (404 for an unknown guid)
// GET /transfer?m_change_id=&pwd=[&m_change_exec=1]
//                                            result 10 with the account's profile, or with exec result 1
//                                            with status, guid, uid, push_able; 0 for a wrong id or password
package sessionserver;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionServer {
    /** Per device guid: its uid, push_able and reg_id. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** One line per request: its path and User-Agent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> accounts = new HashMap<>();
    private final AtomicInteger lastUid = new AtomicInteger(1000);
    public final HttpServer http;

    public SessionServer(int port, Path accountsFile) throws IOException {
        // id, pwd, guid, uid, push_able, surname, name, nickname, scenario_title, scenario_no
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String[] a = line.split("\t");
            if (a.length == 10) {
                accounts.put(a[0], a);
                device(a[2], a[3], a[4]);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        SessionServer server = new SessionServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("session server on http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
    }

    private void device(String guid, String uid, String pushAble) {
        Map<String, String> d = new ConcurrentHashMap<>();
        d.put("uid", uid);
        d.put("push_able", pushAble);
        devices.put(guid, d);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String line = path + " " + ex.getRequestHeaders().getFirst("User-Agent");
        requests.add(line);
        System.out.println("session server: " + line);
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String entry;
        if (path.equals("/new")) {
            String guid = UUID.randomUUID().toString();
            String uid = Integer.toString(lastUid.incrementAndGet());
            device(guid, uid, "0");
            entry = "{\"status\":1,\"guid\":\"" + guid + "\",\"uid\":\"" + uid + "\"}";
        } else if (path.equals("/push") && devices.containsKey(q.getOrDefault("guid", ""))) {
            Map<String, String> d = devices.get(q.get("guid"));
            d.put("push_able", q.getOrDefault("push_able", "0"));
            d.put("reg_id", q.getOrDefault("reg_id", ""));
            entry = "{}";
        } else if (path.equals("/transfer")) {
            String[] a = accounts.get(q.getOrDefault("m_change_id", ""));
            if (a == null || !a[1].equals(q.get("pwd"))) {
                entry = "{\"result\":0}";
            } else if ("1".equals(q.get("m_change_exec"))) {
                entry = "{\"result\":1,\"status\":1,\"guid\":\"" + a[2] + "\",\"uid\":\"" + a[3]
                        + "\",\"push_able\":" + devices.get(a[2]).get("push_able") + "}";
            } else {
                entry = "{\"result\":10,\"surname\":\"" + a[5] + "\",\"name\":\"" + a[6] + "\",\"nickname\":\""
                        + a[7] + "\",\"scenario_title\":\"" + a[8] + "\",\"scenario_no\":" + a[9] + "}";
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = ("{\"entry\":" + entry + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
