package cn.mirevo.teach.classmanager;

import cn.mirevo.teach.assistant.answer.dto.AnswerEvent;
import cn.mirevo.teach.assistant.answer.req.AnswerItemDto;
import cn.mirevo.teach.assistant.answer.req.AnswerReq;
import cn.mirevo.teach.assistant.answer.service.AnswerService;
import cn.mirevo.teach.assistant.answer.service.ExamResultService;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamAddReq;
import cn.mirevo.teach.assistant.classmanager.service.ClassExamService;
import cn.mirevo.teach.assistant.dao.entity.AppletInfo;
import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamQuestionsRel;
import cn.mirevo.teach.assistant.dao.entity.ExamResult;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.AppletInfoMapper;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionKnowledgeRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.enums.ClassExamType;
import cn.mirevo.teach.assistant.enums.ExamStatusEnum;
import cn.mirevo.teach.assistant.exampaper.dto.ExamPartDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestion;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionsItem;
import cn.mirevo.teach.assistant.exampaper.dto.ExamSection;
import cn.mirevo.teach.assistant.exampaper.req.ExamSaveReq;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.kuaike.scrm.common.service.stand.ScrmOfficialMsgServiceStandIn;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * One business of its own with a teacher, a class of students in the trade stand-in, knowledge
 * points, an exam usage and exam papers, for the class exam tests.
 */
final class ClassExamFixture {

    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime());

    private final ApplicationContext context;
    private final NamedParameterJdbcTemplate jdbc;

    final Long bizId;
    final CurrentUserInfo teacher;
    final String classCode;
    final Long classId;
    final List<Long> studentIds = new ArrayList<>();
    final List<String> unionIds = new ArrayList<>();
    final List<KnowledgePoint> knowledgePoints = new ArrayList<>();
    final ExamUsage usage;
    final String appId;

    private ClassExamFixture(ApplicationContext context, boolean expired) {
        this.context = context;
        this.jdbc = context.getBean(NamedParameterJdbcTemplate.class);
        String tag = uid();
        BusinessCustomer business = new BusinessCustomer();
        business.setNum("B" + tag);
        business.setName("business " + tag);
        business.setStatus(1);
        business.setIsDel(0);
        business.setExpiryDate(DateUtils.addYears(new Date(), expired ? -1 : 1));
        context.getBean(BusinessCustomerMapper.class).insert(business);
        bizId = business.getId();

        teacher = new CurrentUserInfo();
        teacher.setId(SEQ.incrementAndGet());
        teacher.setBizId(bizId);
        teacher.setBusinessCustomerId(bizId);
        teacher.setChineseName("teacher " + tag);
        login();

        classCode = "C" + tag;
        classId = insertClass(classCode, teacher.getId());

        AppletInfo applet = new AppletInfo();
        applet.setBizId(bizId);
        applet.setAppId("wx" + tag);
        context.getBean(AppletInfoMapper.class).insert(applet);

        for (int level0 = 0; level0 < 2; level0++) {
            KnowledgePoint point = new KnowledgePoint();
            point.setBizId(bizId);
            point.setNum("K" + uid());
            point.setName("knowledge " + (level0 + 1));
            point.setPid(0L);
            point.setLevel(0);
            context.getBean(KnowledgePointMapper.class).insert(point);
            knowledgePoints.add(point);
        }

        usage = new ExamUsage();
        usage.setBizId(bizId);
        usage.setNum("U" + uid());
        usage.setName("usage " + tag);
        usage.setPid(0L);
        usage.setSeq(1);
        usage.setEnabled(1);
        context.getBean(ExamUsageMapper.class).insert(usage);
        appId = applet.getAppId();
    }

    /** a business in force with a class of the given number of students, the teacher logged in */
    static ClassExamFixture create(ApplicationContext context, int students) {
        return create(context, students, false);
    }

    static ClassExamFixture create(ApplicationContext context, int students, boolean expired) {
        ClassExamFixture fixture = new ClassExamFixture(context, expired);
        for (int i = 0; i < students; i++) {
            fixture.addStudent("student " + (i + 1));
        }
        context.getBean(ScrmOfficialMsgServiceStandIn.class).addFollowers(fixture.unionIds);
        return fixture;
    }

    static String uid() {
        return Long.toString(SEQ.incrementAndGet(), 36);
    }

    void login() {
        LoginUtils.setCurrentUser(teacher);
        LoginUtils.setCurrentUserBusinessCustomerId(bizId);
    }

    /** a class of the business in the trade stand-in, the teacher its supervisor too */
    Long insertClass(String code, Long teacherId) {
        return insertClass(code, teacherId, teacherId);
    }

    /** a class of the business in the trade stand-in */
    Long insertClass(String code, Long teacherId, Long supervisorId) {
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        jdbc.update("INSERT INTO trade_class (biz_id, num, name, teacher_id, supervisor_id, class_start_date)"
                        + " VALUES (:bizId, :num, :name, :teacherId, :supervisorId, NOW())",
                new MapSqlParameterSource("bizId", bizId).addValue("num", code).addValue("name", "class " + code)
                        .addValue("teacherId", teacherId).addValue("supervisorId", supervisorId),
                key, new String[] {"id"});
        return key.getKey().longValue();
    }

    /** a student of the business in the class (bound to WeChat), returns his id */
    Long addStudent(String name) {
        return addStudent(name, classId);
    }

    /** a student of the business in the given class (bound to WeChat), returns his id */
    Long addStudent(String name, Long tradeClassId) {
        String unionId = "union" + uid();
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        jdbc.update("INSERT INTO trade_student (biz_id, num, name, mobile, union_id) VALUES (:bizId, :num, :name, :mobile, :unionId)",
                new MapSqlParameterSource("bizId", bizId).addValue("num", "S" + uid()).addValue("name", name)
                        .addValue("mobile", "139" + uid()).addValue("unionId", unionId),
                key, new String[] {"id"});
        Long id = key.getKey().longValue();
        joinClass(tradeClassId, id);
        studentIds.add(id);
        unionIds.add(unionId);
        return id;
    }

    void joinClass(Long tradeClassId, Long studentId) {
        jdbc.update("INSERT INTO trade_class_student (class_id, student_id) VALUES (:classId, :studentId)",
                new MapSqlParameterSource("classId", tradeClassId).addValue("studentId", studentId));
    }

    /**
     * An exam paper of the business whose questions have the given right answers (score 10 each),
     * each question on knowledge point 1 or 2 by turns; the questions are in the database and the
     * question index, the paper (one part "part 1" of one section) is saved by the exam service.
     */
    Exam addExam(String name, Long usageId, String... answers) {
        List<QuestionEsModel> docs = new ArrayList<>();
        List<ExamQuestion> items = new ArrayList<>();
        for (int i = 0; i < answers.length; i++) {
            KnowledgePoint point = knowledgePoints.get(i % 2);
            Questions question = new Questions();
            question.setNum("Q" + uid());
            question.setBizId(bizId);
            question.setParentId(0L);
            question.setType(1);
            question.setAcknowledgeIds(point.getId().toString());
            question.setAnswer(answers[i]);
            question.setHtmlDescription("<p>question " + (i + 1) + " of " + name + "</p>");
            question.setHtmlOptions("[\"A\",\"B\",\"C\",\"D\"]");
            question.setEnabled(1);
            question.setCreateTime(LocalDateTime.now());
            question.setUpdateTime(LocalDateTime.now());
            context.getBean(QuestionsMapper.class).insert(question);

            QuestionKnowledgeRel rel = new QuestionKnowledgeRel();
            rel.setBizId(bizId);
            rel.setQuestionId(question.getId());
            rel.setAcknowledgeId(point.getId());
            rel.setEnabled(1);
            context.getBean(QuestionKnowledgeRelMapper.class).insert(rel);

            ExamQuestionsItem item = new ExamQuestionsItem();
            item.setNum(question.getNum());
            item.setSeq(i + 1);
            item.setScore("10");
            ExamQuestion group = new ExamQuestion();
            group.setQuestions(Collections.singletonList(item));
            items.add(group);

            QuestionEsModel doc = new QuestionEsModel();
            doc.setId(question.getId());
            doc.setBizId(bizId);
            doc.setNum(question.getNum());
            doc.setParentId(0L);
            doc.setType(1);
            doc.setAnswer(answers[i]);
            doc.setAcknowledgeIds(Collections.singletonList(point.getId()));
            doc.setEnabled(1);
            doc.setUpdateTime(new Date());
            docs.add(doc);
        }
        context.getBean(EsService.class).questionBatchInsert(bizId, docs);
        ExamSection section = new ExamSection();
        section.setSectionName("section 1");
        section.setSectionSeq(1);
        section.setQuestionList(items);
        ExamPartDto part = new ExamPartDto();
        part.setPartName("part 1");
        part.setPartSeq(1);
        part.setSections(Collections.singletonList(section));
        ExamSaveReq req = new ExamSaveReq();
        req.setExamName(name);
        req.setUsageNum(context.getBean(ExamUsageMapper.class).selectById(usageId).getNum());
        req.setGenerateType(0);
        req.setContent(Collections.singletonList(part));
        req.setUserInfo(teacher);
        context.getBean(ExamService.class).saveOrUpdateExam(req);
        List<Exam> exams = context.getBean(ExamMapper.class).queryByExamName(bizId, name);
        return exams.get(exams.size() - 1);
    }

    Exam addExam(String name, String... answers) {
        return addExam(name, usage.getId(), answers);
    }

    List<Questions> questionsOf(Exam exam) {
        List<ExamQuestionsRel> rels = context.getBean(ExamQuestionsRelMapper.class).queryByExamId(exam.getId());
        return rels.stream().map(rel -> context.getBean(QuestionsMapper.class).selectById(rel.getQuestionId()))
                .collect(Collectors.toList());
    }

    /** adds the exams to the class through the service as the teacher does */
    List<ClassExam> addToClass(int type, Exam... exams) {
        login();
        ClassExamAddReq req = new ClassExamAddReq();
        req.setClassCode(classCode);
        req.setType(type);
        req.setExamNums(Arrays.stream(exams).map(Exam::getNum).collect(Collectors.toList()));
        if (type == ClassExamType.HOMEWORK.getValue()) {
            req.setDeadline(DateUtils.addDays(new Date(), 3));
        }
        context.getBean(ClassExamService.class).add(req);
        return Arrays.stream(exams)
                .map(exam -> context.getBean(ClassExamMapper.class).selectByClassAndExam(bizId, classId, exam.getId()))
                .collect(Collectors.toList());
    }

    /**
     * The student answers the exam: the answers are graded into the answer index by the answering
     * service and the committed result is written through the exam result service.
     */
    ExamResult answer(Exam exam, Long studentId, String... answers) {
        List<Questions> questions = questionsOf(exam);
        AnswerReq req = new AnswerReq();
        req.setExamNum(exam.getNum());
        List<AnswerItemDto> items = new ArrayList<>();
        int right = 0;
        for (int i = 0; i < answers.length; i++) {
            AnswerItemDto item = new AnswerItemDto();
            item.setNum(questions.get(i).getNum());
            item.setSeq(i + 1);
            item.setAnswer(answers[i]);
            items.add(item);
            if (answers[i].equals(questions.get(i).getAnswer())) {
                right++;
            }
        }
        req.setAnswerList(items);
        BigDecimal score = BigDecimal.valueOf(10L * right);
        AnswerEvent event = context.getBean(AnswerService.class).wrapAnswerTransaction(req, studentId, bizId, score);

        ExamResult result = new ExamResult();
        result.setNum("N" + uid());
        result.setBizId(bizId);
        result.setClassId(event.getClassId());
        result.setClassExamId(event.getClassExamId());
        result.setExamId(event.getExamId());
        result.setUserId(studentId);
        result.setExamStatus(ExamStatusEnum.COMMIT.getValue());
        result.setExamScore(score);
        result.setExamRightRate(BigDecimal.valueOf(right).divide(BigDecimal.valueOf(answers.length), 4, RoundingMode.HALF_UP));
        result.setExamCommitTime(new Date());
        result.setUpdateBy(studentId);
        result.setUpdateTime(new Date());
        context.getBean(ExamResultService.class).insertOrUpdate(result);
        return result;
    }
}
