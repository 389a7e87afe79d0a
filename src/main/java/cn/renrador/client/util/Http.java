/*
 * Performs the client's network I/O off the calling thread. An instance streams one GET into a
 * file or a StringBuilder on an Executor; its volatile state field lets other threads pause,
 * resume or cancel the read loop, and StateChangeListener reports progress. The static getJson and
 * post helpers each run one request and deliver either the response text as MESSAGE_WHAT_OK or the
 * exception as MESSAGE_WHAT_ERROR to an Android Handler such as the response handlers. To use an
 * instance, set url and any optional fields, call getFile or getText once from STATE_INIT, and
 * call reset before reusing it.
 */
package cn.renrador.client.util;

import android.os.Handler;
import android.os.Message;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Http {
    /**
     * Progress callbacks for an instance download. onStart, onReading, onCompleted and onError run
     * on the executor thread, while onPause, onResume and onCancel run on whichever thread calls
     * pause, resume or cancel.
     */
    public interface StateChangeListener {
        /**
         * readChars counts bytes for getFile, and for getText the characters of one line without
         * its separator.
         */
        void onReading(int readChars);

        void onCompleted();

        void onError(Throwable throwable);

        void onStart();

        void onPause();

        void onResume();

        void onCancel();

    }

    /**
     * Default listener: onReading does nothing, and each other callback only passes the call to
     * L.t, along with the throwable for onError. Subclasses override what they need and may call
     * super first.
     */
    public static class StateChangeListenerAdapter implements StateChangeListener {
        @Override
        public void onReading(int readChars) {

        }

        @Override
        public void onCompleted() {
            L.t();
        }

        @Override
        public void onError(Throwable throwable) {
            L.t(throwable);
        }

        @Override
        public void onStart() {
            L.t();
        }

        @Override
        public void onPause() {
            L.t();
        }

        @Override
        public void onResume() {
            L.t();
        }

        @Override
        public void onCancel() {
            L.t();
        }
    }

    /**
     * Lifecycle: INIT moves to READING on getFile or getText, and READING and PAUSED swap through
     * pause and resume. Either can end in CANCELLED, end of stream turns READING into COMPLETED,
     * and only reset returns to INIT. An exception leaves the state where it was.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_READING = STATE_INIT + 1;
    public static final int STATE_PAUSED = STATE_READING + 1;
    public static final int STATE_CANCELLED = STATE_PAUSED + 1;
    public static final int STATE_COMPLETED = STATE_CANCELLED + 1;
    public String url;
    public StringBuilder stringBuilder;
    public File file;
    /**
     * Stays -1 until the connection answers, and stays -1 afterwards when the server sends no
     * Content-Length, because getContentLength returns -1 in that case.
     */
    public int size = -1; //content size, bytes
    /**
     * Connect timeout in milliseconds for getFile and getText; it is 5000 unless changed before
     * the call.
     */
    public int connectionTimeout = CONNECTION_TIMEOUT;
    /**
     * Read timeout in milliseconds. The default 0 makes HttpURLConnection wait indefinitely, which
     * also delays a cancel until data arrives.
     */
    public int readTimeout;
    /**
     * In getText this counts line characters, so line separators and multi-byte encoding are not
     * reflected.
     */
    public int readBytes; //current read length, bytes
    /**
     * Volatile because the worker thread reads it in its loop while pause, resume, cancel and
     * reset write it from other threads.
     */
    public volatile int state;
    public StateChangeListener stateChangeListener;

    //<util>
    public void getFile(Executor executor, final boolean append) {
        // Downloads url into file on the executor, appending when append is true and overwriting
        // otherwise. With no file set, a random UUID name in java.io.tmpdir is used. The checks
        // and field resets run on the calling thread, so an IllegalStateException is thrown there.
        L.t("url=" + url, "file=" + file, "append=" + append);
        if (url == null) {
            throw new IllegalStateException("url为null。");
        }
        if (state != STATE_INIT) {
            throw new IllegalStateException("getFile()方法应在初始状态下调用。");
        }
        if (file == null) {
            file = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        }

        // state becomes READING before the task is queued, so pause or cancel already act before
        // the connection opens.
        state = STATE_READING;
        size = -1;
        readBytes = 0;
        //wait for old task
        while (running) ;
        // running is cleared only in the worker's finally, so the spin above blocks the calling
        // thread until any earlier task on this instance, one begun before a reset, has finished.
        running = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(connectionTimeout);
                    conn.setDoInput(true);
                    conn.setReadTimeout(readTimeout);
                    conn.connect();

                    size = conn.getContentLength();
                    InputStream input = conn.getInputStream();
                    FileOutputStream output = new FileOutputStream(file, append);

                    // onStart fires only after the connection and the output file are open, so a
                    // failure to connect reaches onError with no onStart.
                    if (stateChangeListener != null) {
                        stateChangeListener.onStart();
                    }

                    try {
                        int currentReadBytes;
                        byte[] buffer = new byte[4096];
                        while (true) {
                            // While paused the loop polls every 10 ms without reading. Cancel and
                            // reset are noticed only between reads of up to 4096 bytes.
                            if (state == STATE_PAUSED) {
                                Thread.sleep(10);
                                continue;
                            } else if (state == STATE_READING) {
                                currentReadBytes = input.read(buffer);
                                // read returns -1 at end of stream, and control then drops to the
                                // completion check below.
                                if (currentReadBytes < 0) {
                                } else {
                                    output.write(buffer, 0, currentReadBytes);
                                    readBytes += currentReadBytes;
                                    if (stateChangeListener != null) {
                                        stateChangeListener.onReading(currentReadBytes);
                                    }
                                    continue;
                                }
                            }//end of checking state==STATE_READING

                            // Only a download that is still READING becomes COMPLETED. A cancelled
                            // or reset one leaves the loop here without onCompleted.
                            if (state == STATE_READING) {
                                state = STATE_COMPLETED;
                                if (stateChangeListener != null) {
                                    stateChangeListener.onCompleted();
                                }
                            } //end of checking state==STATE_READING
                            break;
                        }//end of while loop

                    } finally {
                        //flush
                        output.flush();

                        //close
                        try {
                            // Each close and the sync are guarded separately, so one failure does
                            // not skip the rest. The sync asks the OS to commit the file to
                            // storage before it is closed.
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //force write
                        try {
                            output.getFD().sync();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //close
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (stateChangeListener != null) {
                        stateChangeListener.onError(e);
                    }

                } finally {
                    //close
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Cleared in finally so that a later getFile or getText waiting in its spin
                    // loop can proceed even after an error.
                    running = false;
                }
            }
        });
    }

    /**
     * Reads url as UTF-8 text into stringBuilder line by line on the executor. Unless append is
     * true the builder is cleared first, but only after the connection opens. The preconditions
     * and the wait for an earlier task match getFile.
     */
    public void getText(Executor executor, final boolean append) {
        L.t("url=" + url);
        if (url == null) {
            throw new IllegalStateException("url为null。");
        }
        if (state != STATE_INIT) {
            throw new IllegalStateException("getText()方法应在初始状态下调用。");
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }

        state = STATE_READING;
        size = -1;
        readBytes = 0;
        //wait for old task
        while (running) ;
        running = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(connectionTimeout);
                    conn.setDoInput(true);
                    conn.setReadTimeout(readTimeout);
                    conn.connect();

                    size = conn.getContentLength();
                    InputStream input = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(input), "UTF-8"));

                    String lineSeparator = System.getProperty("line.separator");
                    if (!append) {
                        stringBuilder.delete(0, stringBuilder.length());
                    }

                    if (stateChangeListener != null) {
                        stateChangeListener.onStart();
                    }

                    try {
                        int currentReadChars;
                        String line;

                        while (true) {
                            if (state == STATE_PAUSED) {
                                Thread.sleep(10);
                                continue;
                            } else if (state == STATE_READING) {
                                // readLine blocks until it has a full line or reaches end of
                                // stream, so a pause or cancel waits for the current line.
                                line = br.readLine();
                                if (line == null) {
                                } else {
                                    currentReadChars = line.length();
                                    // Each line gets the platform separator appended, so CRLF
                                    // endings are normalised and the last line always ends with a
                                    // separator. For example, the body "a\r\nb" becomes "a" + sep
                                    // + "b" + sep, and readBytes becomes 2.
                                    stringBuilder.append(line).append(lineSeparator);
                                    readBytes += currentReadChars;
                                    if (stateChangeListener != null) {
                                        stateChangeListener.onReading(currentReadChars);
                                    }
                                    continue;
                                }
                            }//end of checking state==STATE_READING

                            // As in getFile, only a transfer that is still reading completes; the
                            // whole text is then passed to L.t.
                            if (state == STATE_READING) {
                                state = STATE_COMPLETED;
                                if (stateChangeListener != null) {
                                    stateChangeListener.onCompleted();
                                }
                                L.t(stringBuilder);
                            } //end of checking state==STATE_READING
                            break;
                        }//end of while loop

                    } finally {

                        //close
                        try {
                            // Closing the reader also closes the wrapped connection stream.
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (stateChangeListener != null) {
                        stateChangeListener.onError(e);
                    }

                } finally {
                    //close
                    if (conn != null) {
                        conn.disconnect();
                    }
                    running = false;
                }
            }
        });
    }

    /**
     * Has an effect only while READING. The worker notices the change at its next loop check, and
     * onPause runs on the caller's thread.
     */
    public void pause() {
        L.t();
        if (state != STATE_READING) {
            return;
        }
        state = STATE_PAUSED;
        if (stateChangeListener != null) {
            stateChangeListener.onPause();
        }
    }

    /**
     * Has an effect only while PAUSED. The worker resumes reading at its next 10 ms poll.
     */
    public void resume() {
        L.t();
        if (state != STATE_PAUSED) {
            return;
        }
        state = STATE_READING;
        if (stateChangeListener != null) {
            stateChangeListener.onResume();
        }
    }

    /**
     * Works from READING or PAUSED. The worker leaves its loop at its next check, closes the
     * streams and skips onCompleted; bytes already written to the file stay there.
     */
    public void cancel() {
        L.t();
        if (state != STATE_READING && state != STATE_PAUSED) {
            return;
        }
        state = STATE_CANCELLED;
        if (stateChangeListener != null) {
            stateChangeListener.onCancel();
        }
    }

    /**
     * Returns the instance to INIT so that getFile or getText can run again; the listener,
     * timeouts and running flag are kept. If called during a transfer, the worker sees neither
     * READING nor PAUSED and stops quietly at its next check.
     */
    public void reset() {
        state = STATE_INIT;
        url = null;
        file = null;
        stringBuilder = null;
        size = -1;
        readBytes = 0;
    }

    //</util>

    //<static execute>

    public static void getJson(Executor executor, final String url, final Handler handler) {
        // Fetches url as text with a fresh instance. On completion it sends the whole body to
        // handler as MESSAGE_WHAT_OK, and on failure it sends the throwable as MESSAGE_WHAT_ERROR.
        // The instance is not returned, so the request cannot be paused or cancelled, and the body
        // carries the trailing line separators that getText adds.
        final StringBuilder stringBuilder = new StringBuilder();
        Http getter = new Http();
        getter.url = url;
        getter.stringBuilder = stringBuilder;
        getter.stateChangeListener = new StateChangeListenerAdapter() {
            @Override
            public void onCompleted() {
                super.onCompleted();
                String json = stringBuilder.toString();
                sendMessage(handler, MESSAGE_WHAT_OK, json);
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                sendMessage(handler, MESSAGE_WHAT_ERROR, throwable);
            }
        };
        getter.getText(executor, false);
    }

    /**
     * Sends data as the raw UTF-8 body of a POST and posts either the response text as
     * MESSAGE_WHAT_OK or the exception as MESSAGE_WHAT_ERROR. The HTTP status code is not
     * examined, so any body the server returns, error pages included, arrives as OK and is judged
     * by the handler's JSON parsing.
     */
    public static void post(Executor executor, final Handler handler, final String url, final String data){
        L.t("HTTP REQUEST POST", url + data.toString());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    // These keys set HttpClient's connect timeout (5000 ms) and socket read
                    // timeout (8000 ms), for this client only.
                    httpclient.getParams().setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
                    httpclient.getParams().setParameter("http.socket.timeout", SO_TIMEOUT);
                    HttpPost httppost = new HttpPost(url);

                    // The string is encoded to UTF-8 bytes up front and streamed as an entity with
                    // no content type set.
                    InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));

                    httppost.setEntity(new InputStreamEntity(is));

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    String message = EntityUtils.toString(entity);
                    L.t("HTTP RESPONSE POST", message);
                    // The message is sent before the entity is consumed and the connection manager
                    // is shut down, so the handler may run while cleanup is still in progress.
                    sendMessage(handler, MESSAGE_WHAT_OK, message);
                    entity.consumeContent();
                    httpclient.getConnectionManager().shutdown();

                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(handler, MESSAGE_WHAT_ERROR, e);
                }
            }
        });
    }

    /**
     * Same flow as the raw-body post, but the pairs are sent form-urlencoded in UTF-8. data must
     * not be null, because it is iterated for logging on the calling thread.
     */
    public static void post(final Executor executor, final Handler handler,
                            final String url, final List<BasicNameValuePair> data) {
        String log = url;
        for (BasicNameValuePair vp : data) {
            log += "\n" + vp.getName() + "=" + vp.getValue();
        }
        L.t("HTTP REQUEST POST", log);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
                    httpclient.getParams().setParameter("http.socket.timeout", SO_TIMEOUT);
                    HttpPost httppost = new HttpPost(url);
                    httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    String message = EntityUtils.toString(entity);
                    L.t("HTTP RESPONSE POST", message);
                    sendMessage(handler, MESSAGE_WHAT_OK, message);

                    entity.consumeContent();
                    httpclient.getConnectionManager().shutdown();

                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(handler, MESSAGE_WHAT_ERROR, e);
                }
            }
        });
    }

    /**
     * Sends a multipart POST in which each params entry becomes a UTF-8 text/plain part and each
     * files entry a binary part under its map key; either map may be null. The result is delivered
     * the same way as in the other post methods.
     */
    public static void post(final Executor executor, final Handler handler, final String url,
                            final HashMap<String, String> params, final HashMap<String, File> files) {
        String log = url;
        if (null != params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                log += "\n" + e.getKey() + "=" + e.getValue();
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> e : files.entrySet()) {
                log += "\n" + e.getKey() + "=" + e.getValue();
            }
        }
        L.t("HTTP REQUEST POST", log);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
                    httpclient.getParams().setParameter("http.socket.timeout", SO_TIMEOUT);
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    builder.setCharset(Charset.forName("UTF-8"));
                    if (params != null) {
                        // Text parts get an explicit UTF-8 content type so that non-ASCII values
                        // are encoded as UTF-8.
                        ContentType contentType = ContentType.create("text/plain", "UTF-8");
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            builder.addTextBody(entry.getKey(), entry.getValue(), contentType);
                        }
                    }
                    if (files != null) {
                        for (Map.Entry<String, File> entry : files.entrySet()) {
                            builder.addBinaryBody(entry.getKey(), entry.getValue());
                        }
                    }
                    HttpPost httppost = new HttpPost(url);
                    httppost.setEntity(builder.build());

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    String message = EntityUtils.toString(entity);
                    L.t("HTTP RESPONSE POST", message);
                    sendMessage(handler, MESSAGE_WHAT_OK, message);
                    entity.consumeContent();
                    httpclient.getConnectionManager().shutdown();

                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(handler, MESSAGE_WHAT_ERROR, e);
                }
            }
        });
    }

    //</static execute>

    //<handler message>

    public static final int MESSAGE_WHAT_OK = 1;
    /**
     * With OK, msg.obj holds the response text as a String; with ERROR it holds the Throwable. The
     * handlers call msg.obj.toString() on OK.
     */
    public static final int MESSAGE_WHAT_ERROR = 0;

    /**
     * obtainMessage takes a pooled Message aimed at handler, so the message is processed on that
     * handler's Looper thread rather than the executor thread.
     */
    private static void sendMessage(Handler handler, int what, Object obj) {
        Message msg = handler.obtainMessage(what, obj);
        handler.sendMessage(msg);
    }

    //</handler message>

    //<state>

    public volatile boolean running;

    //</state>

    //<static>

    public static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Socket read timeout in milliseconds, used only by the static post methods.
     * CONNECTION_TIMEOUT also sets the default connectionTimeout for instance downloads.
     */
    public static final int SO_TIMEOUT = 8000;

    //</static>
}
