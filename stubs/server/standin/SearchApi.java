/*
 * Part of the stand-in server (see StandInServer): not written yet.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

final class SearchApi implements HttpHandler {
    private final File dataDir;

    SearchApi(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 501, "text/plain", "not implemented");
    }
}
