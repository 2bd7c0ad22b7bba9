/*
 * Fetches the signed-in user's course progress and stores it locally. refresh posts the user name
 * under REQUEST_PRODUCT_PROGRESS, and the answer returns on channel 3 to onEvent. onEvent tags
 * each row with the user name, writes it with Rows.replace, clears CourseRepository and posts 235.
 * Nothing is asked without a signed-in user, and failed answers are only logged.
 */
package com.dordavia.sling.livechat;

import android.util.Log;

import com.dordavia.sling.remote.ApiClient;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.ui.NotificationHelper;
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

/**
 * The signed-in user's course progress from the server: the topics worked on
 * (device_progress_tracker_response) and each product's progress (user_product_progress). When it
 * is stored, 235 goes on channel 6 with the number of products updated.
 */
public final class ProgressController implements EventListener {

    /**
     * The answer arrives as the event with this code on channel 3.
     */
    public static final int REQUEST_PRODUCT_PROGRESS = 9181;

    private static final ProgressController instance = new ProgressController();

    private ProgressController() {
        EventBus.getInstance().forEvent(3).register(this, 1000);
    }

    public static ProgressController getInstance() {
        return instance;
    }

    public void refresh() {
        String userName = UserSession.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            return;
        }
        ApiClient.request(ApiEndpoints.Endpoint.POST_GET_PRODUCT_PROGRESS.getUrl(),
                JsonMapper.toJson(JsonMapper.buildObject(new String[] {"userName"}, new String[] {userName})),
                ApiClient.jsonHeaders(), REQUEST_PRODUCT_PROGRESS, false);
    }

    @Override
    public int onEvent(int event, Object data) {
        if (event != REQUEST_PRODUCT_PROGRESS) {
            return 3;
        }
        ApiResponse response = (ApiResponse) data;
        String userName = UserSession.getInstance().getUserName();
        // The user is read again when the answer arrives, so an answer that comes after sign-out
        // is dropped; no notice is posted on failure.
        if (response.getStatus() != 0 || response.getResponseCode() != 200 || StringUtils.isEmpty(userName)) {
            Logger.log(Log.INFO, "ProgressController", "Get course progress failed");
            return 1;
        }
        try {
            JsonObject progress = JsonParser.parseString((String) response.getBody()).getAsJsonObject();
            // Topic rows are written first, so a parse error in productProgress leaves the topic
            // rows already stored; a missing array counts as 0 rows.
            save("device_progress_tracker_response", progress.getAsJsonArray("topicProgress"), userName);
            int updated = save("user_product_progress", progress.getAsJsonArray("productProgress"), userName);
            // Cleared only after both tables are written, and skipped when parsing fails.
            CourseRepository.getInstance().clear();
            // Counts only product rows; for example, 3 productProgress entries and 10
            // topicProgress entries post 235 with 3.
            NotificationHelper.post(6, 235, updated);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            Logger.log(Log.ERROR, "ProgressController", "Unreadable course progress: " + e.getMessage());
        }
        return 1;
    }

    /**
     * Mutates each parsed row by adding userName before storing it and returns the array's size. A
     * row that is not a JSON object throws IllegalStateException, which onEvent catches.
     */
    private static int save(String table, JsonArray rows, String userName) {
        if (rows == null) {
            return 0;
        }
        for (JsonElement row : rows) {
            row.getAsJsonObject().addProperty("userName", userName);
            Rows.replace(table, row);
        }
        return rows.size();
    }
}
