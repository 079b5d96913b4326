/*
 * Offers the PersistentExecutor interface on top of an ordinary ExecutorService: each submitted
 * item is passed to the consumer as a task on the executor's threads. While paused, submit()
 * rejects new items, but tasks already queued keep running. The queue-based counts only reflect
 * pending work when the queue given is the executor's own work queue, which the ThreadPoolExecutor
 * constructor sets up.
 */
package net.elsaza.live.util;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.elsaza.live.PersistentExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyPersistentExecutor<T> implements PersistentExecutor<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyPersistentExecutor.class);
    private final ExecutorService executor;
    private final BlockingQueue<Runnable> queue;
    private final Consumer<T> consumer;

    /**
     * volatile so that pause() and resume() from one thread are seen at once by threads calling
     * submit().
     */
    private volatile boolean paused = false;

    public LegacyPersistentExecutor(ThreadPoolExecutor executor, Consumer<T> consumer) {
        this(executor, executor.getQueue(), consumer);
    }

    public LegacyPersistentExecutor(ExecutorService executor, BlockingQueue<Runnable> queue, Consumer<T> consumer) {
        this.executor = executor;
        this.queue = queue;
        this.consumer = consumer;
    }

    @Override
    public void submit(T obj) throws IOException {
        if (paused)
            throw new IOException("Executor is paused");

        // Exceptions thrown by the consumer end up in the discarded Future and are not reported
        // here.
        executor.submit(() -> consumer.accept(obj));
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public long count() {
        // Counts tasks still waiting in the queue; tasks already running are not included.
        return queue.size();
    }

    @Override
    public long bytes() {
        return queue.size();
    }

    @Override
    public long remainingBytes() {
        // Free task slots in the queue; an unbounded queue reports Integer.MAX_VALUE.
        return queue.remainingCapacity();
    }

    @Override
    public void clear() {
        // Drops waiting tasks whose items are never processed; tasks already running carry on.
        queue.clear();
    }

    @Override
    public void flush() {

    }

    @Override
    public Path drain() {
        return null;
    }

    @Override
    public void close() {
        // shutdownNow() interrupts running tasks and discards queued ones, then the wait is
        // effectively unbounded. An interrupt during the wait is logged and not passed on.
        executor.shutdownNow();
        try {
            executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            LOGGER.info("Executor shutdown wait interrupted", e);
        }
    }
}
