/*
 * Checks ImmediateScheduler, the shared instance from getInstance. Direct tasks run on the calling
 * thread before scheduleDirect returns, a delayed one after blocking the caller for the delay. A
 * worker runs tasks scheduled from inside a running task only after that task returns: undelayed
 * ones in queue order first, delayed ones after. Disposing a task skips it, and disposing the
 * worker drops whatever is still pending and anything scheduled later.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.*;
import java.util.concurrent.TimeUnit;

import app.scheduling.ImmediateScheduler;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

public class HelperSchedulerTest {
    private final ImmediateScheduler scheduler = ImmediateScheduler.getInstance();
    private final List<String> runs = new ArrayList<>();

    @Test
    public void directTasksRunOnCallingThread() {
        Thread caller = Thread.currentThread();
        // Records "now" only if the task ran on the test's own thread.
        scheduler.scheduleDirect(() -> runs.add(Thread.currentThread() == caller ? "now" : "other"));
        long start = System.nanoTime();
        scheduler.scheduleDirect(() -> runs.add("later"), 50, TimeUnit.MILLISECONDS);
        // The delayed call returns only after at least 50 ms, with its task already run.
        assertTrue(System.nanoTime() - start >= 50_000_000);
        assertEquals(List.of("now", "later"), runs);
    }

    @Test
    public void workerRunsNestedTasksAfterInTimeThenQueueOrder() {
        Scheduler.Worker worker = scheduler.createWorker();
        worker.schedule(() -> {
            worker.schedule(() -> runs.add("delayed"), 30, TimeUnit.MILLISECONDS);
            worker.schedule(() -> runs.add("first"));
            Disposable removed = worker.schedule(() -> runs.add("removed"));
            worker.schedule(() -> {
                runs.add("second");
                worker.dispose();
                worker.schedule(() -> runs.add("after dispose"));
            });
            removed.dispose();
            runs.add("outer");
        });
        // "removed" was disposed before it ran; "second" disposed the worker, which dropped the
        // pending "delayed" and the later "after dispose".
        assertEquals(List.of("outer", "first", "second"), runs);

        Scheduler.Worker other = scheduler.createWorker();
        other.schedule(() -> {
            other.schedule(() -> runs.add("delayed"), 30, TimeUnit.MILLISECONDS);
            other.schedule(() -> runs.add("queued"));
        });
        // On a fresh worker "queued" runs before "delayed" although "delayed" was scheduled first.
        assertEquals(List.of("outer", "first", "second", "queued", "delayed"), runs);
    }
}
