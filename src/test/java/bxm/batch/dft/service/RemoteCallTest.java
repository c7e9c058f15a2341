/*
 * Each test starts a context for ONLINE_JOB, empties BXM_BATCH_URL, drops cached remote executors,
 * sets system id SYS01 and starts an online container serving code ECHO. URLs are seeded per test:
 * type '2' for service calls through BxmBatchInfUtils.remoteServiceExecute, and type '1' for
 * starts through BxmOnDemandUtils.startBatch. A just-released loopback port stands for a target
 * that cannot be reached, and small HttpServer recorders stand for on-demand targets that answer.
 * tearDown stops the container and clears the system id.
 */
package bxm.batch.dft.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.dft.TestHost;
import bxm.batch.dft.constant.DefaultBatchPropsConstants;
import bxm.common.ContextTrace;
import bxm.container.OnlineServiceContainer;
import bxm.dft.app.DefaultRuntimeException;
import bxm.dft.context.DefaultSystemHeader;
import bxm.omm.root.IOmmObject;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 18 and 19: online service calls and on-demand starts through an online container on loopback. */
class RemoteCallTest {

    /** A message body with one text field. */
    public static class Echo implements IOmmObject {
        private static final long serialVersionUID = 1L;
        private String text;

        Echo(String text) {
            this.text = text;
        }

        /**
         * The field name is ignored: any value is cast to String and stored as text.
         */
        @Override
        public void set(String name, Object value) {
            text = (String) value;
        }
    }

    private OnlineServiceContainer container;

    /**
     * Header from TestHost.begin; tests set its guid and pass it to the overload that takes a
     * header.
     */
    private DefaultSystemHeader header;

    @BeforeEach
    void setUp() throws Exception {
        header = TestHost.begin("ONLINE_JOB");
        TestHost.jdbc().update("DELETE FROM BXM_BATCH_URL");
        // Cached executors from an earlier test are dropped, so the created-executor count starts
        // anew.
        BxmLoadRemoteExecutor.destroyExecutors();
        // A static shared property, set here and reset to "" in tearDown so no other test sees
        // SYS01.
        DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID = "SYS01";
        container = new OnlineServiceContainer("ECHO");
    }

    @AfterEach
    void tearDown() {
        container.stop();
        DefaultBatchPropsConstants.PROPERTY_BAT_SYS_ID = "";
    }

    /**
     * Binds a free loopback port, reads its number and closes the socket when leaving the try
     * block, so the URL names a port that was just released.
     */
    private static String closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static void url(String typeCd, String url) {
        // The URL is the first column and the type code the second, with the active flag 'Y'.
        TestHost.jdbc().update("INSERT INTO BXM_BATCH_URL VALUES (?, ?, 'Y')", url, typeCd);
    }

    private static String echo(String text) throws Exception {
        // This overload takes no header and so depends on the current context; with the context
        // cleared it throws IllegalStateException.
        return BxmBatchInfUtils.remoteServiceExecute("ECHO", new Echo(text), Echo.class).text;
    }

    @Test
    void serviceCallReturnsTheBodyAcrossExecutorRoundsAndFailsOver() throws Exception {
        url("2", container.getUrl("/service"));
        assertEquals("one", echo("one"));
        assertEquals("two", echo("two"));

        // After the cache is dropped, executors are built again and the body still comes back.
        BxmLoadRemoteExecutor.destroyExecutors();
        assertEquals("three", echo("three"));
        assertEquals("four", echo("four"));

        BxmLoadRemoteExecutor.destroyExecutors();
        // A second type '2' URL on a closed port; the call still succeeds, and two executors are
        // counted since the last drop.
        url("2", closedPort() + "/service");
        assertEquals("five", echo("five"), "the closed port is tried first, then the container");
        assertEquals(2, BxmLoadRemoteExecutor.getCreatedExecutorCount());
    }

    @Test
    void serviceUrlsAreLoadedAgainAfterAFailedQuery() throws Exception {
        url("2", container.getUrl("/service"));
        // Renaming the table makes the URL query fail; after the name is restored, a call
        // succeeds, so the failed load left no empty list behind.
        TestHost.jdbc().execute("ALTER TABLE BXM_BATCH_URL RENAME TO BXM_BATCH_URL_AWAY");
        try {
            assertThrows(DefaultRuntimeException.class, () -> echo("away"));
        } finally {
            TestHost.jdbc().execute("ALTER TABLE BXM_BATCH_URL_AWAY RENAME TO BXM_BATCH_URL");
        }
        assertEquals("back", echo("back"));
    }

    @Test
    void errorAnswerAndCallsOutsideABatchAreRefused() throws Exception {
        url("2", container.getUrl("/service"));
        // The container answers NOPE with an error, which surfaces as a DefaultRuntimeException
        // whose message names the code and the served codes.
        DefaultRuntimeException error = assertThrows(DefaultRuntimeException.class,
            () -> BxmBatchInfUtils.remoteServiceExecute("NOPE", new Echo("x"), Echo.class));
        assertTrue(error.getMessage().startsWith("BXME30000") && error.getMessage().contains("unknown transaction code NOPE")
                && error.getMessage().contains("served codes: [ECHO]"), error.getMessage());

        // With no current context, the plain overload throws IllegalStateException, and passing a
        // header still gives a BXME30000 refusal.
        ContextTrace.setCurrentContext(null);
        assertThrows(IllegalStateException.class, () -> echo("outside"));
        DefaultRuntimeException outside = assertThrows(DefaultRuntimeException.class,
            () -> BxmBatchInfUtils.remoteServiceExecute("ECHO", header, new Echo("x"), Echo.class));
        assertTrue(outside.getMessage().startsWith("BXME30000"), outside.getMessage());
    }

    /** An on-demand container that records each request and answers EXECUTING. */
    private static HttpServer recorder(List<String> requests) throws Exception {
        // Port 0 takes any free loopback port; the test reads the chosen port from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ondemand", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "EXECUTING".getBytes(StandardCharsets.UTF_8);
            // The length is sent before the body, and closing the exchange ends the reply.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void onDemandStartSkipsDeadUrlsAndStopsAtTheFirstExecuting() throws Exception {
        // The guid is set so the test can see it forwarded in the start request.
        header.setGuid("CALLER-GUID");
        // A closed URL followed by the container; startBatch returns normally, so the dead URL was
        // passed over.
        url("1", closedPort() + "/ondemand");
        url("1", container.getUrl("/ondemand"));
        BxmOnDemandUtils.startBatch("OND_JOB", new String[] { "a=1" }, null);

        TestHost.jdbc().update("DELETE FROM BXM_BATCH_URL");
        List<String> first = new ArrayList<String>();
        List<String> second = new ArrayList<String>();
        HttpServer a = recorder(first);
        HttpServer b = recorder(second);
        try {
            String urlA = "http://127.0.0.1:" + a.getAddress().getPort() + "/ondemand";
            String urlB = "http://127.0.0.1:" + b.getAddress().getPort() + "/ondemand";
            url("1", urlA);
            url("1", urlB);
            BxmOnDemandUtils.startBatch("OND_JOB", new String[] { "a=1" }, null);
            // The URL that sorts first is expected to be the one called; with ports 49999 and
            // 50001, '4' sorts before '5', so the 49999 recorder is called.
            List<String> called = urlA.compareTo(urlB) < 0 ? first : second;
            List<String> notCalled = called == first ? second : first;
            assertEquals(1, called.size());
            // The body carries jobId=OND_JOB and the argument followed by the caller's guid, as
            // "a=1 guid=CALLER-GUID".
            assertTrue(called.get(0).contains("jobId=OND_JOB") && called.get(0).contains("a=1 guid=CALLER-GUID"), called.get(0));
            // The first recorder answered EXECUTING, so the second is never tried.
            assertEquals(0, notCalled.size());
        } finally {
            a.stop(0);
            b.stop(0);
        }
    }

    @Test
    void onDemandStartFailsWhenNoUrlAnswersExecuting() throws Exception {
        // No URLs gives IllegalStateException, and a dead type '1' URL plus a live type '2'
        // service URL still does not let the start pass.
        assertThrows(IllegalStateException.class, () -> BxmOnDemandUtils.startBatch("OND_JOB", new String[0], null));
        url("1", closedPort() + "/ondemand");
        url("2", container.getUrl("/service"));
        assertThrows(IllegalStateException.class, () -> BxmOnDemandUtils.startBatch("OND_JOB", new String[0], null));
    }
}
