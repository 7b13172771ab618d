/*
 * Runs a repeating tick on the main looper every period seconds while started, advancing each
 * registered task's tick count and elapsed seconds and calling its onTick. Each tick and each
 * phase notice iterates a copy of its list, so callbacks may add or remove entries mid-pass. start
 * and stop do nothing when already in the wanted state, so listeners hear START or STOP only on a
 * real change.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticks every period seconds on the main thread and hands each tick to its tasks; listeners hear
 * when it starts and stops.
 */
public class CountdownTimer {
    public enum Phase {START, STOP}

    public interface Listener {
        void onPhase(Phase phase);
    }

    /**
     * onTick(forward, tick count, seconds since the task was added, seconds of this tick).
     */
    public abstract static class CountdownTask {
        protected final long threshold;
        /**
         * ticks and seconds are reset by addTask and advanced only by the timer's tick.
         */
        private long ticks;
        private long seconds;

        public CountdownTask(long threshold) {
            this.threshold = threshold;
        }

        /**
         * forward is always true from this timer. With period 5, the third tick passes index 3,
         * total 15 and tick 5.
         */
        public abstract void onTick(boolean forward, long index, long total, long tick);
    }

    /**
     * A task that keeps its own count of elapsed seconds.
     */
    public abstract static class Ticker extends CountdownTask {
        protected long elapsed;

        public Ticker(int threshold) {
            super(threshold);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CountdownTask> tasks = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private int period;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            for (CountdownTask task : new ArrayList<>(tasks)) {
                // A task removed by an earlier task's onTick in this same pass is skipped instead
                // of being ticked from the copy.
                if (!tasks.contains(task)) continue;
                task.ticks++;
                task.seconds += period;
                task.onTick(true, task.ticks, task.seconds, period);
            }
            // running is checked again because a task's onTick may have called stop, and an
            // unconditional repost would undo that stop.
            if (running) handler.postDelayed(this, period * 1000L);
        }
    };

    public CountdownTimer(int period) {
        // Periods below one second are raised to 1, so 0 or a negative value never schedules a
        // zero-delay loop.
        this.period = Math.max(1, period);
    }

    public void addTask(CountdownTask task) {
        // Re-adding a task that is already present restarts its counts without adding it twice.
        task.ticks = 0;
        task.seconds = 0;
        if (!tasks.contains(task)) tasks.add(task);
    }

    public void removeTask(CountdownTask task) {
        tasks.remove(task);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void start(int period) {
        // A period passed while already running is ignored, and the current schedule keeps the old
        // period.
        if (!running) this.period = Math.max(1, period);
        start();
    }

    public void start() {
        if (running) return;
        running = true;
        // The first tick comes one full period after start, not immediately.
        handler.postDelayed(tick, period * 1000L);
        notifyPhase(Phase.START);
    }

    public void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(tick);
        notifyPhase(Phase.STOP);
    }

    /**
     * Stops and drops every task and listener.
     */
    public void shutdown() {
        // stop runs before the clears so listeners still hear STOP.
        stop();
        tasks.clear();
        listeners.clear();
    }

    private void notifyPhase(Phase phase) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onPhase(phase);
        }
    }
}
