/*
 * Checks how ApiRequestTask turns an HTTP status and body into an outcome and a kept message. Each
 * run starts a local HttpServer that answers every path with a fixed status and body. An anonymous
 * subclass points the task at that server and records the JSON handed to onSuccess, and outcomes
 * compares the resulting "outcome message" strings. The cases show that the body's result field,
 * not the status, decides success.
 */
package app.task;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.tortalor.tortalor.R;
import com.tortalor.tortalor.TortalorApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {

    /**
     * Robolectric's application, used as both constructor arguments and to read the expected
     * message strings.
     */
    private final TortalorApplication app = (TortalorApplication) RuntimeEnvironment.getApplication();
    private HttpServer server;
    private JSONObject received;

    /**
     * Stops the server left by the last run call; earlier ones are stopped by run itself.
     */
    @After
    public void stop() {
        server.stop(0);
    }

    /** Requests from a server answering status and body: the outcome and the message the task keeps. */
    private String run(int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // run is called several times in one test, so the previous server is stopped before a new
        // one is bound.
        if (server != null) {
            server.stop(0);
        }
        // Port 0 makes the system choose a free port, read back just below to build the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Sends the exact body length, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/main";
        // The overrides make the task ignore the endpoint path and request the local server's
        // /main URL.
        ApiRequestTask task = new ApiRequestTask(app, app) {
            protected String getEndpointPath() {
                return "";
            }

            protected String buildRequestUrl(String... params) {
                return url;
            }

            protected void onSuccess(JSONObject data) {
                received = data;
            }
        };
        // Joins performRequest's boolean with the kept message; an empty message leaves a trailing
        // space, as in "true ".
        return task.performRequest() + " " + task.getResultMessage();
    }

    @Test
    public void outcomes() throws Exception {
        String serverError = app.getString(R.string.server_error_message);
        // A 500 status with result success still succeeds, and the data passed to onSuccess gains
        // the status under HTTP_STATUS_CODE.
        assertEquals("true ", run(500, "{\"result\":\"success\",\"result_msg\":\"\"}"));
        assertEquals(500, received.getInt("HTTP_STATUS_CODE"));
        // A non-success result with a non-empty result_msg fails with that text as the message,
        // whatever the status.
        assertEquals("false 없음", run(404, "{\"result\":\"NOT_FOUND\",\"result_msg\":\"없음\"}"));
        // A body without a result field fails with the status in brackets before the server error
        // message, here "[503]".
        assertEquals("false [503]" + serverError, run(503, "{\"error\":\"busy\"}"));
        // A FAIL result without result_msg gets the same bracketed form, here "[200]" plus the
        // server error message.
        assertEquals("false [200]" + serverError, run(200, "{\"result\":\"FAIL\"}"));
        // A body that is not JSON fails with the request error message and no status.
        assertEquals("false " + app.getString(R.string.request_error_message), run(200, "<html>busy</html>"));
    }
}
