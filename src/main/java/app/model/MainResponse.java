/*
 * Copies the backend's answer into the inherited ProvisionInfo fields; optString and optInt yield
 * an empty string or zero for a missing key instead of throwing.
 */
package app.model;

import org.json.JSONObject;

/**
 * Reads the backend's answer on the main path.
 */
public class MainResponse extends ProvisionInfo {

    public MainResponse(JSONObject data) {
        url = data.optString("url");
        latestVersion = data.optInt("latest_version");
        minVersion = data.optInt("min_version");
        updateMessage = data.optString("update_message");
        updateUri = data.optString("update_uri");
        noticeId = data.optString("notice_id");
        noticeMessage = data.optString("notice_message");
    }
}
