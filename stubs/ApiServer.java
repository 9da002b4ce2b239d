/*
 * A stand-in for the card-link API, which can't be had here. It serves the one call that the
 * library makes, POST /cards, on 127.0.0.1 only, and keeps the linked cards in memory.
 *
 * Run: java stubs/ApiServer.java <port> <api key>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** One "key": value pair of a flat JSON object; the value is a string or a number. */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))");

    private static final Map<String, String> cards = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        String apiKey = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cards", exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "{\"error\": \"Only POST is served\"}");
                } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                    answer(exchange, 401, "{\"error\": \"Missing or wrong API key\"}");
                } else {
                    link(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Card-link API stand-in on http://127.0.0.1:" + args[0]);
    }

    private static void link(HttpExchange exchange, String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(body);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String number = fields.getOrDefault("number", "");
        String country = fields.getOrDefault("countryCode", "");
        int month = Integer.parseInt(fields.getOrDefault("expMonth", "0"));
        int year = Integer.parseInt(fields.getOrDefault("expYear", "0"));
        String error = null;
        if (!number.matches("\\d{13,19}") || !passesLuhn(number)) {
            error = "Invalid card number";
        } else if (month < 1 || month > 12) {
            error = "Invalid expiry month";
        } else if (YearMonth.of(year, month).isBefore(YearMonth.now())) {
            error = "The card has expired";
        } else if (country.isEmpty()) {
            error = "Missing country code";
        }
        if (error != null) {
            answer(exchange, 400, "{\"error\": \"" + error + "\"}");
            return;
        }
        String id = "card_" + lastId.incrementAndGet();
        String lastNumbers = number.substring(number.length() - 4);
        String card = String.format("{\"id\": \"%s\", \"lastNumbers\": \"%s\", \"expMonth\": %d, \"expYear\": %d, \"countryCode\": \"%s\"}",
                id, lastNumbers, month, year, country);
        cards.put(id, card);
        System.out.printf("linked %s %s %02d/%d %s%n", id, lastNumbers, month, year, country);
        answer(exchange, 201, card);
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit * 2 / 10;
        }
        return sum % 10 == 0;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

}
