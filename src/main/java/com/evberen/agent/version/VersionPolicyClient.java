/*
 * Fetches the update policy over HTTP on a background thread and hands the result back on the main
 * thread. fetch queues work on one worker thread, so several calls run one after another.
 * fetchSync builds the query URL from build constants, sends a GET, then reads and parses the
 * body. Network errors, parse errors and non-2xx statuses all reach the callback as a null policy,
 * which callers must handle.
 */
package com.evberen.agent.version;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evberen.agent.BuildConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionPolicyClient {
    public interface Callback {
        void onPolicy(VersionPolicy policy);
    }

    /**
     * Used for both the connect timeout and the read timeout, which apply separately, so one slow
     * request can wait longer than this in total.
     */
    private static final int TIMEOUT_MS = 3500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public void fetch(String baseUrl, Callback callback) {
        executorService.execute(() -> {
            VersionPolicy policy = null;
            try {
                policy = fetchSync(baseUrl);
            } catch (IOException | JSONException ignored) {
                // Any failure is reported to the callback as a null policy.
            }
            final VersionPolicy policyResult = policy;
            // The result is posted to the main looper, so the callback runs on the UI thread for
            // both success and null.
            mainHandler.post(() -> callback.onPolicy(policyResult));
        });
    }

    private VersionPolicy fetchSync(String baseUrl) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildPolicyUrl(baseUrl));
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response fails the status check below and
            // yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cache-Control", "no-cache");
            int code = connection.getResponseCode();
            // A 2xx status alone does not make the result non-null. A 204 with an empty body makes
            // the JSON parse throw, and fetch reports that as null.
            if (code < 200 || code >= 300) {
                return null;
            }
            return parsePolicy(readBody(connection.getInputStream()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String buildPolicyUrl(String baseUrl) {
        return Uri.parse(baseUrl)
                .buildUpon()
                .path("/api/v1/app/version-policy")
                .appendQueryParameter("environment", BuildConfig.APP_ENV)
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("package_name", BuildConfig.APPLICATION_ID)
                .appendQueryParameter("version_code", String.valueOf(BuildConfig.VERSION_CODE))
                .appendQueryParameter("version_name", BuildConfig.VERSION_NAME)
                .build()
                .toString();
    }

    private VersionPolicy parsePolicy(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        JSONObject data = json.optJSONObject("data");
        // Accepts fields either wrapped in a "data" object or at the top level. A "data" value
        // that is not an object also falls back to the top level.
        JSONObject resolved = data == null ? json : data;
        return new VersionPolicy(
                resolved.optBoolean("update_available", false),
                resolved.optBoolean("update_required", false),
                resolved.optString("update_mode", ""),
                resolved.optString("latest_version_name", ""),
                resolved.optString("apk_url", ""),
                resolved.optString("release_notes", "")
        );
    }

    private String readBody(InputStream inputStream) throws IOException {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no separator between
                // them.
                body.append(line);
            }
        }
        return body.toString();
    }
}
