/*
 * Runs the system ping command on a background thread and reports each result to Observers on the
 * main thread. A reply reports its round-trip time in whole milliseconds, total packet loss or
 * exit code 2 reports PING_FAILED, and the end of the loop reports PING_STOPPED. Times and both
 * negative constants travel in one int, Message.what. start replaces any running task with a new
 * one, and stop sets a flag that is checked between output lines and between ping runs.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingMonitor extends Observable {
    static final int PING_FAILED = -1;
    static final int PING_STOPPED = -2;

    /**
     * Volatile because start replaces it on the caller's thread while the running task compares
     * pinger with itself on its own thread.
     */
    private volatile PingTask pinger = new PingTask();
    /**
     * setChanged must come first, since Observable.notifyObservers does nothing unless the object
     * is marked changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            int state = msg.what;

            setChanged();
            notifyObservers(state);
        }
    };

    private void postState(int state) {
        handler.sendEmptyMessage(state);
    }

    private boolean isValidHost(String host) {
        // Rejects an empty host and the literal "0".
        return ArrayChecks.allNotEmpty(host) && !"0".equals(host);
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    private void destroyQuietly(Process process) {
        if (process == null) {
            return;
        }

        try {
            process.destroy();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gives -1 for a null process or any failure while waiting.
     */
    private int waitForExit(Process process) {
        if (process == null) {
            return -1;
        }

        try {
            process.waitFor();
            return process.exitValue();
        } catch (Throwable ignored) {
        }

        return -1;
    }

    private void sleepQuietly(long time, TimeUnit unit) {
        try {
            unit.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void start(String host) {
        if (isValidHost(host)) {
            // Each call stops the running task and starts a new thread with a task of its own.
            pinger.stopTask();
            pinger = new PingTask();
            pinger.restart(host);
            new Thread(pinger).start();
        }
    }

    void stop() {
        pinger.stopTask();
    }

    public void setPaused(boolean paused) {
        // Stops only when pausing with no observers left; unpausing does nothing here.
        if (paused && countObservers() == 0) {
            stop();
        }
    }

    private class PingTask implements Runnable {
        /**
         * Ten pings one second apart with a ten-second deadline per run; the loop in run starts a
         * new run afterwards.
         */
        private static final String PING_COMMAND = "ping -c 10 -i 1 -w 10 ";
        private static final String PACKET_LOSS_MESSAGE = "100% packet loss";

        private final Pattern timePattern = Pattern.compile("time=(\\S+)");

        private String host = null;
        private volatile boolean stopped = false;

        private void parseOutput(InputStream inputStream) throws Exception {
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while (!stopped && (line = in.readLine()) != null) {
                Matcher matcher = timePattern.matcher(line);
                if (matcher.find()) {
                    String timeInMilliseconds = matcher.group(1);
                    if (timeInMilliseconds == null) {
                        continue;
                    }

                    // Example: "time=12.7 ms" captures "12.7", which is truncated to 12.
                    int intTimeInMilliseconds =
                            Double.valueOf(timeInMilliseconds).intValue();
                    postState(intTimeInMilliseconds);
                } else if (line.contains(PACKET_LOSS_MESSAGE)) {
                    postState(PING_FAILED);
                    break;
                }
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                InputStream inputStream = null;
                Process ping = null;
                try {
                    String command = PING_COMMAND + host;
                    ping = Runtime.getRuntime().exec(command);

                    // Read the ping output.
                    inputStream = ping.getInputStream();
                    parseOutput(inputStream);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                    // Stops pinging after an unexpected failure.
                    break;
                } finally {
                    closeQuietly(inputStream);
                    destroyQuietly(ping);

                    // An exit code of 2 gets a three-second wait instead of one.
                    int retVal = waitForExit(ping);
                    if (retVal == 2) {
                        // Reports the failure and waits longer before the next try.
                        postState(PING_FAILED);
                        sleepQuietly(3, TimeUnit.SECONDS);
                    } else {
                        // Waits for a second to prevent stuffing.
                        sleepQuietly(1, TimeUnit.SECONDS);
                    }
                }
            }

            // Posted once, whether the loop ended by stop or by an exception, unless a newer task
            // has replaced this one.
            if (pinger == this) {
                postState(PING_STOPPED);
            }
        }

        void restart(String host) {
            this.host = host;
            this.stopped = false;
        }

        void stopTask() {
            // Quits at the next read failed of the current spawned ping.
            this.stopped = true;
        }
    }
}
