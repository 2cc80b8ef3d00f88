/*
 * Keeps a fixed set of Task objects, all created up front, that move between two thread-safe
 * queues: idle and pending. The Acquirer hands out idle tasks and submits finished ones to
 * pending. The Reclaimer takes, inspects or returns pending tasks to idle, and recycle moves every
 * pending task back to idle in one step.
 */
package com.talbemex.dms.imported.pool;

import java.util.concurrent.LinkedBlockingQueue;

public class ObjectPool {

    private final LinkedBlockingQueue<Task> idle;
    private final LinkedBlockingQueue<Task> pending;
    private final Acquirer acquirer;
    private final Reclaimer reclaimer;
    private final int size;

    public ObjectPool(final int size, final TaskFactory taskFactory) {
        this.size = size;
        this.idle  = new LinkedBlockingQueue<>();
        this.pending = new LinkedBlockingQueue<>();
        this.acquirer  = new Acquirer();
        this.reclaimer = new Reclaimer();
        // Creates exactly size tasks. A zero or negative size leaves the pool empty, so acquire
        // then returns null.
        for (int i = 0; i < this.size; ++i) {
            this.idle.add(taskFactory.create());
        }
    }

    public Acquirer getAcquirer() {
        return acquirer;
    }

    public void recycle() {
        this.pending.drainTo(this.idle);
    }

    public class Acquirer {

        public Task acquire() {
            // poll does not wait: it returns null when every task is out, and the caller must
            // handle that.
            return idle.poll();
        }

        public void submit(Task task)  {
            pending.add(task);
        }

    }

    public Reclaimer getReclaimer() {
        return reclaimer;
    }

    public class Reclaimer {

        public Task take() throws InterruptedException {
            // Blocks until some task is submitted. If the thread is interrupted while waiting,
            // InterruptedException propagates.
            return pending.take();
        }

        public Task peek() {
            return pending.peek();
        }

        public void release(Task task) {
            idle.add(task);
        }

    }

}
