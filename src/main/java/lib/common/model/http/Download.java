/*
 * Resumable HTTP download that writes a response body into a caller's stream, with the transport
 * left to subclasses through the request, header and stream hooks. prepare sends the request,
 * asking for a byte range when resuming, records the total length and opens the buffered body.
 * start calls prepare when needed, then copies 8K chunks until the body ends or stop is called. An
 * optional listener gets timed progress updates on a given timer, plus finish or error calls.
 * state moves from created to prepared, started and stopped.
 */
package lib.common.model.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import lib.common.util.ConsoleUtil;

public abstract class Download {

    private static final int BUF_SIZE = 8 * 1024; // 8K

    private static final int STATE_CREATED = 0;
    private static final int STATE_PREPARED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPED = 3;

    private BufferedInputStream bis;
    private OutputStream out;
    private String url;
    /**
     * Bytes written so far, counting the start offset given to the constructor. A later prepare
     * resumes from here.
     */
    private long currentPos;
    /**
     * Total size of the resource, or 0 when the headers give none.
     */
    private long length;
    private int state;
    /**
     * Volatile so that a stop() from another thread is seen by the copy loop in start, which holds
     * the lock meanwhile.
     */
    private volatile boolean stop;
    private DownloadListener listener;
    private Timer timer;

    protected Download(String url, long startPos, OutputStream out) {
        this.url = url;
        currentPos = startPos;
        // Stays true until start begins copying.
        stop = true;
        this.out = out;
    }

    private void setState(int state) {
        this.state = state;

        String s;
        switch (state) {
            case STATE_PREPARED:
                s = "PREPARED";
                break;

            case STATE_STARTED:
                s = "STARTED";
                break;

            case STATE_STOPPED:
                s = "STOPPED";
                break;

            default:
                s = "CREATED";
                break;
        }
        ConsoleUtil.debug(getClass(), String.format("download state: %s(%s)", s, url));
    }

    /**
     * Prefers the part after the slash in Content-Range, e.g. "bytes 100-999/1000" gives 1000.
     * Otherwise it falls back to Content-Length, or to 0 when neither header is sent.
     */
    private long getTotalLength() {
        String contentRange = getHeader("Content-Range");
        if (contentRange != null) {
            int i = contentRange.indexOf("/");
            if (i != -1) {
                String len = contentRange.substring(i + 1);
                if (len.length() > 0) {
                    return Long.parseLong(len);
                }
            }
        }

        String contentLength = getHeader("Content-Length");
        return contentLength != null ? Long.parseLong(contentLength) : 0;
    }

    /**
     * Returns false only when the resource is already fully written. An error status still returns
     * true, with out closed and nulled, so start copies nothing.
     */
    public synchronized boolean prepare() throws IOException {
        if (currentPos != 0) {
            // Example: resuming at 500 sends "bytes=500-". A fresh download sends no range.
            setHeader("RANGE", "bytes=" + currentPos + "-");
        }
        doGet(url);
        //获取状态码
        int statusCode = getStatusCode();

        if (statusCode < 300) {
            length = getTotalLength();
            // An unknown length (0) is read to the end of the body.
            if (length > 0 && currentPos >= length) {
                if (listener != null) {
                    listener.onFinish();
                }
                return false;
            }
            bis = new BufferedInputStream(getInputStream(), BUF_SIZE);
            // A server that ignores the Range answers with the whole body, so the part already
            // written is read past.
            if (statusCode != HttpURLConnection.HTTP_PARTIAL) {
                // Example: with currentPos 500 and a 200 reply, 500 bytes are read one at a time
                // and dropped.
                for (long i = 0; i < currentPos && bis.read() != -1; i++) ;
            }
        } else {
            // Error status: the output is closed and dropped, so the null check in start skips
            // copying.
            out.close();
            out = null;
            if (listener != null) {
                listener.onError(statusCode);
            }
        }
        release();

        setState(STATE_PREPARED);
        return true;
    }

    /**
     * Runs the whole copy on the calling thread and holds the lock until it ends. Returns false
     * when prepare finds the file complete, and true once a prepared state is reached.
     */
    public synchronized boolean start() throws IOException {
        boolean prepared = false;

        // A created or stopped download is requested again, and a stopped one resumes from
        // currentPos.
        if (state == STATE_CREATED || state == STATE_STOPPED) {
            prepared = prepare();
        }

        if (state == STATE_PREPARED) {
            // After an error status out is null, so nothing is copied and the state stays
            // prepared.
            if (bis != null && out != null) {
                setState(STATE_STARTED);

                stop = false;
                TimerTask tt = null;
                if (listener != null) {
                    tt = new TimerTask() {

                        @Override
                        public void run() {
                            listener.onUpdate(currentPos, length);
                        }
                    };
                    // Needs the timer passed to setListener. Progress is reported at once and then
                    // every notifyInterval milliseconds.
                    timer.schedule(tt, 0, listener.notifyInterval);
                }

                byte[] buffer = new byte[BUF_SIZE];
                try {
                    for (; ; ) {
                        if (stop) {
                            break;
                        }
                        int i = bis.read(buffer);
                        if (i > 0) {
                            out.write(buffer, 0, i);
                            currentPos += i;
                        } else {
                            // With a non-empty buffer, read gives -1 only at the end of the body.
                            break;
                        }
                    }
                } finally {
                    // Also when a read or write throws, the progress updates end and the body is closed.
                    if (tt != null) {
                        tt.cancel();
                    }
                    bis.close();
                }

                out.flush();

                if (listener != null) {
                    // The output is closed and onFinish is called only with a listener and only
                    // when the body ended rather than a stop. After a stop, out stays open for a
                    // later start to resume into.
                    if (!stop) {
                        out.close();
                        out = null;
                        listener.onFinish();
                    }
                }
                setState(STATE_STOPPED);
            }
            prepared = true;
        }

        return prepared;
    }

    /**
     * The timer is needed whenever a listener is set, since start schedules progress updates on
     * it.
     */
    public void setListener(DownloadListener listener, Timer timer) {
        this.listener = listener;
        this.timer = timer;
    }

    /**
     * Only sets the flag. The copy loop ends after its current read and write, and start then
     * moves the state to stopped.
     */
    public void stop() {
        stop = true;
    }

    public long getLength() {
        return length;
    }

    public long getCurrentPosition() {
        return currentPos;
    }

    public boolean isDownloading() {
        return state == STATE_STARTED;
    }

    //请求下载
    protected abstract void doGet(String url) throws IOException;

    //释放获取到连接
    protected abstract void release();

    //获取状态码
    protected abstract int getStatusCode() throws IOException;

    //获取响应数据流
    protected abstract InputStream getInputStream() throws IOException;

    //设置请求头 比如range等
    protected abstract void setHeader(String name, String value);

    //通过name 返回head中的信息
    protected abstract String getHeader(String name);

    /**
     * A non-static inner class, so each listener is created against a Download instance.
     * notifyInterval is the period in milliseconds between onUpdate calls.
     */
    public abstract class DownloadListener {

        private int notifyInterval;

        public DownloadListener(int notifyInterval) {
            this.notifyInterval = notifyInterval;
        }

        protected abstract void onUpdate(long currentPos, long total);

        protected abstract void onFinish();

        protected abstract void onError(int statusCode);
    }

}
