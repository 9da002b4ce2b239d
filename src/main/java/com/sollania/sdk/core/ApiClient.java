/*
 * Sends one JSON POST per call to baseUrl plus a path, with the API key as a header, and returns
 * the parsed JSON answer. Any status outside 200-299 becomes an IOException. A single shared
 * instance carries apiKey and baseUrl, and both must be set before the first call.
 */
package com.sollania.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Talks JSON to the card-link API. The host app sets apiKey and baseUrl.
 */
public class ApiClient {

    private static final ApiClient instance = new ApiClient();

    public String apiKey;
    /**
     * The card-link API's address, such as "https://api.example.com/v1".
     */
    public String baseUrl;

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Posts body to path under baseUrl and returns the answer. Blocks: call it off the UI thread.
     * @throws IOException with the answer's "error" text when the status is not 2xx.
     */
    public JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        // Plain concatenation: a baseUrl of ".../v1" and a path of "/cards" give ".../v1/cards",
        // so baseUrl should not end in a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Api-Key", apiKey);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Integer division groups the statuses: 201 / 100 is 2, so the body is read, and 401 /
            // 100 is 4, so the error stream is read.
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            // The "\\A" delimiter makes next() return the whole body as one token, and an absent
            // stream is read as an empty object.
            JSONObject answer = new JSONObject(in == null ? "{}" : new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            if (status / 100 != 2) {
                // Falls back to text such as "HTTP 401" when the answer has no "error" field.
                throw new IOException(answer.optString("error", "HTTP " + status));
            }
            return answer;
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }

}
