package gw.gtapi.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * This class will repeatedly ask the supplier function for items but will only do so
 * from a single background thread, regardless of how many threads are calling getNextItem().
 *
 * @param <E> the type of data this class is generating
 */
public class SingleThreadProducer<E> {

    private final LinkedBlockingQueue<E> queue;
    private final int capacity;
    private final Supplier<E> supplier;
    private final AtomicBoolean isProducerThreadRunning = new AtomicBoolean(false);
    
    /**
     * Constructor to create the producer
     * @param capacity size of the queue
     * @param supplier function to call to get the next data item
     */
    public SingleThreadProducer(int capacity, Supplier<E> supplier) {
        this.queue = new LinkedBlockingQueue<>(capacity);
        this.capacity = capacity;
        this.supplier = supplier;
        // The queue starts empty, so this always starts the producer. A capacity of zero or less
        // makes the LinkedBlockingQueue constructor throw IllegalArgumentException first.
        fillQueue();
    }
    
    /**
     * Get the next data item from the queue. Triggers queue refill if needed.
     * @return next item of data
     */
    public E getNextItem() {
        E returnValue;
        try {
            // Blocks until the producer supplies an item. An interruption is rethrown unchecked.
            returnValue = this.queue.take();
        } catch (InterruptedException exception) {
            throw new RuntimeException(exception);
        }
        fillQueue();
        return returnValue;
    }



    private void fillQueue() {
        // Refilling starts only at half capacity or below. For example, capacity 10 refills at 5
        // items or fewer, and capacity 1 refills only when empty.
        if (this.queue.size() <= (this.capacity / 2)) {
            // Only the caller that flips the flag starts a thread, so at most one producer runs at
            // a time.
            if (this.isProducerThreadRunning.compareAndSet(false, true)) {
                new ProducerThread(this.supplier).start();
            }
        }
    }

    private class ProducerThread extends Thread {
        Supplier<E> supplier;
        ProducerThread(Supplier<E> supplier) {
            this.supplier = supplier;
        }

        /**
         * The supplier is called once more than the number of items queued, because the item whose
         * offer fails is dropped.
         */
        @Override
        public void run() {
            // loop attempting to add new data to the queue
            // offer() returns false when the queue is full and this happens when no
            // consumer thread has taken an item, so loop ends and producer thread exits
            try {
                while (SingleThreadProducer.this.queue.offer(this.supplier.get())) {

                }
            } finally {
                // The flag is cleared only after the loop ends, so fillQueue cannot start a second
                // producer while this one is still offering. A supplier that throws clears it too,
                // so the next consumer starts a new producer.
                SingleThreadProducer.this.isProducerThreadRunning.set(false);
            }
            // Consumers that took items while the flag was still set started no producer, so the
            // level is checked once more.
            fillQueue();
        }
    }
}
