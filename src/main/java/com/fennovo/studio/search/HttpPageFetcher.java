/*
 * Downloads a page over HTTPS and returns its body as one string, with optional request headers.
 * Both fetch methods open the connection and hand it to readResponse. readResponse sets GET and a
 * fixed User-Agent, reads every line and joins the lines with no separators.
 */
package com.fennovo.studio.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import com.fennovo.studio.search.service.PageFetcher;

public class HttpPageFetcher implements PageFetcher {

    @Override
    public String fetchWithLanguage(String url, String language) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("Accept-Language", language);
        return fetchWithHeaders(url, map);
    }

    /**
     * Each map entry becomes a request property before the read. The URL must be https, or the
     * cast throws ClassCastException before any request is sent. A User-Agent passed here is
     * replaced by the one readResponse sets afterwards.
     */
    public String fetchWithHeaders(String url, Map<String, String> headers) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        Iterator iterator = headers.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> header = (Map.Entry) iterator.next();

            con.setRequestProperty(header.getKey(), header.getValue());
        }

        return readResponse(con);
    }


    /**
     * Get response html
     */
    private static String readResponse(HttpsURLConnection con) throws IOException {
        BufferedReader in = null;
        StringBuilder response = null;
        try {
            response = new StringBuilder();
            con.setRequestMethod("GET");
            //add request header
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:43.0) Gecko/20100101 Firefox/43.0");
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } catch (UnknownHostException uhe) {
            throw new IOException("unknown host or no network", uhe);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return response.toString();
    }

    /**
     * Get response html
     */
    @Override
    public String fetchPage(String url) throws IOException {
        // Sends no headers beyond the User-Agent that readResponse adds.
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        return readResponse(con);
    }

}
