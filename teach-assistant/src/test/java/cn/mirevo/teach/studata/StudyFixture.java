/*
 * Builds a fresh, separate data set for each test of the student data jobs. create takes a new
 * business id from the clock and makes the teacher the current user. It then writes classes,
 * students and memberships with plain SQL, and knowledge points, statistics and total ranks
 * through the mappers. Last, it sends all answers to the answer index in one batch. Tests read the
 * id fields afterwards, so create must run first; unranked and answer also depend on the bizId and
 * k1a it sets. SEQ is shared by every fixture and keeps nums, mobiles and question ids distinct.
 */
package cn.mirevo.teach.studata;

import cn.mirevo.teach.assistant.answer.dto.AnswerEsModel;
import cn.mirevo.teach.assistant.answer.service.AnswerEsService;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.StuTotalRank;
import cn.mirevo.teach.assistant.dao.entity.UserKnowledgeStatic;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.StuTotalRankMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserKnowledgeStaticMapper;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The data the student data jobs read, made for one fresh business: a teacher supervising classes
 * c1 (张三, 李四) and c2 (张三, 王五), a class c3 (王五) of another supervisor, a knowledge tree
 * k1 &gt; k1a and k2, the students' knowledge statistics and total ranks, and their answers in the
 * answer index (张三 4: 3 on k1a in c1 of which 1 wrong, 1 on k2 in c2; 李四 2 on k1a in c1, 1 wrong;
 * 王五 1 on k2 in c2). Made with AutowireCapableBeanFactory.createBean.
 */
class StudyFixture {

    /**
     * Shared by every fixture in the JVM and bumped once per num, mobile or answer, so two
     * fixtures never draw the same suffix.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    /**
     * createBean fills these fields; a fixture made with new would have null collaborators and
     * fail on its first insert.
     */
    @Autowired
    private NamedParameterJdbcTemplate jdbc;
    @Autowired
    private KnowledgePointMapper knowledgePointMapper;
    @Autowired
    private UserKnowledgeStaticMapper userKnowledgeStaticMapper;
    @Autowired
    private StuTotalRankMapper stuTotalRankMapper;
    @Autowired
    private AnswerEsService answerEsService;

    /**
     * Set by create and read by the tests: database ids for business, teacher, classes and
     * students, the two class codes, and the inserted knowledge point entities.
     */
    long bizId;
    long teacherId;
    long c1;
    long c2;
    long c3;
    String c1Code;
    String c2Code;
    long zhang;
    long li;
    long wang;
    KnowledgePoint k1;
    KnowledgePoint k1a;
    KnowledgePoint k2;

    StudyFixture create() {
        // A new clock reading per fixture gives each test its own business id, so rows scoped by
        // it stay apart from other tests' rows.
        bizId = System.nanoTime();
        // For a positive clock reading this lands in 1,000,000..1,999,999; for example,
        // 123456789012 gives 789012 + 1000000 = 1789012.
        teacherId = bizId % 1_000_000 + 1_000_000;
        CurrentUserInfo teacher = new CurrentUserInfo();
        teacher.setId(teacherId);
        teacher.setBizId(bizId);
        // Set before anything else, so the service calls made after create run as this teacher of
        // this business.
        LoginUtils.setCurrentUser(teacher);

        c1Code = "c1-" + bizId;
        c2Code = "c2-" + bizId;
        c1 = tradeClass(c1Code, "一班", "北校", teacherId);
        c2 = tradeClass(c2Code, "二班", "南校", teacherId);
        // c3 gets teacherId + 1 as supervisor, so it is in the business but not supervised by this
        // teacher.
        c3 = tradeClass("c3-" + bizId, "三班", "南校", teacherId + 1);
        zhang = student("张三");
        li = student("李四");
        wang = student("王五");
        member(c1, zhang);
        member(c1, li);
        member(c2, zhang);
        member(c2, wang);
        member(c3, wang);

        // k1 is inserted before k1a, because k1a's pid and level are read from it.
        k1 = knowledge("言语理解", null);
        k1a = knowledge("片段阅读", k1);
        k2 = knowledge("数量关系", null);
        // The finish and wrong counts match the answers added below, so the statistics and the
        // index agree.
        statistic(zhang, k1a, 3, 1);
        statistic(zhang, k2, 1, 0);
        statistic(li, k1a, 2, 1);
        statistic(wang, k2, 1, 0);
        // Finish counts equal each student's answer count, and the ranks follow them: 4 > 2 > 1.
        totalRank(zhang, 4, 1);
        totalRank(li, 2, 2);
        totalRank(wang, 1, 3);

        List<AnswerEsModel> answers = new ArrayList<>();
        answers.add(answer(zhang, c1, k1a, "A", 1));
        answers.add(answer(zhang, c1, k1a, "C", 1));
        answers.add(answer(zhang, c1, k1a, "B", 0));
        answers.add(answer(zhang, c2, k2, "D", 1));
        answers.add(answer(li, c1, k1a, "A", 1));
        answers.add(answer(li, c1, k1a, "B", 0));
        answers.add(answer(wang, c2, k2, "C", 1));
        // All seven answers go in one batch under this business.
        answerEsService.batchInsert(bizId, answers);
        return this;
    }

    /** A student of c1 with one answer there but no total rank row yet. */
    long unranked() {
        // Joins c1 after create, next to zhang and li, with one right answer on k1a.
        long id = student("赵六");
        member(c1, id);
        answerEsService.batchInsert(bizId, Collections.singletonList(answer(id, c1, k1a, "A", 1)));
        return id;
    }

    AnswerEsModel answer(long userId, long classId, KnowledgePoint point, String answer, int right) {
        AnswerEsModel model = new AnswerEsModel();
        // num is unique per answer, and questionId takes the counter value just drawn for num, so
        // each answer is its own question unless the caller changes it.
        model.setNum("a" + bizId + "-" + SEQ.incrementAndGet());
        model.setBizId(bizId);
        model.setClassId(classId);
        model.setClassExamId(0L);
        model.setExamId(0L);
        model.setQuestionId(SEQ.get());
        model.setQuestionSeq(1);
        model.setUserId(userId);
        model.setAnswer(answer);
        // A right answer is its own right answer; a wrong one is checked against A, so wrong
        // answers must use another letter or they would match.
        model.setRightAnswer(right == 1 ? answer : "A");
        model.setAnswerIsRight(right);
        // Score is 1 for a right answer and 0 for a wrong one.
        model.setScore(BigDecimal.valueOf(right));
        model.setAcknowledgeIds(Collections.singletonList(point.getId()));
        model.setIsDeleted(0);
        model.setCreateTime(new Date());
        model.setUpdateTime(new Date());
        return model;
    }

    private long tradeClass(String num, String name, String branch, long supervisorId) {
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("num", num)
                .addValue("name", name).addValue("branch", branch).addValue("supervisorId", supervisorId);
        // supervisorId fills both supervisor_id and teacher_id.
        jdbc.update("INSERT INTO trade_class (biz_id, num, name, branch_school_name, supervisor_id, teacher_id) "
                + "VALUES (:bizId, :num, :name, :branch, :supervisorId, :supervisorId)", params);
        // Read back by num alone; every caller puts bizId into num, so it matches one row.
        return jdbc.queryForObject("SELECT id FROM trade_class WHERE num = :num", params, Long.class);
    }

    private long student(String name) {
        // The mobile is 1 followed by the counter, unique across fixtures. The id is read back by
        // business and name, so names must not repeat within one fixture.
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("name", name)
                .addValue("mobile", "1" + SEQ.incrementAndGet());
        jdbc.update("INSERT INTO trade_student (biz_id, name, mobile) VALUES (:bizId, :name, :mobile)", params);
        return jdbc.queryForObject("SELECT id FROM trade_student WHERE biz_id = :bizId AND name = :name", params, Long.class);
    }

    private void member(long classId, long studentId) {
        jdbc.update("INSERT INTO trade_class_student (class_id, student_id) VALUES (:classId, :studentId)",
                new MapSqlParameterSource("classId", classId).addValue("studentId", studentId));
    }

    private KnowledgePoint knowledge(String name, KnowledgePoint parent) {
        KnowledgePoint point = new KnowledgePoint();
        point.setBizId(bizId);
        point.setNum("k" + bizId + "-" + SEQ.incrementAndGet());
        point.setName(name);
        // Roots get pid 0 and level 0; a child gets its parent's id and level + 1, so k1a is level
        // 1.
        point.setPid(parent == null ? 0L : parent.getId());
        point.setLevel(parent == null ? 0 : parent.getLevel() + 1);
        knowledgePointMapper.insert(point);
        return point;
    }

    private void statistic(long userId, KnowledgePoint point, int finish, int wrong) {
        UserKnowledgeStatic row = new UserKnowledgeStatic();
        row.setBizId(bizId);
        row.setUserId(userId);
        // Statistics rows are tied to no class or class exam; both are 0.
        row.setClassId(0L);
        row.setClassExamId(0L);
        row.setKnowledgeId(point.getId());
        row.setFinishCount(finish);
        row.setWrongCount(wrong);
        userKnowledgeStaticMapper.insert(row);
    }

    private void totalRank(long userId, int finish, int rank) {
        StuTotalRank row = new StuTotalRank();
        row.setNum("r" + bizId + "-" + SEQ.incrementAndGet());
        row.setBizId(bizId);
        row.setUserId(userId);
        row.setFinishCount(finish);
        row.setUserRank(rank);
        stuTotalRankMapper.insert(row);
    }
}
