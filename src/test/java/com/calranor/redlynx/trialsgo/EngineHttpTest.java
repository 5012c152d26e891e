/*
 * Drives the game's NetworkController against the GameData HTTP server and checks what the engine
 * is told back. Each request ends in one loadComplete or loadError engine call. results() rebuilds
 * the order of those calls from EngineLog, and result(n) polls until the n-th exists. start()
 * launches the game and then clears the log, so each test counts its results from one.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import engine.EngineLog;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import standin.server.GameData;

public class EngineHttpTest extends GameJobTestSupport {
    /**
     * Empty header names and values, for requests sent with no extra headers.
     */
    private static final String[] NONE = {};

    @Before
    public void start() throws Exception {
        startGame();
        // Cleared after startGame so that anything the engine logged while the game started is not
        // counted as a result.
        EngineLog.clear();
    }

    /** The engine's loadComplete and loadError calls, in order. */
    private static List<EngineLog.Call> results() {
        // calls() gives every call as text in order, while calls(name) gives the Call objects of
        // one name. Walking the text and taking the next object of the matching name, with its own
        // counter c or e, interleaves both kinds in call order. For example, texts loadError,
        // loadComplete, loadError yield error[0], complete[0], error[1].
        List<String> order = EngineLog.calls();
        List<EngineLog.Call> complete = EngineLog.calls("loadComplete");
        List<EngineLog.Call> error = EngineLog.calls("loadError");
        List<EngineLog.Call> out = new ArrayList<>();
        int c = 0, e = 0;
        for (String call : order)
            if (call.startsWith("loadComplete("))
                out.add(complete.get(c++));
            else if (call.startsWith("loadError("))
                out.add(error.get(e++));
        return out;
    }

    /** Waits for the engine's count-th HTTP result. */
    private static EngineLog.Call result(int count) throws InterruptedException {
        // The deadline is 15 s, polled every 20 ms; if it passes with fewer results, get(count -
        // 1) throws IndexOutOfBoundsException and the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (results().size() < count && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return results().get(count - 1);
    }

    @Test
    public void engineRequestsStoreAndFetchDataFollowARedirectAndRetryATimeout() throws Exception {
        byte[] save = "{\"level\":7,\"medals\":[1,2]}".getBytes(StandardCharsets.UTF_8);

        NetworkController.setServerData("https://game-data.example/data/rider-7", save,
                new String[] {"Content-Type", "X-Player"}, new String[] {"application/json", "rider-7"}, "PUT");
        EngineLog.Call stored = result(1);
        assertEquals("loadComplete", stored.name);
        assertArrayEquals(save, (byte[]) stored.args[0]);
        // The second argument is the byte count: 26 for this text.
        assertEquals(save.length, stored.args[1]);
        assertEquals(List.of("rider-7"), GameData.stored("rider-7").headers.get("X-player"));

        // The moved path holds no data of its own, so getting the saved bytes back shows the
        // redirect was followed.
        NetworkController.getServerData("https://game-data.example/moved/rider-7", new String[] {"Accept"},
                new String[] {"application/json"}, "GET");
        assertArrayEquals(save, (byte[]) result(2).args[0]);

        // The server holds off its next two answers; the third result still carries the saved
        // bytes, so the GET went on past them.
        GameData.busy(2);
        NetworkController.getServerData("https://game-data.example/data/rider-7", NONE, NONE, "GET");
        assertArrayEquals(save, (byte[]) result(3).args[0]);

        NetworkController.getServerData("https://game-data.example/data/rider-8", NONE, NONE, "GET");
        // For an unknown rider the error carries the HTTP status.
        assertEquals("loadError(404)", result(4).toString());
    }

    @Test
    public void cancelStopsAWaitingRequestAndReportsIt() throws Exception {
        NetworkController.getServerData("https://game-data.example/wait/rider-9", NONE, NONE, "GET");
        // Waits until the server is holding the GET, so the cancel reaches a request in flight.
        for (long end = System.currentTimeMillis() + 15000; GameData.waiting() == 0 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        NetworkController.cancel();
        result(2);
        NetworkController.setServerData("https://game-data.example/data/rider-9", new byte[] {1}, NONE, NONE, "PUT");
        result(3);
        // The pause lets any late result arrive, so the list below shows that exactly these three
        // came.
        Thread.sleep(300);

        assertEquals("[loadError(0), loadError(0), loadComplete([1], 1)]", results().toString());
    }

    @Test
    public void md5IsTheLowercaseHexDigestOfAllTheTextsBytes() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NetworkController.getmd5Code("abc"));
        // Text with multi-byte UTF-8 characters, digested directly; each byte becomes two
        // lowercase hex digits through %02x.
        byte[] digest = MessageDigest.getInstance("MD5").digest("Fahrer Jürgen 骑手".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), NetworkController.getmd5Code("Fahrer Jürgen 骑手"));
    }

    @Test
    public void aSetWhileAGetWaitsLeavesTheGetItsOwnAnswer() throws Exception {
        NetworkController.getServerData("https://game-data.example/wait/rider-5", NONE, NONE, "GET");
        for (long end = System.currentTimeMillis() + 15000; GameData.waiting() == 0 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        // The set goes to a path the server answers with 404 while the GET is still held.
        NetworkController.setServerData("https://game-data.example/none/rider-5", new byte[] {1}, NONE, NONE, "PUT");
        Thread.sleep(500);
        // A direct PUT outside the controller stores [5, 7], which the held GET then receives.
        HttpURLConnection put = (HttpURLConnection) new URL("https://game-data.example/data/rider-5").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(new byte[] {5, 7});
        assertEquals(200, put.getResponseCode());
        result(2);

        // Sorted because the two requests end in no fixed order. What it checks is that the GET
        // got the bytes and the set got the 404, not the other way round.
        assertEquals(List.of("loadComplete([5, 7], 2)", "loadError(404)"),
                results().stream().map(Object::toString).sorted().collect(Collectors.toList()));
    }
}
