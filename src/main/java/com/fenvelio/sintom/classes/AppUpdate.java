package com.fenvelio.sintom.classes;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The version data of the download server (version.txt): the newest release, the minimum
 * version still allowed, and the previous release to revert to.
 */
public class AppUpdate {
    private final int versionCode;
    private final int minimumVersionCode;
    private final int revertVersionCode;
    private final String releaseDate;
    private final int updateMandatoryInDays;
    private final String updateUrl;
    private final String revertUrl;
    private final String filename;

    public AppUpdate(JSONObject data) throws JSONException {
        versionCode = data.getInt("version_code");
        minimumVersionCode = data.getInt("minimum_version_code");
        revertVersionCode = data.getInt("revert_version_code");
        releaseDate = data.getString("release_date");
        updateMandatoryInDays = data.getInt("update_mandatory_in_days");
        updateUrl = data.getString("update_url");
        revertUrl = data.getString("revert_url");
        filename = data.getString("filename");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getMinimumVersionCode() {
        return minimumVersionCode;
    }

    public int getRevertVersionCode() {
        return revertVersionCode;
    }

    /**
     * Whole days from the release date ("yyyy-MM-dd HH:mm:ss") to the given date; 0 when the
     * date can't be read.
     */
    public long getDaysSinceLastRelease(Date now) {
        try {
            Date released = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(releaseDate);
            return TimeUnit.MILLISECONDS.toDays(now.getTime() - released.getTime());
        } catch (ParseException e) {
            return 0;
        }
    }

    public int getUpdateMandatoryInDays() {
        return updateMandatoryInDays;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getRevertUrl() {
        return revertUrl;
    }

    public String getFilename() {
        return filename;
    }
}
