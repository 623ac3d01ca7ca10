/*
 * Checks that items offered to a StoreAndForwardQueue are not forwarded at once but reach the
 * function together, as one batch in offer order, and that the queue is empty afterwards.
 */
package com.renrilin.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class StoreAndForwardQueueTest {

    @Test
    void offeredItemsReachFunctionInOneBatch() throws Exception {
        List<List<Integer>> batches = new CopyOnWriteArrayList<>();
        StoreAndForwardQueue<Integer> queue = new StoreAndForwardQueue<>(new LinkedBlockingQueue<Integer>(),
                (Collection<Integer> batch) -> {
                    // Empty batches are not recorded, so batches only grows with real content. A
                    // copy is kept so that the assertion compares the contents as they were at
                    // call time.
                    if (!batch.isEmpty()) batches.add(new ArrayList<>(batch));
                    return null;
                }, () -> 300L, "saf-test");
        for (int i = 0; i < 10; i++) {
            queue.offer(i);
        }
        // Right after the ten offers, the function has not yet recorded any batch.
        assertEquals(List.of(), batches);
        // Polls up to 50 times every 50 ms, about 2.5 s in all, and stops at the first recorded
        // batch.
        for (int i = 0; i < 50 && batches.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)), batches);
        assertEquals(0, queue.size());
    }
}
