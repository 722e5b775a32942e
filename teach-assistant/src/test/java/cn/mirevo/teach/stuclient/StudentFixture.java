/*
 * Builds a self-contained data set through the running Spring context for the student-side tests.
 * The constructor works in dependency order, since each step needs the generated ids of the step
 * before. Students, the class and its membership go in through plain JDBC with returned keys;
 * everything else goes through the MyBatis-Plus mappers, whose insert fills the entity's id. A
 * random business id keeps each fixture's rows apart from other tests' rows, and numbers and names
 * carry the tag and a shared counter so unique values do not clash. Public helpers let tests add
 * more usages, papers, class exams and results, and log in as either student.
 */
package cn.mirevo.teach.stuclient;

import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamQuestionsRel;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamResultMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionKnowledgeRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * One business of its own for a test: two students in one trade class, a knowledge tree (a root
 * with two children), a question source with three single-choice questions (answers A, B, C) in
 * the database and in the question index, an exam paper of these questions (scores 10, 20, 30)
 * under a usage, and a homework class exam of that paper.
 */
public class StudentFixture {
    /**
     * The counter is shared by all fixtures in the JVM. next() increments it, while usage() and
     * exam() only read its current value.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    /**
     * Drawn from 1,000,000,000 inclusive up to 9,000,000,000,000 exclusive, so two fixtures rarely
     * share a business; every row below carries this value.
     */
    public final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000_000L);
    /**
     * The trailing x separates the business id from the counter in next(). For example, business
     * 1234567890 with counter 5 gives 1234567890x5, which cannot be confused with 123456789
     * followed by 05.
     */
    public final String tag = bizId + "x";
    /**
     * These are the generated ids of the two trade_student rows.
     */
    public long student1;
    public long student2;
    public long classId;
    public String classNum;
    public QuestionSource source;
    public KnowledgePoint root;
    public KnowledgePoint k1;
    public KnowledgePoint k2;
    /**
     * Questions are appended in creation order by question(), and exam() assigns scores by this
     * order.
     */
    public List<Questions> questions = new ArrayList<>();
    public ExamUsage rootUsage;
    public ExamUsage usage;
    public Exam exam;
    public ClassExam classExam;

    /**
     * The context is kept so the helpers can look up a mapper on each call.
     */
    private final ApplicationContext ctx;

    public StudentFixture(ApplicationContext ctx) {
        this.ctx = ctx;
        NamedParameterJdbcTemplate jdbc = ctx.getBean(NamedParameterJdbcTemplate.class);
        // The mobiles differ only by prefix, 131 or 132, before the tag; login() rebuilds the same
        // values.
        student1 = insert(jdbc, "INSERT INTO trade_student (biz_id, name, mobile) VALUES (:bizId, :name, :mobile)",
                new MapSqlParameterSource("bizId", bizId).addValue("name", "甲" + tag).addValue("mobile", "131" + tag));
        student2 = insert(jdbc, "INSERT INTO trade_student (biz_id, name, mobile) VALUES (:bizId, :name, :mobile)",
                new MapSqlParameterSource("bizId", bizId).addValue("name", "乙" + tag).addValue("mobile", "132" + tag));
        classNum = "C" + tag;
        classId = insert(jdbc, "INSERT INTO trade_class (biz_id, num, name) VALUES (:bizId, :num, :name)",
                new MapSqlParameterSource("bizId", bizId).addValue("num", classNum).addValue("name", "班" + tag));
        // Both students join the one class.
        for (long stu : new long[] {student1, student2}) {
            jdbc.update("INSERT INTO trade_class_student (class_id, student_id) VALUES (:c, :s)",
                    new MapSqlParameterSource("c", classId).addValue("s", stu));
        }

        // The root has pid 0 and level 0. The two children point at the root's generated id at
        // level 1.
        root = point("根", 0L, 0);
        k1 = point("甲知识点", root.getId(), 1);
        k2 = point("乙知识点", root.getId(), 1);

        // The source must exist before the questions, because each question stores the source's id
        // as its source exam id.
        source = new QuestionSource();
        source.setNum("QS" + next());
        source.setBizId(bizId);
        source.setSourceType(1);
        source.setSourceName("题源" + tag);
        source.setEnabled(1);
        ctx.getBean(QuestionSourceMapper.class).insert(source);
        question("A", k1.getId());
        question("B", k2.getId());
        // Question C links to both knowledge points, so its acknowledge ids read as k1's id and
        // k2's id joined by a comma.
        question("C", k1.getId(), k2.getId());
        // Indexes the same three questions in the search index. The comma-joined knowledge ids are
        // split back into a list of longs, and the parent is the question's own id, matching the
        // database row after question() updates it.
        ctx.getBean(EsService.class).questionBatchInsert(bizId, questions.stream().map(q -> {
            QuestionEsModel m = new QuestionEsModel();
            m.setId(q.getId());
            m.setBizId(bizId);
            m.setNum(q.getNum());
            m.setParentId(q.getId());
            m.setMaterialSeq(0);
            m.setType(1);
            m.setSourceExamId(q.getSourceExamId());
            m.setAcknowledgeIds(Arrays.stream(q.getAcknowledgeIds().split(",")).map(Long::valueOf)
                    .collect(Collectors.toList()));
            m.setAnswer(q.getAnswer());
            m.setHtmlDescription(q.getHtmlDescription());
            m.setHtmlOption(q.getHtmlOptions());
            m.setHtmlExplanation(q.getHtmlExplanation());
            m.setInitDifficulty(q.getInitDifficulty());
            m.setDifficulty(q.getDifficulty());
            m.setEnabled(1);
            m.setWrongCount(0);
            m.setFinishCount(0);
            m.setUpdateTime(new Date());
            return m;
        }).collect(Collectors.toList()));

        // A root usage with pid 0 and a homework usage under it; the paper hangs on the child.
        rootUsage = usage("全部用途", 0L);
        usage = usage("作业" + tag, rootUsage.getId());
        exam = exam(usage.getId());
        // A class exam of type 1 ties the shared class to the paper.
        classExam = classExam(classId, exam.getId(), 1);
    }

    /**
     * Inserts one knowledge point. The mapper fills its id, which callers pass as the pid of child
     * points.
     */
    public KnowledgePoint point(String name, Long pid, int level) {
        KnowledgePoint p = new KnowledgePoint();
        p.setNum("K" + next());
        p.setBizId(bizId);
        p.setName(name + tag);
        p.setPid(pid);
        p.setLevel(level);
        ctx.getBean(KnowledgePointMapper.class).insert(p);
        return p;
    }

    /**
     * Stores one question plus one knowledge link per id, then appends it to questions. Ids are
     * joined with commas, so ids 5 and 6 become "5,6".
     */
    private void question(String answer, Long... knowledgeIds) {
        Questions q = new Questions();
        q.setNum("Q" + next());
        q.setBizId(bizId);
        q.setParentId(0L);
        q.setType(1);
        q.setSourceExamId(source.getId());
        q.setAnswer(answer);
        q.setAcknowledgeIds(Arrays.stream(knowledgeIds).map(String::valueOf).collect(Collectors.joining(",")));
        q.setMaterial("");
        q.setDescription("");
        q.setOptions("");
        q.setExplanation("");
        q.setExplanationVideo("");
        q.setHtmlMaterial("");
        q.setHtmlDescription("<p>题目" + answer + "</p>");
        q.setHtmlOptions("[{\"label\":\"<p>甲</p>\"},{\"label\":\"<p>乙</p>\"},{\"label\":\"<p>丙</p>\"}]");
        q.setHtmlExplanation("<p>解析" + answer + "</p>");
        q.setInitDifficulty(2);
        q.setDifficulty(new BigDecimal("0.5"));
        q.setEnabled(1);
        QuestionsMapper mapper = ctx.getBean(QuestionsMapper.class);
        mapper.insert(q);
        // Parent id starts at 0 because the id is only known after insert; this second write sets
        // the parent to the question itself.
        q.setParentId(q.getId());
        mapper.updateById(q);
        for (Long k : knowledgeIds) {
            QuestionKnowledgeRel rel = new QuestionKnowledgeRel();
            rel.setBizId(bizId);
            rel.setQuestionId(q.getId());
            rel.setAcknowledgeId(k);
            rel.setEnabled(1);
            ctx.getBean(QuestionKnowledgeRelMapper.class).insert(rel);
        }
        questions.add(q);
    }

    public ExamUsage usage(String name, Long pid) {
        ExamUsage u = new ExamUsage();
        // next() runs first, so the seq below is the counter value just consumed, taken modulo
        // 1000; a counter of 12345 gives seq 345.
        u.setNum("U" + next());
        u.setBizId(bizId);
        u.setName(name);
        u.setPid(pid);
        u.setSeq((int) (SEQ.get() % 1000));
        u.setEnabled(1);
        u.setIsWantiku(false);
        ctx.getBean(ExamUsageMapper.class).insert(u);
        return u;
    }

    /** A paper of the three questions, scores 10, 20, 30 in seq order. */
    public Exam exam(Long usageId) {
        // The question count of 3 and total of 60 match the scores 10, 20 and 30 only while
        // questions holds exactly the three constructor questions.
        Exam e = new Exam();
        e.setNum("E" + next());
        e.setBizId(bizId);
        // The name ends with the counter value that next() consumed just above.
        e.setExamName("试卷" + tag + SEQ.get());
        e.setUsageId(usageId);
        e.setQuestionsCount(3);
        e.setTotalScore(new BigDecimal(60));
        e.setEnabled(1);
        ctx.getBean(ExamMapper.class).insert(e);
        for (int i = 0; i < questions.size(); i++) {
            ExamQuestionsRel rel = new ExamQuestionsRel();
            rel.setNum("R" + next());
            rel.setBizId(bizId);
            rel.setExamId(e.getId());
            rel.setQuestionId(questions.get(i).getId());
            // Index i runs 0, 1, 2, giving scores 10, 20, 30 and seq 1, 2, 3.
            rel.setScore(new BigDecimal(10 * (i + 1)));
            rel.setSeq(i + 1);
            ctx.getBean(ExamQuestionsRelMapper.class).insert(rel);
        }
        return e;
    }

    public ClassExam classExam(Long classId, Long examId, int type) {
        ClassExam ce = new ClassExam();
        ce.setNum("CE" + next());
        ce.setBizId(bizId);
        ce.setClassId(classId);
        ce.setExamId(examId);
        ce.setType(type);
        // Explanations are public (status 1) and the row is not deleted; both values are fixed for
        // every class exam made here.
        ce.setPublicExplanationStatus(1);
        ce.setIsDeleted(0);
        ctx.getBean(ClassExamMapper.class).insert(ce);
        return ce;
    }

    /** A result row as the answer consumer leaves it. */
    public ExamResult result(String num, long userId, ClassExam ce, Long examId, int status, String score,
            String rate) {
        ExamResult r = new ExamResult();
        r.setNum(num);
        r.setBizId(bizId);
        // Passing a null class exam stores 0 for both the class id and the class exam id.
        r.setClassId(ce == null ? 0L : ce.getClassId());
        r.setClassExamId(ce == null ? 0L : ce.getId());
        r.setExamId(examId);
        r.setUserId(userId);
        r.setExamStatus(status);
        // Score and rate arrive as decimal strings such as "60" or "0.5"; null stays null.
        r.setExamScore(score == null ? null : new BigDecimal(score));
        r.setExamRightRate(rate == null ? null : new BigDecimal(rate));
        // A commit time is set only for status 2; every other status leaves it null.
        r.setExamCommitTime(status == 2 ? new Date() : null);
        ctx.getBean(ExamResultMapper.class).insert(r);
        return r;
    }

    public void login(long studentId) {
        CurrentStudentInfo info = new CurrentStudentInfo();
        info.setId(studentId);
        info.setBizId(bizId);
        // Any id other than student1 gets the 132 prefix, which matches student2's stored mobile.
        info.setMobile((studentId == student1 ? "131" : "132") + tag);
        StudentLoginUtils.setCurrentStudent(info);
    }

    /**
     * Returns the tag followed by the next counter value, which is unique within the JVM.
     */
    public String next() {
        return tag + SEQ.incrementAndGet();
    }

    /**
     * Runs one insert and returns the generated id column as a long; the insert is expected to
     * produce a single key.
     */
    private static long insert(NamedParameterJdbcTemplate jdbc, String sql, MapSqlParameterSource params) {
        GeneratedKeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(sql, params, keys, new String[] {"id"});
        return keys.getKey().longValue();
    }
}
