package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stands for the three dealer-search services of the maker's dealer directory: GetDealers (search
 * around "lat|lon" in a market), hook.php (search around lat/long for usa/can) and the per-market
 * lists dealers_&lt;market&gt;.json. Answers from the dealer list stubs/server/dealers.json, nearest
 * first from the position asked.
 */
final class DealerService {

    private DealerService() {
    }

    /** GET .../Enquiry.asmx/GetDealers?market=..&searchKey=lat|lon -> {"dealerSearchResult":[...]} */
    static void getDealers(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String[] key = q.getOrDefault("searchKey", "").split("\\|");
        if (key.length != 2) {
            StubServer.send(ex, 400, "text/plain", "searchKey must be lat|lon".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<JsonObject> dealers = nearest(q.get("market"), Double.parseDouble(key[0]), Double.parseDouble(key[1]));
        StubServer.sendJson(ex, searchResult(dealers));
    }

    /** GET /PD/connector/hook.php?action=getDealersLoc&country=..&lat=..&long=.. -> [[{dealerName,...}]] */
    static void hook(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if (!"getDealersLoc".equals(q.get("action")) || !q.containsKey("lat") || !q.containsKey("long")) {
            StubServer.send(ex, 400, "text/plain", "action=getDealersLoc, lat and long needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonArray inner = new JsonArray();
        for (JsonObject d : nearest(q.get("country"), Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("long")))) {
            JsonObject o = new JsonObject();
            o.addProperty("dealerName", d.get("name").getAsString());
            o.addProperty("dealerAddress", d.get("street").getAsString());
            o.addProperty("dealerZip", d.get("postCode").getAsString());
            o.addProperty("dealerCity", d.get("city").getAsString());
            o.addProperty("dealerPhone", d.get("phone").getAsString());
            o.addProperty("dealerEmail", d.get("mail").getAsString());
            o.addProperty("hostName", d.get("url").getAsString());
            o.addProperty("latitude", d.get("lat").getAsDouble());
            o.addProperty("longitude", d.get("long").getAsDouble());
            inner.add(o);
        }
        JsonArray outer = new JsonArray();
        outer.add(inner);
        StubServer.sendJson(ex, outer);
    }

    /** GET /p/dealers_&lt;market&gt;.json -> {"dealerSearchResult":[...]} of that market, in list order. */
    static void marketList(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String market = path.substring("/p/dealers_".length()).replaceFirst("\\.json$", "");
        List<JsonObject> dealers = ofMarket(market);
        if (dealers.isEmpty()) {
            StubServer.send(ex, 404, "text/plain", ("no dealer list for " + market).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServer.sendJson(ex, searchResult(dealers));
    }

    private static JsonObject searchResult(List<JsonObject> dealers) {
        JsonArray result = new JsonArray();
        for (JsonObject d : dealers) {
            JsonObject o = d.deepCopy();
            o.remove("market");
            result.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("dealerSearchResult", result);
        return answer;
    }

    private static List<JsonObject> nearest(String market, double lat, double lon) throws IOException {
        List<JsonObject> dealers = ofMarket(market);
        dealers.sort(Comparator.comparingDouble(d -> distanceKm(lat, lon, d.get("lat").getAsDouble(), d.get("long").getAsDouble())));
        return dealers;
    }

    private static List<JsonObject> ofMarket(String market) throws IOException {
        String text = new String(Files.readAllBytes(new File(StubServer.stubsDir(), "server/dealers.json").toPath()), StandardCharsets.UTF_8);
        List<JsonObject> dealers = new ArrayList<>();
        for (JsonElement e : new Gson().fromJson(text, JsonArray.class)) {
            if (e.getAsJsonObject().get("market").getAsString().equalsIgnoreCase(market))
                dealers.add(e.getAsJsonObject());
        }
        return dealers;
    }

    /** Great-circle distance. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
