package com.evberen.agent.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evberen.agent.BuildConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DomainManager {
    /**
     * Suffixing the file name with the build environment keeps the last good domain and failure
     * counters separate for each environment.
     */
    private static final String PREFS_NAME = "xpay_domain_state_" + BuildConfig.APP_ENV;
    private static final String KEY_LAST_GOOD_DOMAIN = "last_good_domain";
    /**
     * Cooldown length is indexed by the number of earlier failures. The first failure gives 5
     * minutes, the second 15, the third 30, and the fourth and every later one 60.
     */
    private static final long[] COOLDOWN_MINUTES = new long[]{5L, 15L, 30L, 60L};

    public interface SelectionCallback {
        void onSelected(String baseUrl);
    }

    private final SharedPreferences preferences;
    private final List<DomainCandidate> candidates;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single worker thread, overlapping selection requests run their probes one after
     * another instead of in parallel.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public DomainManager(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        candidates = buildPreloadedCandidates();
    }

    /**
     * The blocked set is normalized on the caller's thread before the task is queued. The callback
     * always runs on the main thread and receives null when no domain passed.
     */
    public void selectBestDomain(Set<String> blockedUrls, SelectionCallback callback) {
        Set<String> normalizedBlocked = normalizeSet(blockedUrls);
        executorService.execute(() -> {
            String selected = selectBestDomainSync(normalizedBlocked);
            mainHandler.post(() -> callback.onSelected(selected));
        });
    }

    /**
     * Records the domain as last good and resets both its failure count and its cooldown, so the
     * next selection tries it first. Input that is not https is ignored.
     */
    public void markSuccess(String baseUrl) {
        String normalized = normalizeBaseUrl(baseUrl);
        if (normalized == null) {
            return;
        }
        preferences.edit()
                .putString(KEY_LAST_GOOD_DOMAIN, normalized)
                .putInt(failureCountKey(normalized), 0)
                .putLong(cooldownKey(normalized), 0L)
                .apply();
    }

    /**
     * Reads the current count, then writes count+1 and a cooldown deadline. Example: with a stored
     * count of 2, index 2 gives 30 minutes, so the deadline is now + 1,800,000 ms and the count
     * becomes 3.
     */
    public void markFailure(String baseUrl) {
        String normalized = normalizeBaseUrl(baseUrl);
        if (normalized == null) {
            return;
        }
        int failureCount = preferences.getInt(failureCountKey(normalized), 0);
        long cooldownMinutes = COOLDOWN_MINUTES[Math.min(failureCount, COOLDOWN_MINUTES.length - 1)];
        preferences.edit()
                .putInt(failureCountKey(normalized), failureCount + 1)
                .putLong(cooldownKey(normalized), System.currentTimeMillis() + cooldownMinutes * 60L * 1000L)
                .apply();
    }

    public String extractBaseUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(value);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(uri.getScheme().toLowerCase(Locale.US)).append("://").append(uri.getHost().toLowerCase(Locale.US));
        if (uri.getPort() > 0) {
            builder.append(':').append(uri.getPort());
        }
        return normalizeBaseUrl(builder.toString());
    }

    /**
     * Probes domains in order and skips those that are blocked or cooling down. The first healthy
     * one is recorded as a success and returned. Each domain that fails its probe is marked
     * failed, which starts its cooldown. Each probe can take up to the connect timeout plus the
     * read timeout, so a full pass can take several times that.
     */
    private String selectBestDomainSync(Set<String> blockedUrls) {
        List<String> orderedDomains = buildOrderedDomainList();
        for (String baseUrl : orderedDomains) {
            if (blockedUrls.contains(baseUrl) || isCoolingDown(baseUrl)) {
                continue;
            }
            if (isHealthy(baseUrl)) {
                markSuccess(baseUrl);
                return baseUrl;
            }
            markFailure(baseUrl);
        }
        return null;
    }

    /**
     * The LinkedHashMap keeps the first position at which a URL was inserted. The last good domain
     * therefore stays in front even when it is also a candidate, and a URL listed twice appears
     * only once.
     */
    private List<String> buildOrderedDomainList() {
        LinkedHashMap<String, String> orderedDomains = new LinkedHashMap<>();
        String lastGoodDomain = normalizeBaseUrl(preferences.getString(KEY_LAST_GOOD_DOMAIN, null));
        if (lastGoodDomain != null) {
            orderedDomains.put(lastGoodDomain, lastGoodDomain);
        }
        List<DomainCandidate> sortedCandidates = new ArrayList<>(candidates);
        Collections.sort(sortedCandidates, Comparator.comparingInt(DomainCandidate::getPriority));
        for (DomainCandidate candidate : sortedCandidates) {
            String normalized = normalizeBaseUrl(candidate.getBaseUrl());
            if (normalized != null) {
                orderedDomains.put(normalized, normalized);
            }
        }
        return new ArrayList<>(orderedDomains.values());
    }

    /**
     * Any 2xx or 3xx status counts as healthy. Redirects are not followed, so a 3xx is judged by
     * itself. Any IOException, such as a timeout, DNS failure, TLS error or malformed URL, counts
     * as unhealthy.
     */
    private boolean isHealthy(String baseUrl) {
        HttpURLConnection connection = null;
        try {
            String healthUrl = resolveHealthUrl(baseUrl);
            connection = (HttpURLConnection) new URL(healthUrl).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(BuildConfig.DOMAIN_HEALTH_TIMEOUT_MS);
            connection.setReadTimeout(BuildConfig.DOMAIN_HEALTH_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cache-Control", "no-cache");
            int responseCode = connection.getResponseCode();
            return responseCode >= 200 && responseCode < 400;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The stored default of 0 means the domain has never failed or was reset by a success. Because
     * the deadline is wall-clock time, changing the device clock shortens or lengthens the
     * cooldown.
     */
    private boolean isCoolingDown(String baseUrl) {
        long cooldownUntil = preferences.getLong(cooldownKey(baseUrl), 0L);
        return cooldownUntil > System.currentTimeMillis();
    }

    /**
     * Adds a leading slash when the path lacks one, so "app-config.json" and "/app-config.json"
     * build the same URL.
     */
    private String resolveHealthUrl(String baseUrl) {
        String path = BuildConfig.DOMAIN_HEALTH_PATH;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return baseUrl + path;
    }

    private List<DomainCandidate> buildPreloadedCandidates() {
        List<DomainCandidate> result = new ArrayList<>();
        result.add(new DomainCandidate("primary", BuildConfig.DEFAULT_DOMAIN_PRIMARY, 1));
        result.add(new DomainCandidate("backup_1", BuildConfig.DEFAULT_DOMAIN_BACKUP_1, 2));
        result.add(new DomainCandidate("backup_2", BuildConfig.DEFAULT_DOMAIN_BACKUP_2, 3));
        result.add(new DomainCandidate("backup_3", BuildConfig.DEFAULT_DOMAIN_BACKUP_3, 4));
        return result;
    }

    private Set<String> normalizeSet(Set<String> values) {
        Set<String> normalized = new HashSet<>();
        if (values == null) {
            return normalized;
        }
        for (String value : values) {
            String result = normalizeBaseUrl(value);
            if (result != null) {
                normalized.add(result);
            }
        }
        return normalized;
    }

    private String normalizeBaseUrl(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(trimmed);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("https://").append(uri.getHost().toLowerCase(Locale.US));
        if (uri.getPort() > 0) {
            builder.append(':').append(uri.getPort());
        }
        return builder.toString();
    }

    /**
     * Preference keys use the hex hash code of the normalized URL. Two URLs with the same hash
     * code would therefore share one failure counter and one cooldown.
     */
    private String preferenceSuffix(String baseUrl) {
        return Integer.toHexString(baseUrl.hashCode());
    }

    private String failureCountKey(String baseUrl) {
        return "failure_count_" + preferenceSuffix(baseUrl);
    }

    private String cooldownKey(String baseUrl) {
        return "cooldown_until_" + preferenceSuffix(baseUrl);
    }
}
