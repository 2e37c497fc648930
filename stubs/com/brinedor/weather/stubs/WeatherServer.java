/*
 * Stand-in for the weather data server that WeatherDataLoader asks: serves the weather sets of a
 * JSON file (city name -> weather set) on the port of the app's weather_server_url setting.
 * ?city=NAME answers that city's set (404 when unknown); no city answers the file's first one,
 * standing in for locating the caller.
 */
package com.brinedor.weather.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class WeatherServer {

    private final HttpServer server;

    public WeatherServer(String url, Path data) throws IOException {
        JsonObject sets = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String city = query != null && query.startsWith("city=")
                    ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8)
                    : sets.keySet().iterator().next();
            JsonElement set = sets.get(city);
            byte[] body = (set == null ? "unknown city " + city : set.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(set == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
