package app.scheduling;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Executes work immediately on the current thread.
 */
public final class ImmediateScheduler extends Scheduler {
    /**
     * Single shared instance. The constructor is package-private, so other instances can still be
     * made within this package.
     */
    private static final ImmediateScheduler INSTANCE = new ImmediateScheduler();

    /* package */ ImmediateScheduler() {
    }

    public static ImmediateScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    public Disposable scheduleDirect(Runnable run) {
        // Runs the task on the calling thread before returning, so the caller is blocked for the
        // task's whole run.
        RxJavaPlugins.onSchedule(run).run();
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        try {
            unit.sleep(delay);
            RxJavaPlugins.onSchedule(run).run();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(e);
        }
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new ImmediateWorker();
    }

    /* package */ static final class ImmediateWorker extends Scheduler.Worker implements Disposable {
        /**
         * Ordered by TimedRunnable.compareTo: earlier time first, and equal times in the order
         * they were queued.
         */
        final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<>();
        /**
         * Counts enqueue calls not yet drained. Only the call that raises it from 0 runs the drain
         * loop.
         */
        private final AtomicInteger wip = new AtomicInteger();
        final AtomicInteger sequencer = new AtomicInteger();

        volatile boolean disposed;

        @Override
        public Disposable schedule(Runnable run) {
            return enqueue(run, now(TimeUnit.MILLISECONDS));
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            long execTime = now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);

            // The wait happens inside SleepingRunnable, so a delayed task blocks the draining
            // thread and every task queued behind it.
            return enqueue(new SleepingRunnable(run, this, execTime), execTime);
        }

        /**
         * Queues the task; the first caller drains the queue on the current thread
         * while later callers only get a handle that removes their task again.
         */
        Disposable enqueue(Runnable run, long execTime) {
            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }

            TimedRunnable timedRunnable = new TimedRunnable(run, execTime, sequencer.incrementAndGet());

            queue.add(timedRunnable);

            // A task that enqueues from inside the loop only adds to the queue and gets a removal
            // handle. Its work runs later in this same loop, never nested.
            if (wip.getAndIncrement() == 0) {
                int missed = 1;
                for (; ; ) {
                    if (disposed) {
                        // Disposal drops everything still pending. wip is not reset here, but once
                        // disposed, enqueue returns at its first check and never reads it.
                        queue.clear();
                        return EmptyDisposable.INSTANCE;
                    }

                    TimedRunnable polled = queue.poll();
                    if (polled == null) {
                        // Leaves only when no enqueue arrived since the last check. Example: two
                        // nested enqueues raise wip from 1 to 3. The first empty poll gives 3-1=2,
                        // so the loop goes on. The next gives 2-2=0, so it returns.
                        missed = wip.addAndGet(-missed);
                        if (missed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                    } else if (!polled.disposed) {
                        polled.action.run();
                    }
                }
            }

            // Reached only when another call is already draining.
            return Disposables.fromRunnable(new RemoveFromQueue(timedRunnable));
        }

        @Override
        public void dispose() {
            // Only sets the flag. A running task is not stopped; the drain loop clears the queue
            // on its next pass.
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        final class RemoveFromQueue implements Runnable {
            final TimedRunnable task;

            RemoveFromQueue(TimedRunnable task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.disposed = true;
                queue.remove(task);
            }
        }
    }

    /* package */ static final class SleepingRunnable implements Runnable {

        private final Runnable delegate;

        private final ImmediateWorker worker;

        private final long execTime;

        SleepingRunnable(Runnable delegate, ImmediateWorker worker, long execTime) {
            this.delegate = delegate;
            this.worker = worker;
            this.execTime = execTime;
        }

        @Override
        public void run() {
            // Checked before and after the wait, so disposal during the sleep also drops the task.
            if (worker.disposed) {
                return;
            }

            // Example: execTime 1500 and worker.now gives 1200, so it sleeps 300 ms. Zero or less
            // runs at once.
            long waitTime = execTime - worker.now(TimeUnit.MILLISECONDS);
            if (waitTime > 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    RxJavaPlugins.onError(ex);
                    return;
                }
            }
            if (!worker.disposed) {

                delegate.run();
            }
        }
    }

    /* package */ static final class TimedRunnable implements Comparable<TimedRunnable> {

        final Runnable action;

        final long time;
        final int sequence;

        volatile boolean disposed;

        /**
         * time is a boxed Long that is unboxed on assignment; null would throw
         * NullPointerException.
         */
        TimedRunnable(Runnable action, Long time, int sequence) {
            this.action = action;
            this.time = time;
            this.sequence = sequence;
        }

        /**
         * Orders by time first, then by the order in which the tasks were queued.
         */
        public int compareByTimeAndOrder(TimedRunnable that) {
            int timeCompare = Long.compare(time, that.time);
            if (timeCompare == 0) {
                return Integer.compare(sequence, that.sequence);
            }
            return timeCompare;
        }

        @Override
        public int compareTo(TimedRunnable that) {
            return compareByTimeAndOrder(that);
        }
    }
}
