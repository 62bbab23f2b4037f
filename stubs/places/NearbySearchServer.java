/*
 * Stand-in for the Places nearby-search web service, which cannot be reached here: a small HTTP
 * server on a loopback port. GET /maps/api/place/nearbysearch/json?location=LAT,LNG&keyword=A|B
 * answers in the service's shape ({"status", "results": [{"name", "geometry": {"location":
 * {"lat", "lng"}}}]}) with the shops of places.json (in stubs/, on the classpath) whose kinds or
 * name match any keyword, nearest to the location first. The request line is read by hand because
 * the app sends the keywords' "|" unencoded, which the JDK's HTTP server refuses.
 */
package places;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the shop list once, then a daemon thread accepts one connection at a time, answers it and
 * closes it, until close() shuts the socket. Unlike the real service, it needs no key, ignores
 * radius, rankby and any other parameter, and returns every match at once, nearest first, with no
 * page token.
 */
public class NearbySearchServer implements Closeable {
    public static final String PATH = "/maps/api/place/nearbysearch/json";

    private final ServerSocket serverSocket;
    private final JSONArray shops;

    /** Starts serving on 127.0.0.1 at port, or at a free port when port is 0. */
    public NearbySearchServer(int port) throws IOException {
        try (InputStream in = NearbySearchServer.class.getResourceAsStream("/places.json")) {
            shops = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("places.json could not be read", e);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "NearbySearchServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String[] request = String.valueOf(reader.readLine()).split(" ");
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    // headers are not needed
                }
                String target = request.length > 1 ? request[1] : "";
                int query = target.indexOf('?');
                String path = query < 0 ? target : target.substring(0, query);
                int status = 200;
                String body;
                if (!path.equals(PATH)) {
                    status = 404;
                    body = "{}";
                } else {
                    try {
                        body = search(parameters(query < 0 ? "" : target.substring(query + 1))).toString();
                    } catch (Exception e) {
                        body = "{\"status\": \"INVALID_REQUEST\", \"results\": []}";
                    }
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // a closed server socket ends the loop; a broken connection only ends that request
            }
        }
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return parameters;
    }

    private JSONObject search(Map<String, String> parameters) throws Exception {
        String[] location = parameters.get("location").split(",");
        final double lat = Double.parseDouble(location[0]);
        final double lng = Double.parseDouble(location[1]);
        String[] keywords = parameters.getOrDefault("keyword", "").toLowerCase(Locale.ROOT).split("\\|");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < shops.length(); i++) {
            JSONObject shop = shops.getJSONObject(i);
            if (matches(shop, keywords))
                found.add(shop);
        }
        found.sort((a, b) -> Double.compare(distance(lat, lng, a), distance(lat, lng, b)));
        JSONArray results = new JSONArray();
        for (JSONObject shop : found) {
            JSONObject place = new JSONObject().put("lat", shop.getDouble("lat")).put("lng", shop.getDouble("lng"));
            results.put(new JSONObject().put("name", shop.getString("name"))
                    .put("geometry", new JSONObject().put("location", place)));
        }
        // The real service's results carry more fields, such as place_id; these carry only the
        // name and the location.
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    private static boolean matches(JSONObject shop, String[] keywords) {
        JSONArray kinds = shop.optJSONArray("kinds");
        for (String keyword : keywords) {
            if (keyword.isEmpty())
                continue;
            if (shop.optString("name").toLowerCase(Locale.ROOT).contains(keyword))
                return true;
            for (int i = 0; kinds != null && i < kinds.length(); i++)
                if (kinds.optString(i).equals(keyword))
                    return true;
        }
        return false;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat, double lng, JSONObject shop) {
        double dLat = Math.toRadians(shop.optDouble("lat") - lat);
        double dLng = Math.toRadians(shop.optDouble("lng") - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(shop.optDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
