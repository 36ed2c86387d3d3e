/*
 * Part of the stand-in server (see StandInServer): stands in for the video search service that the
 * app's search screens query (its results pages, its suggestions and the videos' pages).
 *
 * It searches the catalog <data>/search/catalog.tsv, one video a line:
 *   id <TAB> title <TAB> uploader <TAB> length in seconds [<TAB> media link]
 * (blank lines and lines starting with # are skipped). Under /search it answers:
 *   /search/results?search_query=Q&page=N  the videos whose title holds every word of Q, PAGE_SIZE a
 *       page (pages count from 0), as {"query", "page", "pages", "items": [{"url", "title",
 *       "uploader", "duration"}]}; each url is the video's page below
 *   /search/complete?q=P  ["P", [suggestions]]: the rest of each title from a word that starts
 *       with P, lower case, at most 10
 *   /search/watch?v=ID  the video's page: its title and a <video> of its media link
 *   /search/media/NAME  the files under <data>/search/media
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SearchApi implements HttpHandler {
    static final int PAGE_SIZE = 10;
    private static final int MAX_SUGGESTIONS = 10;

    private final File dataDir;
    private final HttpHandler media;

    SearchApi(File dataDir) {
        this.dataDir = dataDir;
        this.media = new StandInServer.FileHandler(new File(dataDir, "search/media"), "/search/media/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandInServer.query(exchange);
        try {
            if (path.startsWith("/search/media/")) {
                media.handle(exchange);
            } else if (path.equals("/search/results")) {
                results(exchange, query);
            } else if (path.equals("/search/complete")) {
                complete(exchange, query);
            } else if (path.equals("/search/watch")) {
                watch(exchange, query);
            } else {
                StandInServer.send(exchange, 404, "text/plain", "not found");
            }
        } catch (NumberFormatException e) {
            StandInServer.send(exchange, 400, "text/plain", "bad number: " + e.getMessage());
        }
    }

    private void results(HttpExchange exchange, Map<String, String> query) throws IOException {
        String terms = query.get("search_query");
        if (terms == null || words(terms).isEmpty()) {
            StandInServer.send(exchange, 400, "text/plain", "search_query missing");
            return;
        }
        String pageParam = query.get("page");
        int page = pageParam == null ? 0 : Integer.parseInt(pageParam);
        if (page < 0) {
            StandInServer.send(exchange, 400, "text/plain", "page < 0");
            return;
        }
        List<String> wanted = words(terms);
        List<Video> found = new ArrayList<>();
        for (Video video : catalog()) {
            if (words(video.title).containsAll(wanted)) {
                found.add(video);
            }
        }
        StringBuilder json = new StringBuilder();
        json.append("{\"query\":").append(StandInServer.quote(terms))
                .append(",\"page\":").append(page)
                .append(",\"pages\":").append((found.size() + PAGE_SIZE - 1) / PAGE_SIZE)
                .append(",\"items\":[");
        String base = base(exchange);
        int from = Math.min(found.size(), page * PAGE_SIZE);
        int to = Math.min(found.size(), from + PAGE_SIZE);
        for (int i = from; i < to; i++) {
            Video video = found.get(i);
            if (i > from) {
                json.append(',');
            }
            json.append("{\"url\":").append(StandInServer.quote(base + "/watch?v=" + video.id))
                    .append(",\"title\":").append(StandInServer.quote(video.title))
                    .append(",\"uploader\":").append(StandInServer.quote(video.uploader))
                    .append(",\"duration\":").append(video.duration)
                    .append('}');
        }
        json.append("]}");
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    private void complete(HttpExchange exchange, Map<String, String> query) throws IOException {
        String typed = query.get("q");
        if (typed == null) {
            StandInServer.send(exchange, 400, "text/plain", "q missing");
            return;
        }
        String prefix = typed.trim().toLowerCase(Locale.ROOT);
        Set<String> suggestions = new LinkedHashSet<>();
        for (Video video : catalog()) {
            if (prefix.isEmpty() || suggestions.size() >= MAX_SUGGESTIONS) {
                break;
            }
            String title = video.title.toLowerCase(Locale.ROOT);
            int at = title.startsWith(prefix) ? 0 : title.indexOf(" " + prefix) + 1;
            if (at > 0 || title.startsWith(prefix)) {
                suggestions.add(title.substring(at));
            }
        }
        StringBuilder json = new StringBuilder("[").append(StandInServer.quote(typed)).append(",[");
        boolean first = true;
        for (String suggestion : suggestions) {
            if (!first) {
                json.append(',');
            }
            json.append(StandInServer.quote(suggestion));
            first = false;
        }
        json.append("]]");
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    private void watch(HttpExchange exchange, Map<String, String> query) throws IOException {
        String id = query.get("v");
        for (Video video : catalog()) {
            if (video.id.equals(id)) {
                String title = html(video.title);
                StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                        .append("<title>").append(title).append("</title></head>\n<body>\n<h1>")
                        .append(title).append("</h1>\n<p>").append(html(video.uploader)).append("</p>\n");
                if (!video.media.isEmpty()) {
                    page.append("<video controls src=\"").append(html(video.media)).append("\"></video>\n");
                }
                page.append("</body></html>\n");
                StandInServer.send(exchange, 200, "text/html; charset=utf-8", page.toString());
                return;
            }
        }
        StandInServer.send(exchange, 404, "text/plain", "no video " + id);
    }

    /** The catalog as it is on disk now. */
    private List<Video> catalog() throws IOException {
        List<Video> videos = new ArrayList<>();
        File file = new File(dataDir, "search/catalog.tsv");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cols = line.split("\t", -1);
            if (cols.length < 4) {
                throw new IOException("catalog line with fewer than 4 columns: " + line);
            }
            videos.add(new Video(cols[0], cols[1], cols[2], Long.parseLong(cols[3].trim()),
                    cols.length > 4 ? cols[4].trim() : ""));
        }
        return videos;
    }

    /** This route's address as the client reached it, e.g. https://127.0.0.1:8443/search. */
    private static String base(HttpExchange exchange) {
        String scheme = exchange instanceof HttpsExchange ? "https" : "http";
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return scheme + "://" + host + "/search";
    }

    /** The lower-case words of a text. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class Video {
        final String id;
        final String title;
        final String uploader;
        final long duration;
        final String media;

        Video(String id, String title, String uploader, long duration, String media) {
            this.id = id;
            this.title = title;
            this.uploader = uploader;
            this.duration = duration;
            this.media = media;
        }
    }
}
