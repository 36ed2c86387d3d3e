/*
 * Part of the stand-in server (see StandInServer): not written yet.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

final class ParseApi implements HttpHandler {
    private final File dataDir;

    ParseApi(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 501, "text/plain", "not implemented");
    }
}
