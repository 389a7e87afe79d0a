/*
 * Tests Http against a local HttpServer that the class starts once and shares across tests. It
 * covers file download, the rules on starting again, the pause/resume/cancel state machine, idling
 * while paused, and multipart upload. /file always returns CONTENT, and any other path echoes the
 * request body, so each test checks what was sent or received against known bytes. Robolectric
 * runs the tests so that Handler, Looper and Message work on the JVM. The server thread writes
 * uploadPath, and the upload test reads it once the reply has come back.
 */
package cn.renrador.client.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.client.ServerCalls;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Ten thousand bytes, all 'x' once startServer has filled them: every /file response and every
     * download assertion uses this array.
     */
    private static final byte[] CONTENT = new byte[10000];
    private static HttpServer server;
    private static String base;
    /**
     * Path of the latest request, written on the server's thread and read by
     * multipartPostSendsFieldsAndFiles after the reply.
     */
    private static String uploadPath;

    /** A server of the test's own: /file serves CONTENT, /upload echoes the request's body. */
    @BeforeClass
    public static void startServer() throws Exception {
        Arrays.fill(CONTENT, (byte) 'x');
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            uploadPath = x.getRequestURI().getPath();
            // Only the exact path /file gets CONTENT; /upload and every other path get their own
            // body back.
            byte[] body = uploadPath.equals("/file") ? CONTENT : x.getRequestBody().readAllBytes();
            x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // A fixed length is declared; for an empty echoed body, a length of 0 would make
            // HttpServer send the response chunked.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Records callback names in arrival order. The list is synchronized because callbacks come
     * from the worker thread while the test thread polls its size.
     */
    static class Events extends Http.StateChangeListenerAdapter {
        final List<String> names = Collections.synchronizedList(new ArrayList<>());

        @Override public void onStart() { names.add("start"); }
        @Override public void onCompleted() { names.add("completed"); }
        @Override public void onError(Throwable throwable) { names.add("error"); }
        @Override public void onPause() { names.add("pause"); }
        @Override public void onResume() { names.add("resume"); }
        @Override public void onCancel() { names.add("cancel"); }
    }

    /**
     * The single worker runs getFile's task; shutdown followed by awaitTermination waits up to 10
     * seconds for it, and the assertTrue fails the test if it timed out.
     */
    private static void download(Http http) throws InterruptedException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        http.getFile(executor, false);
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void getFileWritesTheUrlIntoTheFile() throws Exception {
        Http http = new Http();
        Events events = new Events();
        http.stateChangeListener = events;
        http.url = base + "/file";
        http.file = File.createTempFile("download", ".bin");
        download(http);

        // Exactly start then completed: no pause, resume or error events for a plain download.
        assertEquals(Arrays.asList("start", "completed"), events.names);
        assertEquals(Http.STATE_COMPLETED, http.state);
        assertEquals(CONTENT.length, http.readBytes);
        assertArrayEquals(CONTENT, Files.readAllBytes(http.file.toPath()));
    }

    @Test
    public void getFileRefusesNoUrlAndASecondStartUntilReset() throws Exception {
        Http http = new Http();
        // Runnable::run would run the task inline, so the exception must come from getFile's own
        // check that a URL is set.
        assertThrows(IllegalStateException.class, () -> http.getFile(Runnable::run, false));

        http.url = base + "/file";
        download(http);
        assertThrows(IllegalStateException.class, () -> http.getFile(Runnable::run, false));

        // The URL is assigned again after reset before the second, successful download.
        http.reset();
        http.url = base + "/file";
        download(http);
        assertEquals(Http.STATE_COMPLETED, http.state);
        assertArrayEquals(CONTENT, Files.readAllBytes(http.file.toPath()));
    }

    @Test
    public void pauseResumeAndCancelActOnlyInTheirStates() {
        Http http = new Http();
        Events events = new Events();
        http.stateChangeListener = events;
        // In STATE_INIT all three calls must be ignored: state stays INIT and no event is
        // recorded.
        http.pause();
        http.resume();
        http.cancel();
        assertEquals(Http.STATE_INIT, http.state);

        // Setting the state directly stands in for an active read, without any network. Trace:
        // resume is ignored while reading, pause adds "pause", the second pause is ignored, resume
        // adds "resume", and cancel adds "cancel". The three calls after cancel add nothing, and
        // cancel from PAUSED adds the second "cancel".
        http.state = Http.STATE_READING;
        http.resume();
        http.pause();
        http.pause();
        assertEquals(Http.STATE_PAUSED, http.state);
        http.resume();
        assertEquals(Http.STATE_READING, http.state);
        http.cancel();
        assertEquals(Http.STATE_CANCELLED, http.state);
        http.pause();
        http.resume();
        http.cancel();

        http.state = Http.STATE_PAUSED;
        http.cancel();
        assertEquals(Http.STATE_CANCELLED, http.state);
        assertEquals(Arrays.asList("pause", "resume", "cancel", "cancel"), events.names);
    }

    @Test
    public void aPausedDownloadIdlesAndResumes() throws Exception {
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        // Runs once with getFile and once with getText, so both paths must idle while paused.
        for (boolean text : new boolean[] {false, true}) {
            Http http = new Http();
            Events events = new Events();
            http.stateChangeListener = events;
            http.url = base + "/file";
            Thread[] worker = new Thread[1];
            // Each task gets its own Thread, kept in worker[0] so its CPU time can be read and it
            // can be joined.
            Executor executor = r -> (worker[0] = new Thread(r)).start();
            if (text) http.getText(executor, false); else http.getFile(executor, false);
            http.pause();
            while (events.names.size() < 2) Thread.sleep(5); // pause, then start or error
            // CPU time over 300 ms of wall time must stay under 100,000,000 ns (100 ms), so a
            // paused worker must wait rather than spin.
            long busy = cpu.getThreadCpuTime(worker[0].getId());
            Thread.sleep(300);
            busy = cpu.getThreadCpuTime(worker[0].getId()) - busy;
            assertTrue("paused worker spent " + busy + " ns of CPU", busy < 100_000_000L);
            http.resume();
            // Waits up to 10 seconds for the resumed transfer; the state and byte count below show
            // whether it finished.
            worker[0].join(10000);
            assertEquals(Http.STATE_COMPLETED, http.state);
            assertEquals(CONTENT.length, http.readBytes);
        }
    }

    @Test
    public void multipartPostSendsFieldsAndFiles() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        // Non-ASCII text in both the field and the file checks that UTF-8 survives the multipart
        // encoding and the echo.
        Files.write(file.toPath(), "file bytes 文件".getBytes(UTF_8));
        HashMap<String, String> params = new HashMap<>();
        params.put("title", "标题 one");
        HashMap<String, File> files = new HashMap<>();
        files.put("video", file);
        Message reply = (Message) ServerCalls.call(r -> Http.post(Executors.newSingleThreadExecutor(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because Android recycles the original once
                // handleMessage returns; value and finished are read back through r after
                // ServerCalls.call returns.
                r.value = Message.obtain(msg);
                r.finished = true;
            }
        }, base + "/upload", params, files)).value;

        assertEquals(Http.MESSAGE_WHAT_OK, reply.what);
        String echo = reply.obj.toString();
        assertEquals("/upload", uploadPath);
        assertTrue(echo, echo.contains("name=\"title\"") && echo.contains("标题 one"));
        // Checks the part headers: a plain name for the field, and name plus the temp file's name
        // as filename for the file.
        assertTrue(echo, echo.contains("name=\"video\"; filename=\"" + file.getName() + "\"") && echo.contains("file bytes 文件"));
    }
}
