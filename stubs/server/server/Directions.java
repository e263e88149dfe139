// Replacement, on this machine, for the Google Directions XML service that the app's
// GMapV2Direction reads (GET /maps/api/directions/xml?origin=LAT,LNG&destination=LAT,LNG&mode=...).
// No routing: the route is a straight line from origin to destination, cut into STEPS steps.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike the Google service, origin and destination must be LAT,LNG because addresses are not
 * geocoded, and mode is ignored. Each step carries only start, end and a haversine distance, with
 * no duration, instructions or polyline, and the leg has no totals of its own.
 */
class Directions implements HttpHandler {

    static final int STEPS = 10;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        double[] from = latLng(query.get("origin"));
        double[] to = latLng(query.get("destination"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
        if (!"GET".equals(exchange.getRequestMethod()) || from == null || to == null) {
            xml.append(" <status>INVALID_REQUEST</status>\n");
        } else {
            xml.append(" <status>OK</status>\n <route>\n  <leg>\n");
            for (int i = 0; i < STEPS; i++) {
                double lat1 = from[0] + (to[0] - from[0]) * i / STEPS;
                double lng1 = from[1] + (to[1] - from[1]) * i / STEPS;
                double lat2 = from[0] + (to[0] - from[0]) * (i + 1) / STEPS;
                double lng2 = from[1] + (to[1] - from[1]) * (i + 1) / STEPS;
                xml.append(String.format(Locale.ROOT,
                        "   <step>\n    <start_location><lat>%.7f</lat><lng>%.7f</lng></start_location>\n"
                                + "    <end_location><lat>%.7f</lat><lng>%.7f</lng></end_location>\n"
                                + "    <distance><value>%d</value></distance>\n   </step>\n",
                        lat1, lng1, lat2, lng2, Math.round(metres(lat1, lng1, lat2, lng2))));
            }
            xml.append("  </leg>\n </route>\n");
        }
        xml.append("</DirectionsResponse>\n");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static double[] latLng(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
