// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs tasks on real timers, off the caller's thread. */
public class Scheduler {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Velocity task");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Ignores the plugin; Velocity ties each task to the plugin that scheduled it.
     */
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder(runnable);
    }

    public class TaskBuilder {
        private final Runnable runnable;
        private long delayMillis;
        private long repeatMillis;

        TaskBuilder(Runnable runnable) { this.runnable = runnable; }

        public TaskBuilder delay(long time, TimeUnit unit) {
            delayMillis = unit.toMillis(time);
            return this;
        }

        public TaskBuilder repeat(long time, TimeUnit unit) {
            repeatMillis = unit.toMillis(time);
            return this;
        }

        /**
         * Returns nothing, where Velocity returns a ScheduledTask that can cancel the task.
         */
        public void schedule() {
            if (repeatMillis > 0) {
                executor.scheduleAtFixedRate(runnable, delayMillis, repeatMillis, TimeUnit.MILLISECONDS);
            } else {
                executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
            }
        }
    }
}
