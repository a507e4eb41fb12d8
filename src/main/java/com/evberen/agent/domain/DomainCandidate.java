/*
 * Immutable value for one preloaded server entry: a label key, its base URL, and a priority. Lower
 * priority numbers are tried earlier when domain selection sorts the entries.
 */
package com.evberen.agent.domain;

public final class DomainCandidate {
    private final String key;
    private final String baseUrl;
    private final int priority;

    public DomainCandidate(String key, String baseUrl, int priority) {
        this.key = key;
        this.baseUrl = baseUrl;
        this.priority = priority;
    }

    public String getKey() {
        return key;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPriority() {
        return priority;
    }
}
