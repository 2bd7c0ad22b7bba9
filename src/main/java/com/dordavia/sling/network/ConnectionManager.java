package com.dordavia.sling.network;

import com.dordavia.sling.remote.ApiClient;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.StringUtils;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

/**
 * The signed-in user's connection to the server: connect checks the user's session with the
 * server. The outcome goes on channel 15: 11 connected, 12 no answer (disconnected), 13 an error
 * answer, 28 the session refused (no such user). Each change of state goes on channel 4 with the
 * ConnectionState: 70 connecting, 36 connected, 37 disconnected, 74 reconnected.
 */
public final class ConnectionManager implements EventListener {

    public static final int REQUEST_CHECK_SESSION = 9180;

    private static final ConnectionManager instance = new ConnectionManager();

    private ConnectionState state = ConnectionState.DISCONNECTED;
    /** Whether the connection stood since the last reset, so that the next one is a reconnection. */
    private boolean wasConnected;

    private ConnectionManager() {
        EventBus.getInstance().forEvent(3).register(this, 1000);
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void connect(String userName) {
        if (StringUtils.isEmpty(userName)) {
            setState(ConnectionState.DISCONNECTED);
            NotificationHelper.post(15, 28, null);
            return;
        }
        setState(ConnectionState.CONNECTING);
        String json = JsonMapper.toJson(JsonMapper.buildObject(new String[] {"userName"}, new String[] {userName}));
        ApiClient.request(ApiEndpoints.Endpoint.POST_SESSION_VALIDATION.getUrl(), json, ApiClient.jsonHeaders(),
                REQUEST_CHECK_SESSION, false);
    }

    /** Drops the connection; the next connect starts afresh. */
    public void reset() {
        wasConnected = false;
        setState(ConnectionState.DISCONNECTED);
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED;
    }

    @Override
    public int onEvent(int event, Object data) {
        if (event != REQUEST_CHECK_SESSION) {
            return 3;
        }
        ApiResponse response = (ApiResponse) data;
        if (response.getStatus() != 0) {
            setState(ConnectionState.DISCONNECTED);
            NotificationHelper.post(15, 12, null);
        } else if (response.getResponseCode() == 200) {
            setState(wasConnected ? ConnectionState.RECONNECTED : ConnectionState.CONNECTED);
            wasConnected = true;
            NotificationHelper.post(15, 11, null);
        } else {
            int code = response.getResponseCode();
            setState(ConnectionState.DISCONNECTED);
            NotificationHelper.post(15, code == 401 || code == 403 || code == 404 ? 28 : 13, null);
        }
        return 1;
    }

    private void setState(ConnectionState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        int event;
        switch (newState) {
            case CONNECTING:
                event = 70;
                break;
            case CONNECTED:
                event = 36;
                break;
            case RECONNECTED:
                event = 74;
                break;
            default:
                event = 37;
        }
        NotificationHelper.post(4, event, newState);
    }
}
