/*
 * Checks the salted hash and IdGen. The hash must repeat for the same salt and password, differ
 * when either changes, and be 64 lowercase hex digits. IdGen.getNum must give only distinct
 * 21-digit strings while eight threads each draw 5000 at once.
 */
package cn.mirevo.teach.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class PasswordAndIdGenTest {

    @Test
    void saltedPasswordVerifiesOnlyTheSamePasswordAndSalt() {
        String stored = PasswordSaltUtil.encryPassword("13800000000", "000000");

        assertEquals(stored, PasswordSaltUtil.encryPassword("13800000000", "000000"));
        assertNotEquals(stored, PasswordSaltUtil.encryPassword("13800000000", "000001"));
        // same password, other account: other hash
        assertNotEquals(stored, PasswordSaltUtil.encryPassword("13900000000", "000000"));
        assertTrue(stored.matches("[0-9a-f]{64}"));
    }

    @Test
    void idGenNumbersDoNotRepeatAcrossThreads() throws Exception {
        IdGen idGen = new IdGen();
        // The concurrent set lets every thread add without locking and folds repeats into one
        // entry, so its size counts distinct ids.
        Set<String> nums = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (int t = 0; t < 8; t++) {
                futures.add(pool.submit(() -> {
                    for (int i = 0; i < 5000; i++) {
                        nums.add(idGen.getNum());
                    }
                }));
            }
            // get() waits for each task and rethrows any failure wrapped in ExecutionException, so
            // counting starts only after every draw has finished.
            for (Future<?> future : futures) {
                future.get();
            }
        } finally {
            pool.shutdown();
        }
        // 8 threads times 5000 draws gives 40000, so any repeated id would leave the set smaller.
        assertEquals(40000, nums.size());
        assertTrue(nums.stream().allMatch(num -> num.matches("\\d{21}")));
    }
}
