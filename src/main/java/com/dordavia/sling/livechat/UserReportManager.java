/*
 * Fetches the signed-in user's topic reports for one catalogue and reads them back from the
 * user_reports table. fetchReport sends a GET under REQUEST_CATALOGUE_TOPIC_REPORT, and the answer
 * returns on channel 3 to onEvent. onEvent tags each report with the user name and writes it with
 * Rows.replace. getUserReportsMap then builds the per-topic view from the stored rows. No notice
 * is posted when reports are stored, so readers must call getUserReportsMap again to see them.
 */
package com.dordavia.sling.livechat;

import android.util.Log;

import com.dordavia.sling.remote.ApiClient;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.user.Rows;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.shared.core.logging.Logger;

import java.util.HashMap;

/**
 * The signed-in user's topic reports: fetched per catalogue from the server and kept in the
 * user_reports table, one row per session.
 */
public final class UserReportManager implements EventListener {

    /**
     * The answer arrives as the event with this code on channel 3.
     */
    public static final int REQUEST_CATALOGUE_TOPIC_REPORT = 9186;

    private static final UserReportManager instance = new UserReportManager();

    private UserReportManager() {
        EventBus.getInstance().forEvent(3).register(this, 1000);
    }

    public static UserReportManager getInstance() {
        return instance;
    }

    /** Asks the server for the user's reports on the topics of a catalogue. */
    public void fetchReport(int catalogueId) {
        String userName = UserSession.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            return;
        }
        // The endpoint URL is a format string filled with the user name and then the catalogue id;
        // no body or headers are sent.
        ApiClient.request(String.format(ApiEndpoints.Endpoint.GET_CATALOGUE_TOPIC_REPORT.getUrl(), userName, catalogueId),
                (HashMap<String, String>) null, null, REQUEST_CATALOGUE_TOPIC_REPORT, false);
    }

    /** The latest report of each topic, by topic id; null when no one is signed in. */
    public HashMap<Integer, UserReports> getUserReportsMap() {
        // Signed out gives null, while a signed-in user with no rows gets an empty map, so callers
        // must check for both.
        String userName = UserSession.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            return null;
        }
        HashMap<Integer, UserReports> reports = new HashMap<>();
        // Rows come oldest first by reportTS, so a later report overwrites an earlier one for the
        // same topic; for example, reports at 100 and 200 for topic 7 leave the one at 200.
        for (UserReports report : Rows.query(UserReports.class,
                "SELECT * FROM user_reports WHERE userName = ? ORDER BY reportTS", userName)) {
            reports.put(report.getTopicId(), report);
        }
        return reports;
    }

    @Override
    public int onEvent(int event, Object data) {
        if (event != REQUEST_CATALOGUE_TOPIC_REPORT) {
            return 3;
        }
        ApiResponse response = (ApiResponse) data;
        String userName = UserSession.getInstance().getUserName();
        // The user is read again when the answer arrives, so an answer that comes after sign-out
        // is dropped.
        if (response.getStatus() != 0 || response.getResponseCode() != 200 || StringUtils.isEmpty(userName)) {
            Logger.log(Log.INFO, "UserReportManager", "Get catalogue topic report failed");
            return 1;
        }
        try {
            // The body must be a JSON array of objects. Any other shape throws
            // IllegalStateException, and reports written before that point stay stored.
            JsonArray reports = JsonParser.parseString((String) response.getBody()).getAsJsonArray();
            for (JsonElement element : reports) {
                JsonObject report = element.getAsJsonObject();
                report.addProperty("userName", userName);
                Rows.replace("user_reports", JsonMapper.fromJson(report.toString(), UserReports.class));
            }
        } catch (JsonParseException | IllegalStateException e) {
            Logger.log(Log.ERROR, "UserReportManager", "Unreadable topic report: " + e.getMessage());
        }
        return 1;
    }
}
