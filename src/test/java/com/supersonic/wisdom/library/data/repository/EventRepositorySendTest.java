/*
 * Exercises EventRepository.sendEvents against a real loopback HTTP server under Robolectric.
 * setUp marks the active network as having internet capability, then starts a server whose /events
 * handler records each request as "METHOD Content-Type body" and answers with the current status
 * field. Each send builds a fresh chain of client, API and repository with 2000 ms timeouts and
 * null storage, so only the network path runs. The tests check the JSON body, that server statuses
 * come back unchanged, and the negative codes returned when no answer arrives.
 */
package com.supersonic.wisdom.library.data.repository;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;
import com.supersonic.wisdom.library.data.framework.network.core.HttpClient;
import com.supersonic.wisdom.library.data.framework.network.utils.NetworkChecker;
import com.supersonic.wisdom.library.data.framework.remote.RemoteApi;
import com.supersonic.wisdom.library.data.repository.datasource.DataSources;
import com.supersonic.wisdom.library.domain.events.Event;
import com.supersonic.wisdom.library.domain.events.EventRecord;
import com.supersonic.wisdom.library.domain.mapper.EventMapper;
import com.supersonic.wisdom.library.domain.mapper.JsonMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventRepositorySendTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the handler adds entries on a server thread while the assertions read
     * the list on the test thread.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so a value the test sets before sending is seen by the handler thread; it stays 200
     * unless a test changes it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Port 0 lets the system pick a free port, and backlog 0 takes the default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // A length of -1 means the response has no body, only the status line and headers.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Built after start so it holds the port that was actually bound.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once; the failure test also calls stop early, and stopping again
        // here is expected not to break teardown.
        server.stop(0);
    }

    private void setNetwork(int capability) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network gets Wi-Fi transport plus just the one given capability, so passing
        // NOT_METERED leaves out INTERNET.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(capability);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    private int send(String url, List<EventRecord> records) {
        HttpClient httpClient = new HttpClient(new NetworkChecker(context), 2000, 2000);
        RemoteApi remoteApi = new RemoteApi(url, httpClient, new EventMapper(new JsonMapper()));
        // Null storage works because these tests expect sendEvents to need only the remote side.
        return new EventRepository(new DataSources(remoteApi), null).sendEvents(records);
    }

    @Test
    public void postsEventsAsJsonAndReturnsServerStatus() {
        status = 202;
        List<EventRecord> records = Arrays.asList(
                new EventRecord(1, new Event("level_start", Map.of("level", 3)), 1),
                new EventRecord(2, new Event("purchase", Map.of("item", "sword")), 4));

        assertEquals(202, send(url, records));

        // One POST with a JSON content type: an "events" array in list order, each object holding
        // name, parameters and the record's attempt, with the keys in this order.
        assertEquals(Arrays.asList("POST application/json {\"events\":["
                + "{\"name\":\"level_start\",\"parameters\":{\"level\":3},\"attempt\":1},"
                + "{\"name\":\"purchase\",\"parameters\":{\"item\":\"sword\"},\"attempt\":4}]}"), requests);
    }

    @Test
    public void failuresBeforeAnAnswerGiveNegativeCodes() {
        List<EventRecord> records = Collections.singletonList(new EventRecord(1, new Event("a", Map.of()), 1));

        // Without the internet capability the result is -6, and the request count below shows
        // nothing reached the server.
        setNetwork(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        assertEquals(-6, send(url, records));
        assertEquals(0, requests.size());

        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // An unparseable URL gives -2 even though the network check passes.
        assertEquals(-2, send("not a url", records));
        server.stop(0);
        // With the server stopped the connection is refused and the result is -5.
        assertEquals(-5, send(url, records));
    }

    @Test
    public void serverAnswersAreReturnedAndEmptyListSendsNoBody() {
        status = 500;
        // A 500 from the server is returned unchanged rather than mapped to a negative code.
        assertEquals(500, send(url, Collections.singletonList(new EventRecord(1, new Event("a", Map.of()), 1))));

        status = 200;
        assertEquals(200, send(url, Collections.emptyList()));
        // Index 1 is the second request, since the 500 call came first; an empty list still sends
        // a POST with the JSON content type, but its body is empty.
        assertEquals("POST application/json ", requests.get(1));
    }
}
