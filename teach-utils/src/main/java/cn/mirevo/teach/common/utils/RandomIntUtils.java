/*
 * Picks up to count elements in random order by shuffling a copy of the list and keeping its head.
 */
package cn.mirevo.teach.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class RandomIntUtils {

    /**
     * 从列表中随机挑选 count 个不同位置的元素（不放回）；count 不小于列表长度时返回全部（顺序打乱）
     */
    public static <T> List<T> selectRandomItems(List<T> items, int count) {
        if (items == null || count <= 0) {
            return new ArrayList<>();
        }
        // Shuffling a copy leaves the caller's list in its original order.
        List<T> copy = new ArrayList<>(items);
        Collections.shuffle(copy, ThreadLocalRandom.current());
        return new ArrayList<>(copy.subList(0, Math.min(count, copy.size())));
    }
}
