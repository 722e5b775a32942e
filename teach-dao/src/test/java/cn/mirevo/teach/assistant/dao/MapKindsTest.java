/*
 * Checks how each map annotation shapes a mapper's result. Before each test, ta_exam_usage is
 * reset to five rows with fixed ids. Biz 1 holds ids 1 to 4 with pids 0, 1, 1 and 2, and biz 2
 * holds id 5. Each test calls MapKindsMapper with a biz id and compares the returned map with
 * literals built from those rows.
 */
package cn.mirevo.teach.assistant.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.mapper.MapKindsMapper;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MapF2M, MapF2ML, MapF2A and the MapF2F attributes, through a test-only mapper over ta_exam_usage.
 */
@SpringBootTest
class MapKindsTest {

    /**
     * Expected pid-to-num grouping for biz 1 in id order. Pid 1 lists u2 then u3 because rows 2
     * and 3 share it.
     */
    private static final Map<Long, List<String>> PID_TO_NUMS =
            ImmutableMap.of(0L, ImmutableList.of("u1"), 1L, ImmutableList.of("u2", "u3"), 2L, ImmutableList.of("u4"));

    @Autowired private JdbcTemplate jdbc;
    @Autowired private MapKindsMapper mapper;

    @BeforeEach
    void usages() {
        // Truncating first means every test sees exactly the five rows below, whatever an earlier
        // test left.
        jdbc.execute("truncate table ta_exam_usage");
        jdbc.update("insert into ta_exam_usage (id, num, biz_id, name, pid) values"
                + " (1, 'u1', 1, 'root', 0), (2, 'u2', 1, 'A', 1), (3, 'u3', 1, 'B', 1), (4, 'u4', 1, 'C', 2), (5, 'u5', 2, 'X', 0)");
    }

    @Test
    void rowObjectsKeyedByFirstColumn() {
        Map<Long, ExamUsage> byId = mapper.usageById(1L);
        // The key set is compared as a list, so the map must keep select order 1, 2, 3, 4, and id
        // 5 of biz 2 must be absent.
        assertEquals(ImmutableList.of(1L, 2L, 3L, 4L), ImmutableList.copyOf(byId.keySet()));
        assertEquals("B", byId.get(3L).getName());
        assertEquals(PID_TO_NUMS, nums(mapper.usagesByPid(1L)));
    }

    @Test
    void anyFollowsDeclaredValueType() {
        assertEquals(ImmutableMap.of("u1", 1L, "u2", 2L, "u3", 3L, "u4", 4L), mapper.anyNumToId(1L));
        assertEquals(PID_TO_NUMS, mapper.anyPidToNums(1L));
        assertEquals(PID_TO_NUMS, nums(mapper.anyUsagesByPid(1L)));
        // a Map value is a row, not a column
        Map<Long, Map<String, Object>> rows = mapper.anyRowById(2L);
        assertEquals(ImmutableList.of(5L), ImmutableList.copyOf(rows.keySet()));
        assertEquals("X", rows.get(5L).get("name"));
    }

    @Test
    void mapF2fAttributes() {
        // isAllowKeyRepeat = false: pid 1 comes twice (with the same biz id) and fails; biz 2 has one row per pid.
        assertEquals(ImmutableMap.of(0L, 2L), mapper.pidToBizNoRepeat(2L));
        // Biz 1 has pid 1 on rows 2 and 3, so building this map fails. The failure reaches the
        // caller wrapped in a Spring DataAccessException, and the original message is read from
        // its root cause.
        DataAccessException e = assertThrows(DataAccessException.class, () -> mapper.pidToBizNoRepeat(1L));
        assertTrue(Throwables.getRootCause(e).getMessage().startsWith("repeated key 1"), e.toString());
        // isAllowValueDifferentWithSameKey = true: different names under one pid are fine, the last row wins.
        assertEquals(ImmutableMap.of(0L, "root", 1L, "B", 2L, "C"), mapper.pidToLastName(1L));
    }

    /**
     * Turns each entity list into its nums so a map of rows can be compared with PID_TO_NUMS; the
     * source keys are already unique, so toMap cannot hit a duplicate.
     */
    private static Map<Long, List<String>> nums(Map<Long, List<ExamUsage>> map) {
        return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                en -> en.getValue().stream().map(ExamUsage::getNum).collect(Collectors.toList())));
    }
}
