package it.ct.common.java;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class TableTTest {

    /**
     * The UI and a sync or sensor thread batch their changes at once: every batch closes, so the
     * next change is still published.
     */
    @Test
    public void batchesOpenedAndClosedOnTwoThreadsAllClose() throws Exception {
        TableT<Integer> table = new TableT<>();
        Runnable batches = () -> {
            for (int i = 0; i < 200_000; i++) {
                // Both threads toggle batching 200000 times at once; if any batch were left open,
                // the add below would not be published.
                table.setBatching(true);
                table.setBatching(false);
            }
        };
        Thread sync = new Thread(batches);
        sync.start();
        batches.run();
        sync.join();

        AtomicBoolean published = new AtomicBoolean();
        // Added after the batches, so only the add can set the flag.
        table.addObserver((observable, change) -> published.set(true));
        table.add(1);
        assertTrue(published.get());
    }
}
