/*
 * Runs the map-returning queries of the real mappers against the real tables. Before each test,
 * every table in TABLES is emptied. Each test then inserts a few rows, placing some just outside a
 * query's filters (another biz, a disabled, deleted or del flag, an id nobody asks for), so the
 * expected maps show which rows the SQL keeps.
 */
package cn.mirevo.teach.assistant.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.teach.assistant.dao.mapper.AnswerDraftMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamPartMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamTicketMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.OrganizationMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.RoleMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuRankLogMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The SQL of the real mappers' MapF2F and MapF2L methods, run on rows of the real tables.
 */
@SpringBootTest
class MapperMapSqlTest {

    /**
     * Every table any test below seeds; a table missing here would carry rows from one test into
     * the next.
     */
    private static final String[] TABLES = {"ta_questions", "ta_exam_usage", "ta_answer_draft", "ta_exam_result",
        "ta_exam_questions_rel", "ta_exam_part", "ta_exam_ticket", "ta_knowledge_point", "ta_organization", "ta_role",
        "ta_user", "ta_stu_rank_log"};

    @Autowired private JdbcTemplate jdbc;
    @Autowired private QuestionsMapper questions;
    @Autowired private ExamUsageMapper usages;
    @Autowired private AnswerDraftMapper drafts;
    @Autowired private ExamResultMapper results;
    @Autowired private ExamQuestionsRelMapper rels;
    @Autowired private ExamPartMapper parts;
    @Autowired private ExamTicketMapper tickets;
    @Autowired private KnowledgePointMapper knowledge;
    @Autowired private OrganizationMapper orgs;
    @Autowired private RoleMapper roles;
    @Autowired private UserMapper users;
    @Autowired private StuRankLogMapper rankLogs;

    @BeforeEach
    void clean() {
        // The table names are fixed constants, so they are concatenated straight into the
        // statement.
        for (String table : TABLES) {
            jdbc.execute("truncate table " + table);
        }
    }

    @Test
    void questionLookupsAndSourceExamGroups() {
        // Q1 and q2 share parent 1, while q3, q4 and q5 are their own parents. Q4 is disabled and
        // q5 is in biz 2, which is why source exam 10 yields only ids 1 and 2 and exam 12 gets no
        // key.
        jdbc.update("insert into ta_questions (id, num, biz_id, parent_id, type, source_exam_id, enabled) values"
                + " (1, 'q1', 1, 1, 1, 10, 1), (2, 'q2', 1, 1, 1, 10, 1), (3, 'q3', 1, 3, 1, 11, 1),"
                + " (4, 'q4', 1, 4, 1, 10, 0), (5, 'q5', 2, 5, 1, 10, 1)");
        // Nums or ids with no row, such as "none" here and 9 below, add no key.
        assertEquals(ImmutableMap.of("q1", 1L, "q3", 3L), questions.queryIdsByNums(ImmutableList.of("q1", "q3", "none")));
        assertEquals(ImmutableMap.of(1L, "q1", 2L, "q2"), questions.queryNumsByIds(ImmutableList.of(1L, 2L, 9L)));
        // Q2's parent_id 1 is resolved to that row's num q1, and q3 maps to itself because it is
        // its own parent.
        assertEquals(ImmutableMap.of("q2", "q1", "q3", "q3"), questions.queryNum2ParentNumByNums(ImmutableList.of("q2", "q3")));
        assertEquals(ImmutableMap.of(2L, 1L, 3L, 3L), questions.queryId2ParentIdByIds(ImmutableList.of(2L, 3L)));
        // live questions of the biz only, in id order
        assertEquals(ImmutableMap.of(10L, ImmutableList.of(1L, 2L), 11L, ImmutableList.of(3L)),
                questions.queryIdsBySourceExamIds(1L, ImmutableList.of(10L, 11L, 12L)));
        // An empty input list gives an empty map, not an error.
        assertEquals(Collections.emptyMap(), questions.queryIdsByNums(Collections.emptyList()));
    }

    @Test
    void usageNamesGroupRepeatedNamesIntoLists() {
        // U4 is disabled and u5 belongs to biz 2, so name A collects only u1 and u2, and C, which
        // has no row, gets no key.
        jdbc.update("insert into ta_exam_usage (id, num, biz_id, name, enabled) values"
                + " (1, 'u1', 1, 'A', 1), (2, 'u2', 1, 'A', 1), (3, 'u3', 1, 'B', 1), (4, 'u4', 1, 'A', 0), (5, 'u5', 2, 'A', 1)");
        assertEquals(ImmutableMap.of("A", ImmutableList.of("u1", "u2"), "B", ImmutableList.of("u3")),
                usages.queryNameNumsMap(1L, ImmutableList.of("A", "B", "C")));
        // Id 5 is in biz 2, so only ids 1 and 3 come back for biz 1.
        assertEquals(ImmutableMap.of(1L, "A", 3L, "B"), usages.queryUsageIdAndNameMap(1L, ImmutableList.of(1L, 3L, 5L)));
        assertEquals(Collections.emptyMap(), usages.queryNameNumsMap(1L, Collections.emptyList()));
    }

    @Test
    void examCountsResultsPartsAndTickets() {
        // Exam 100 has two drafts in biz 1 and one in biz 2, and exam 101 has one in biz 1.
        jdbc.update("insert into ta_answer_draft (biz_id, exam_id) values (1, 100), (1, 100), (1, 101), (2, 100)");
        assertEquals(ImmutableMap.of(100L, 2, 101L, 1), drafts.queryExamUseCount(1L, ImmutableList.of(100L, 101L, 102L)));
        // With a null biz id the biz filter drops out: 2 + 1 = 3 drafts for exam 100.
        assertEquals(ImmutableMap.of(100L, 3), drafts.queryExamUseCount(null, ImmutableList.of(100L)));
        // R3 is the only deleted row; it belongs to user 9 in class 2.
        jdbc.update("insert into ta_exam_result (num, biz_id, class_id, exam_id, class_exam_id, user_id, exam_status, is_deleted) values"
                + " ('r1', 1, 1, 100, 1, 7, 2, 0), ('r2', 1, 2, 100, 2, 8, 0, 0), ('r3', 1, 2, 100, 2, 9, 0, 1), ('r4', 1, 1, 101, 1, 7, 2, 0)");
        // Exam 100 counts r1 and r2 but not the deleted r3, giving 2; exam 101 counts r4, giving
        // 1.
        assertEquals(ImmutableMap.of(100L, 2, 101L, 1), results.queryExamTotal(1L, ImmutableList.of(100L, 101L)));
        // In exam 100 and class 2, user 9's only row is deleted, so only user 8 maps to a num.
        assertEquals(ImmutableMap.of(8L, "r2"), results.queryStuId2NumBy(1L, 100L, 2L, ImmutableList.of(8L, 9L)));
        // User 7 has rows r1 and r4, both in class 1, yet its list holds 1 once. User 8 maps to
        // class 2 through r2.
        assertEquals(ImmutableMap.of(7L, ImmutableList.of(1L), 8L, ImmutableList.of(2L)),
                results.queryUserId2ClassIds(ImmutableList.of(7L, 8L), null));
        // With 2, only user 7 remains; its rows carry exam_status 2, while user 8's live row has
        // 0.
        assertEquals(ImmutableMap.of(7L, ImmutableList.of(1L)), results.queryUserId2ClassIds(ImmutableList.of(7L, 8L), 2));
        jdbc.update("insert into ta_exam_questions_rel (num, biz_id, exam_id, question_id, seq) values"
                + " ('e1', 1, 100, 1, 1), ('e2', 1, 100, 2, 2), ('e3', 1, 101, 1, 1)");
        // Question 1 sits in exams 100 and 101, so its count is 2. Question 2 counts 1, and
        // question 3, with no rel rows, gets no key.
        assertEquals(ImmutableMap.of(1L, 2, 2L, 1), rels.queryCountGroupByQuestionIds(ImmutableList.of(1L, 2L, 3L)));
        // For exam 100 the keys are the seq values and the values are question ids.
        assertEquals(ImmutableMap.of(1, 1L, 2, 2L), rels.queryQuestionIdByExamId(1L, 100L));
        jdbc.update("insert into ta_exam_part (id, num, biz_id, exam_id, parent_id, level, level_name) values"
                + " (1, 'p1', 1, 100, 0, 1, 'Part A'), (2, 'p2', 1, 100, 0, 1, 'Part B'),"
                + " (3, 'p3', 1, 100, 1, 2, 'Part A'), (4, 'p4', 1, 101, 0, 1, 'Part A')");
        // Part A matches ids 1 and 3 in exam 100 and id 4 in exam 101. The expected value 1 means
        // neither row 3, a level-2 part under part 1, nor row 4 of another exam comes back beside
        // it.
        assertEquals(ImmutableMap.of("Part A", 1L, "Part B", 2L), parts.queryPartMap(1L, 100L, ImmutableList.of("Part A", "Part B")));
        jdbc.update("insert into ta_exam_ticket (num, biz_id, class_exam_id, student_id, ticket_num) values"
                + " ('t1', 1, 1, 7, 'T1'), ('t2', 1, 1, 8, 'T2'), ('t3', 1, 2, 9, 'T1')");
        // T1 is held by student 7 in class exam 1 and by student 9 in class exam 2, and the
        // expected value is 7. T9 matches no row.
        assertEquals(ImmutableMap.of("T1", 7L), tickets.queryUserIdByTicketNum(1L, ImmutableList.of("T1", "T9")));
        assertEquals(Collections.emptyMap(), tickets.queryUserIdByTicketNum(1L, Collections.emptySet()));
    }

    @Test
    void namesOfKnowledgeOrgsRolesUsersAndLatestRanks() {
        jdbc.update("insert into ta_knowledge_point (id, num, biz_id, name) values (1, 'k1', 1, 'K1'), (2, 'k2', 1, 'K2')");
        // K9 has no row, so only k1 is mapped.
        assertEquals(ImmutableMap.of("k1", 1L), knowledge.queryByNums(ImmutableList.of("k1", "k9")));
        assertEquals(ImmutableMap.of(2L, "k2"), knowledge.getNumByIds(ImmutableList.of(2L)));
        jdbc.update("insert into ta_organization (id, business_customer_id, name) values (1, 1, 'HQ'), (2, 1, 'Branch')");
        // Ids without a row, like 3, are left out.
        assertEquals(ImmutableMap.of(1L, "HQ", 2L, "Branch"), orgs.selectIdAndNameByIds(ImmutableList.of(1L, 2L, 3L)));
        jdbc.update("insert into ta_role (id, biz_id, name) values (1, 1, 'Admin'), (2, 1, 'Teacher')");
        assertEquals(ImmutableMap.of(2L, "Teacher"), roles.selectIdAndNameByIds(ImmutableList.of(2L)));
        assertEquals(Collections.emptyMap(), roles.selectIdAndNameByIds(Collections.emptyList()));
        jdbc.update("insert into ta_user (id, biz_id, name, is_del) values (1, 1, 'Ann', 0), (2, 1, 'Bob', 1), (3, 2, 'Cid', 0)");
        // Bob is flagged is_del 1 and Cid belongs to biz 2, so only Ann remains.
        assertEquals(ImmutableMap.of(1L, "Ann"), users.queryUserNamesBy(1L, ImmutableList.of(1L, 2L, 3L)));
        jdbc.update("insert into ta_stu_rank_log (num, biz_id, user_id, rank_time, user_rank, rank_status) values ('l1', 1, 7, '2024-01-01', 5, 0),"
                + " ('l2', 1, 7, '2024-01-02', 3, 2), ('l3', 1, 8, '2024-01-01', 9, -1), ('l4', 2, 7, '2024-01-03', 1, 7)");
        // User 7 has two biz-1 logs, and the one with the later rank_time, l2, gives rank 3. L4 is
        // in biz 2 and user 9 has no log, so neither shows up.
        assertEquals(ImmutableMap.of(7L, 3, 8L, 9), rankLogs.queryRankByUserIds(1L, ImmutableList.of(7L, 8L, 9L)));
        // Same latest-log choice as above: l2 gives status 2 for user 7 and l3 gives -1 for user
        // 8.
        assertEquals(ImmutableMap.of(7L, 2, 8L, -1), rankLogs.queryRankStatusByUserIds(1L, ImmutableList.of(7L, 8L, 9L)));
    }

    @Test
    void repeatedKeyNeedsTheSameValue() {
        // Two rows for seq 1 both carry question 5, so the repeated key is accepted and appears
        // once.
        jdbc.update("insert into ta_exam_questions_rel (num, biz_id, exam_id, question_id, seq) values ('e1', 1, 200, 5, 1), ('e2', 1, 200, 5, 1)");
        assertEquals(ImmutableMap.of(1, 5L), rels.queryQuestionIdByExamId(1L, 200L));
        jdbc.update("insert into ta_exam_questions_rel (num, biz_id, exam_id, question_id, seq) values ('e3', 1, 200, 6, 1)");
        // A third seq-1 row with question 6 gives key 1 two different values, and the call fails
        // with that message at its root cause.
        DataAccessException e = assertThrows(DataAccessException.class, () -> rels.queryQuestionIdByExamId(1L, 200L));
        assertTrue(Throwables.getRootCause(e).getMessage().startsWith("different values for key 1"), e.toString());
    }
}
