/*
 * Merges per-module permission bit masks from several sources by OR-ing them, and tests one
 * module's mask for requested bits.
 */
package cn.mirevo.teach.common.utils;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * 权限合并工具
 */

public class PermissionMapUtil {

    /**
     * 合并权限,将多个部门的权限合并成一个
     * @param maps 各部门权限
     * @return 合并后的权限
     */
    public static Map<Integer, Long> join(Map<Integer, Long> ... maps) {
        // Starts from a new map; with no arguments the result is an empty map.
        Map<Integer, Long> result = Maps.newHashMap();

        for (Map<Integer, Long> map : maps) {
            joinToMap(result, map);
        }

        return result;
    }

    public static Map<Integer, Long> join(List<Map<Integer, Long>> maps) {
        // A null or empty list gives a new empty map.
        if (CollectionUtils.isEmpty(maps)) {
            return Maps.newHashMap();
        }

        Map<Integer, Long> result = null;
        for (Map<Integer, Long> map : maps) {
            if (result == null) {
                result = map;
            } else {
                joinToMap(result, map);
            }
        }

        return result;
    }

    private static void joinToMap(Map<Integer, Long> destMap, Map<Integer, Long> sourceMap) {
        // For each module, OR-s the source bits into any existing mask: dest {1:5} with source
        // {1:2, 3:8} becomes {1:7, 3:8}.
        for (Integer module : sourceMap.keySet()) {
            long permission = sourceMap.get(module);
            if (destMap.containsKey(module)) {
                long destPermission = destMap.get(module);

                destPermission = destPermission | permission;
                destMap.put(module, destPermission);
            } else {
                destMap.put(module, permission);
            }
        }
    }

    public static boolean hasPermission(Map<Integer, Long> permissionMap, int module, long permission) {
        if (!permissionMap.containsKey(module)) {
            return false;
        }

        // Stored 5 (binary 101) with requested 4 gives 4 > 0, which is true; with requested 2 it
        // gives 0, which is false. A module without an entry has already returned false.
        long p = permissionMap.get(module);
        return (p & permission) > 0;
    }
}
