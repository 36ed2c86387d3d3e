/*
 * Part of the stand-in server (see StandInServer): stands in for the sites and scripts API
 * (/mobilePlatform/kvMobileApi.php) that WebsiteSync calls. It answers from the files under
 * <data>/sites:
 *   sites.json         {"updateTime": <ms>, "sites": [ {name, title, url, isDefault, ...}, ... ]}
 *   scripts.json       [ {"name": <script name>, "updateTime": <ms>}, ... ]
 *   scripts/<name>.js  the text of each script, served as it is stored
 * Every request must carry timestamp and signature = SignatureUtil.sign(SALT + timestamp),
 * as the app computes it; any other signature is refused with 403.
 */
package standin;

import com.fennovo.studio.util.SignatureUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

final class SitesApi implements HttpHandler {
    /** The salt the app signs with (WebsiteSync). */
    private static final String SALT = "YOUR_SIGNATURE_SALT-";
    private static final String JSON = "application/json; charset=utf-8";

    private final File dataDir;

    SitesApi(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = StandInServer.query(exchange);
            String timestamp = query.get("timestamp");
            String signature = query.get("signature");
            if (timestamp == null || signature == null || !signature.equals(SignatureUtil.sign(SALT + timestamp))) {
                StandInServer.send(exchange, 403, JSON, error("bad signature"));
                return;
            }
            String type = query.get("type");
            if ("getIsNeedUpdate".equals(type)) {
                long siteTime = readJson("sites.json").getAsJsonObject().get("updateTime").getAsLong();
                JsonObject answer = new JsonObject();
                answer.addProperty("status", siteTime > lastTime(query));
                StandInServer.send(exchange, 200, JSON, answer.toString());
            } else if ("getAllSitesData".equals(type)) {
                StandInServer.send(exchange, 200, JSON, readJson("sites.json").toString());
            } else if ("getNeedUpdateSites".equals(type)) {
                long lastTime = lastTime(query);
                JsonArray changed = new JsonArray();
                for (JsonElement script : readJson("scripts.json").getAsJsonArray()) {
                    if (script.getAsJsonObject().get("updateTime").getAsLong() > lastTime) {
                        changed.add(script);
                    }
                }
                StandInServer.send(exchange, 200, JSON, changed.toString());
            } else if ("getSitesScript".equals(type)) {
                sendScript(exchange, query.get("name"));
            } else {
                StandInServer.send(exchange, 400, JSON, error("unknown type"));
            }
        } catch (IOException | RuntimeException e) {
            StandInServer.send(exchange, 500, JSON, error(String.valueOf(e.getMessage())));
        }
    }

    private void sendScript(HttpExchange exchange, String name) throws IOException {
        if (name != null && name.matches("[A-Za-z0-9_.-]+") && !name.contains("..")) {
            for (JsonElement element : readJson("scripts.json").getAsJsonArray()) {
                JsonObject script = element.getAsJsonObject();
                File file = new File(dataDir, "sites/scripts/" + name + ".js");
                if (name.equals(script.get("name").getAsString()) && file.isFile()) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("name", name);
                    answer.addProperty("script", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    answer.addProperty("updateTime", script.get("updateTime").getAsLong());
                    StandInServer.send(exchange, 200, JSON, new Gson().toJson(answer));
                    return;
                }
            }
        }
        StandInServer.send(exchange, 404, JSON, error("no such script"));
    }

    private static long lastTime(Map<String, String> query) {
        String lastTime = query.get("lasttime");
        return lastTime == null || lastTime.isEmpty() ? 0L : Long.parseLong(lastTime);
    }

    private JsonElement readJson(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, "sites/" + name).toPath());
        return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
    }

    private static String error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer.toString();
    }
}
