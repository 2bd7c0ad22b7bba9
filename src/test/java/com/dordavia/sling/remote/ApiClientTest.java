/*
 * Checks how ApiClient.request reports results on event channel 3. The listener stores the event
 * number and the ApiResponse. fetch clears the stored response, sends the request and waits until
 * the listener fills it again. Success, a stopped server and a bodiless 204 answer are told apart
 * by status and response code.
 */
package com.dordavia.sling.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordavia.backend.BackendServer;
import com.dordavia.sling.Waits;
import com.dordavia.sling.util.PreferenceStore;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private int event;
    private ApiResponse response;

    private final EventListener listener = new EventListener() {
        @Override
        public int onEvent(int e, Object data) {
            event = e;
            response = (ApiResponse) data;
            return 1;
        }
    };

    @After
    public void tearDown() {
        EventBus.getInstance().forEvent(3).unregister(listener);
        // Stopping here also frees the backend's port when an assertion failed part way through.
        BackendServer.stop();
    }

    private ApiResponse fetchTopics() throws InterruptedException {
        // The endpoint template gets catalogue id 1, which the first test then finds in the body
        // as "catalogueId":1.
        return fetch(String.format(ApiEndpoints.Endpoint.GET_CATALOGUE_TOPICS.getUrl(), 1));
    }

    private ApiResponse fetch(String url) throws InterruptedException {
        // Cleared first so that the wait cannot return the response of an earlier call.
        response = null;
        // 9177 is the event number the answer comes back with, as the asserts on event show.
        ApiClient.request(url, (HashMap<String, String>) null, null, 9177, false);
        Waits.until(() -> response != null, Duration.ZERO);
        return response;
    }

    @Test
    public void responsesComeBackOnChannel3AndNoServerGivesStatus1() throws Exception {
        // Port 0 lets the system pick a free port; start returns the one it bound.
        int port = BackendServer.start(0);
        PreferenceStore.getInstance().putString("BASE_URL", "http://localhost:" + port + "/");
        EventBus.getInstance().forEvent(3).register(listener, 1);

        ApiResponse answered = fetchTopics();
        assertEquals(9177, event);
        assertEquals(0, answered.getStatus());
        assertEquals(200, answered.getResponseCode());
        assertTrue((String) answered.getBody(), ((String) answered.getBody()).contains("\"catalogueId\":1"));

        // With the server gone the connection fails. The answer still comes back under the
        // request's event number, with status 1 instead of 0.
        BackendServer.stop();
        ApiResponse unanswered = fetchTopics();
        assertEquals(9177, event);
        assertEquals(1, unanswered.getStatus());
    }

    @Test
    public void anAnswerWithNoBodyGivesStatus1() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        EventBus.getInstance().forEvent(3).register(listener, 1);
        try {
            assertEquals(1, fetch("http://localhost:" + server.getAddress().getPort() + "/").getStatus());
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
