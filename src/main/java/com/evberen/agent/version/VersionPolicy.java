/*
 * Holds one server decision about app updates and turns it into a single yes-or-no on prompting.
 * The constructor turns every null string into an empty string, so getters and the mode check
 * never see null.
 */
package com.evberen.agent.version;

public final class VersionPolicy {
    private final boolean updateAvailable;
    private final boolean updateRequired;
    private final String updateMode;
    private final String latestVersionName;
    private final String apkUrl;
    private final String releaseNotes;

    public VersionPolicy(
            boolean updateAvailable,
            boolean updateRequired,
            String updateMode,
            String latestVersionName,
            String apkUrl,
            String releaseNotes
    ) {
        this.updateAvailable = updateAvailable;
        this.updateRequired = updateRequired;
        this.updateMode = updateMode == null ? "" : updateMode;
        this.latestVersionName = latestVersionName == null ? "" : latestVersionName;
        this.apkUrl = apkUrl == null ? "" : apkUrl;
        this.releaseNotes = releaseNotes == null ? "" : releaseNotes;
    }

    public boolean shouldPrompt() {
        // A required update always prompts; otherwise any mode but "none" prompts, including an
        // empty or unknown one. For example, available with mode "none" and not required gives
        // false, and nothing prompts while no update is available.
        return updateAvailable && (updateRequired || !"none".equals(updateMode));
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public String getLatestVersionName() {
        return latestVersionName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }
}
