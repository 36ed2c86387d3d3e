/*
 * Part of the stand-in server (see StandInServer): stands in for the video parse API that the
 * browser asks about pages of server-parsed sites (WebViewActivity.requestServer).
 *
 *   /api?url=PAGE  fetches PAGE and answers what it finds there:
 *       {"error": "", "req_id": "...",
 *        "info": {"domain", "title", "url", "duration" ("hh:mm:ss" or ""), "image"},
 *        "download_links": {"0": {"type", "url", "quality"}, ...}}
 *     The title is the page's og:title or <title>; the image its og:image or the first video's
 *     poster; the duration its video:duration (seconds) or itemprop duration (ISO 8601). The links
 *     are the <video src>, <source src> and og:video addresses and the links (<a href>) to media
 *     files, in page order, each once. type is "mp4", "WebM", "M4A", "mp3", ... (from the type
 *     attribute or the file name); quality is "<height>p" when a size/res/label attribute or the
 *     address names a height, else the type in capitals.
 *     A page that can't be fetched, or holds no video, answers {"error": "ERROR: <why>"}.
 *   /api/pages/NAME  the files under <data>/browser (sample pages and media for runs)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ParseApi implements HttpHandler {
    private static final Pattern TAG = Pattern.compile("<(video|source|meta|a|title)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern MEDIA_FILE = Pattern.compile("\\.(mp4|webm|m4a|mp3|3gp|flv|mov|m3u8)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern HEIGHT = Pattern.compile("(\\d{3,4})");
    private static final Pattern HEIGHT_IN_URL = Pattern.compile("(\\d{3,4})p", Pattern.CASE_INSENSITIVE);
    private static final Pattern ISO_DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.\\d+)?S)?");

    private final HttpHandler pages;

    ParseApi(File dataDir) {
        this.pages = new StandInServer.FileHandler(new File(dataDir, "browser"), "/api/pages/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/api/pages/")) {
            pages.handle(exchange);
            return;
        }
        if (!path.equals("/api")) {
            StandInServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String page = StandInServer.query(exchange).get("url");
        String answer;
        if (page == null || page.isEmpty()) {
            answer = error("no url given");
        } else {
            try {
                answer = parse(page, fetch(page));
            } catch (IOException | IllegalArgumentException e) {
                answer = error("cannot fetch " + page + ": " + e);
            }
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", answer);
    }

    private static String fetch(String page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(true);
        int status = connection.getResponseCode();
        if (status >= 400) {
            throw new IOException("HTTP " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(StandInServer.readAll(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    static String parse(String page, String html) {
        String title = null;
        String image = null;
        String poster = null;
        String duration = "";
        Map<String, String[]> links = new LinkedHashMap<>(); // url -> {type, quality}
        String videoHeight = null;

        Matcher tag = TAG.matcher(html);
        while (tag.find()) {
            String name = tag.group(1).toLowerCase(Locale.ROOT);
            Map<String, String> attrs = attributes(tag.group(2));
            if (name.equals("meta")) {
                String key = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
                String itemprop = attrs.get("itemprop");
                String content = attrs.get("content");
                if (content == null) {
                    continue;
                }
                if ("og:title".equals(key) && title == null) {
                    title = content;
                } else if ("og:image".equals(key) && image == null) {
                    image = resolve(page, content);
                } else if (("video:duration".equals(key) || "og:video:duration".equals(key))
                        && content.trim().matches("\\d{1,9}")) {
                    duration = hms(Long.parseLong(content.trim()));
                } else if ("duration".equals(itemprop) && duration.isEmpty()) {
                    duration = isoDuration(content);
                } else if ("og:video".equals(key) || "og:video:url".equals(key) || "og:video:secure_url".equals(key)) {
                    add(links, resolve(page, content), attrs.get("type"), null);
                }
            } else if (name.equals("video")) {
                videoHeight = attrs.get("height");
                if (poster == null && attrs.get("poster") != null) {
                    poster = resolve(page, attrs.get("poster"));
                }
                if (attrs.get("src") != null) {
                    add(links, resolve(page, attrs.get("src")), attrs.get("type"), sizeOf(attrs, videoHeight));
                }
            } else if (name.equals("source")) {
                if (attrs.get("src") != null) {
                    add(links, resolve(page, attrs.get("src")), attrs.get("type"), sizeOf(attrs, videoHeight));
                }
            } else if (name.equals("a")) {
                String href = attrs.get("href");
                if (href != null && MEDIA_FILE.matcher(href.split("[?#]")[0]).find()) {
                    add(links, resolve(page, href), attrs.get("type"), sizeOf(attrs, null));
                }
            }
        }
        if (title == null) {
            Matcher match = TITLE.matcher(html);
            title = match.find() ? unescape(match.group(1).trim()) : "";
        }
        if (links.isEmpty()) {
            return error("no video found on " + page);
        }

        StringBuilder out = new StringBuilder();
        out.append("{\"error\":\"\",\"req_id\":").append(StandInServer.quote(UUID.randomUUID().toString()));
        out.append(",\"info\":{\"domain\":").append(StandInServer.quote(host(page)));
        out.append(",\"title\":").append(StandInServer.quote(title));
        out.append(",\"url\":").append(StandInServer.quote(page));
        out.append(",\"duration\":").append(StandInServer.quote(duration));
        out.append(",\"image\":").append(StandInServer.quote(image != null ? image : poster != null ? poster : ""));
        out.append("},\"download_links\":{");
        int i = 0;
        for (Map.Entry<String, String[]> link : links.entrySet()) {
            if (i > 0) {
                out.append(',');
            }
            out.append(StandInServer.quote(String.valueOf(i++))).append(":{\"type\":").append(StandInServer.quote(link.getValue()[0]));
            out.append(",\"url\":").append(StandInServer.quote(link.getKey()));
            out.append(",\"quality\":").append(StandInServer.quote(link.getValue()[1])).append('}');
        }
        return out.append("}}").toString();
    }

    private static void add(Map<String, String[]> links, String url, String mime, String height) {
        if (url == null || !url.startsWith("http") || links.containsKey(url)) {
            return;
        }
        String type = typeOf(url, mime);
        if (height == null) {
            Matcher match = HEIGHT_IN_URL.matcher(url);
            height = match.find() ? match.group(1) : null;
        }
        links.put(url, new String[] {type, height != null ? height + "p" : type.toUpperCase(Locale.ROOT)});
    }

    /** The height a size/res/label attribute names, else the given fallback (digits only). */
    private static String sizeOf(Map<String, String> attrs, String fallback) {
        for (String key : new String[] {"size", "res", "data-res", "data-quality", "label"}) {
            String value = attrs.get(key);
            if (value != null) {
                Matcher match = HEIGHT.matcher(value);
                if (match.find()) {
                    return match.group(1);
                }
            }
        }
        return fallback != null && fallback.matches("\\d{3,4}") ? fallback : null;
    }

    private static String typeOf(String url, String mime) {
        String type = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        String file = url.split("[?#]")[0];
        int dot = file.lastIndexOf('.');
        String ext = dot > file.lastIndexOf('/') ? file.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (type.contains("webm") || ext.equals("webm")) {
            return "WebM";
        }
        if (type.equals("audio/mpeg") || ext.equals("mp3")) {
            return "mp3";
        }
        if (type.equals("audio/mp4") || ext.equals("m4a")) {
            return "M4A";
        }
        if (type.indexOf('/') > 0) {
            return type.substring(type.indexOf('/') + 1);
        }
        return ext.isEmpty() ? "mp4" : ext;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attrs = new LinkedHashMap<>();
        Matcher match = ATTR.matcher(text);
        while (match.find()) {
            String value = match.group(3) != null ? match.group(3) : match.group(4) != null ? match.group(4) : match.group(5);
            attrs.put(match.group(1).toLowerCase(Locale.ROOT), unescape(value));
        }
        return attrs;
    }

    private static String resolve(String page, String link) {
        try {
            return URI.create(page).resolve(link.trim().replace(" ", "%20")).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String host(String page) {
        try {
            String host = URI.create(page).getHost();
            return host != null ? host : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String isoDuration(String text) {
        Matcher match = ISO_DURATION.matcher(text.trim());
        if (!match.matches()) {
            return "";
        }
        long seconds = 0;
        for (int i = 1; i <= 3; i++) {
            seconds = seconds * 60 + (match.group(i) != null ? Long.parseLong(match.group(i)) : 0);
        }
        return hms(seconds);
    }

    private static String hms(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    private static String error(String why) {
        return "{\"error\":" + StandInServer.quote("ERROR: " + why) + "}";
    }
}
