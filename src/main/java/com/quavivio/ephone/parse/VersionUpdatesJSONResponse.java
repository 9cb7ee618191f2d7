/*
 * Carries version-update details read from a response's "data" object, after JSONResponse handles
 * the whole object: latest version string, latest_time, description and download URL. Without
 * "data", or for any missing key, the strings stay null and latest_time stays 0.
 */
package com.quavivio.ephone.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdatesJSONResponse extends JSONResponse {
    private static final long serialVersionUID = 7393186590851342531L;

    public String latest_version;
    public long latest_time;
    public String description;
    public String download_url;

    public VersionUpdatesJSONResponse(JSONObject json) throws JSONException {
        super(json);
        JSONObject dataJsonObj = null;
        if (json.has("data")) {
            dataJsonObj = json.getJSONObject("data");
        }

        if (dataJsonObj != null) {
            this.latest_version = dataJsonObj.has("latest_version") ? dataJsonObj.getString("latest_version") : null;
            // latest_time is taken as a raw long; no unit conversion happens here.
            this.latest_time = dataJsonObj.has("latest_time") ? dataJsonObj.getLong("latest_time") : 0;
            this.description = dataJsonObj.has("description") ? dataJsonObj.getString("description") : null;
            this.download_url = dataJsonObj.has("download_url") ? dataJsonObj.getString("download_url") : null;
        }

    }
}
