/*
 * Builds the data the paper tests draw on. newBiz inserts a business, a teacher, a question
 * source, a knowledge point and a three-node usage tree through mappers, then logs in as the
 * teacher. It then adds questions through QuestionService, so they get the numbers and child rows
 * the service assigns. The returned Biz carries the numbers and ids the tests look up later. paper
 * turns groups of question numbers into a save request, numbering items across the whole paper.
 */
package cn.mirevo.teach.exampaper;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.assistant.enums.QuestionType;
import cn.mirevo.teach.assistant.exampaper.dto.ExamPartDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestion;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionsItem;
import cn.mirevo.teach.assistant.exampaper.dto.ExamSection;
import cn.mirevo.teach.assistant.exampaper.req.ExamSaveReq;
import cn.mirevo.teach.assistant.questions.dto.QuestionItemDto;
import cn.mirevo.teach.assistant.questions.req.QuestionDto;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A business of its own for each exam paper test class: a teacher, a question source, a knowledge
 * point, exam usages and questions added through the question service.
 */
abstract class ExamPaperTestSupport extends TeachTestBase {

    @Autowired
    protected QuestionService questionService;
    @Autowired
    protected QuestionsMapper questionsMapper;
    @Autowired
    protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    protected UserMapper userMapper;
    @Autowired
    protected QuestionSourceMapper questionSourceMapper;
    @Autowired
    protected KnowledgePointMapper knowledgePointMapper;
    @Autowired
    protected ExamUsageMapper examUsageMapper;

    /** What one business holds for the tests. */
    static class Biz {
        Long bizId;
        Long userId;
        String teacherName;
        String sourceNum;
        String knowledgeNum;
        String usageNum;
        String usageName;
        /**
         * A usage under the same root with enabled set to 0, kept so a save against a disabled
         * usage can be tried.
         */
        String disabledUsageNum;
        /** single questions: two easy, one hard */
        String easy1;
        String easy2;
        String hard1;
        /** a material question (medium) and its two items */
        String material;
        /**
         * Item numbers ordered by materialSeq, without the material's own row.
         */
        List<String> materialItems;
    }

    /**
     * Appends nanoTime and a random number from 0 to 999, so numbers, names and mobiles stay
     * distinct across businesses and runs sharing one database.
     */
    protected static String unique(String prefix) {
        return prefix + System.nanoTime() + ThreadLocalRandom.current().nextInt(1000);
    }

    protected Biz newBiz() {
        Biz biz = new Biz();
        BusinessCustomer customer = new BusinessCustomer();
        customer.setNum(unique("biz"));
        customer.setName("exam paper business");
        customer.setStatus(1);
        // Expiry is one year ahead; the milliseconds (31,536,000,000) exceed the int range, so the
        // product starts from a long.
        customer.setExpiryDate(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        customer.setIsDel(0);
        businessCustomerMapper.insert(customer);
        biz.bizId = customer.getId();

        User user = new User();
        user.setBizId(biz.bizId);
        biz.teacherName = unique("teacher");
        user.setName(biz.teacherName);
        user.setMobile(unique("m"));
        user.setDisabled(0);
        user.setPasswordErrorTimes(0);
        user.setIsSystem(0);
        userMapper.insert(user);
        biz.userId = user.getId();
        // Logs in here so the source, point, usages and questions below are created while this
        // business's teacher is the current user.
        login(biz, biz.userId);

        QuestionSource source = new QuestionSource();
        source.setNum(unique("src"));
        source.setBizId(biz.bizId);
        source.setSourceType(1);
        source.setSourceName("2024 mock");
        source.setEnabled(1);
        source.setCreateBy(biz.userId);
        source.setCreateTime(LocalDateTime.now());
        source.setUpdateBy(biz.userId);
        source.setUpdateTime(LocalDateTime.now());
        questionSourceMapper.insert(source);
        biz.sourceNum = source.getNum();

        KnowledgePoint point = new KnowledgePoint();
        point.setNum(unique("kp"));
        point.setBizId(biz.bizId);
        point.setName("reading");
        // pid 0 and level 0 make this a top-level knowledge point.
        point.setPid(0L);
        point.setLevel(0);
        point.setCreateBy(biz.userId);
        point.setCreateTime(new Date());
        point.setUpdateBy(biz.userId);
        point.setUpdateTime(new Date());
        knowledgePointMapper.insert(point);
        biz.knowledgeNum = point.getNum();

        // The usage tree has a root with pid 0, an enabled child that papers use, and a disabled
        // sibling.
        ExamUsage root = usage(biz, 0L, "全部用途", 1);
        ExamUsage usage = usage(biz, root.getId(), "万题库模考", 1);
        biz.usageNum = usage.getNum();
        biz.usageName = usage.getName();
        biz.disabledUsageNum = usage(biz, root.getId(), "停用", 0).getNum();

        // Difficulty type is set on each item: 1 on the two easy singles, 3 on the hard one, and 2
        // on both material items.
        biz.easy1 = single(biz, 1, "easy one", "A");
        biz.easy2 = single(biz, 1, "easy two", "B");
        biz.hard1 = single(biz, 3, "hard one", "A");
        QuestionDto material = new QuestionDto();
        material.setSourceExamNum(biz.sourceNum);
        material.setType(QuestionType.MATERIAL.getType());
        material.setMaterial("<p>material text</p>");
        material.setQuestionList(Arrays.asList(item(biz, 2, "material item one", "C"),
                item(biz, 2, "material item two", "D")));
        // addQuestion returns only the material's own number, so its items are looked up
        // afterwards.
        biz.material = questionService.addQuestion(material);
        // Maps numbers to ids; the material's id is the parentId its items carry.
        Long materialId = questionsMapper.queryIdsByNums(Arrays.asList(biz.material)).get(biz.material);
        // Selects the rows whose parentId is the material id, leaves out the material row itself
        // in case it matches too, and orders them by materialSeq.
        biz.materialItems = questionsMapper.selectList(new LambdaQueryWrapper<Questions>()
                        .eq(Questions::getParentId, materialId).ne(Questions::getId, materialId)
                        .orderByAsc(Questions::getMaterialSeq))
                .stream().map(Questions::getNum).collect(Collectors.toList());
        return biz;
    }

    /**
     * Sets the current user, with both bizId and businessCustomerId, and also the separate
     * business-customer id; passing another userId keeps the business but changes who acts.
     */
    protected void login(Biz biz, Long userId) {
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(userId);
        info.setBizId(biz.bizId);
        info.setBusinessCustomerId(biz.bizId);
        LoginUtils.setCurrentUser(info);
        LoginUtils.setCurrentUserBusinessCustomerId(biz.bizId);
    }

    /**
     * Inserts one usage row with seq 0 owned by the business's teacher; enabled 1 or 0 is the flag
     * the save checks.
     */
    private ExamUsage usage(Biz biz, Long pid, String name, int enabled) {
        ExamUsage usage = new ExamUsage();
        usage.setNum(unique("usage"));
        usage.setBizId(biz.bizId);
        usage.setName(name);
        usage.setPid(pid);
        usage.setSeq(0);
        usage.setEnabled(enabled);
        usage.setIsWantiku(false);
        usage.setCreateBy(biz.userId);
        usage.setCreateTime(LocalDateTime.now());
        usage.setUpdateBy(biz.userId);
        usage.setUpdateTime(LocalDateTime.now());
        examUsageMapper.insert(usage);
        return usage;
    }

    /**
     * Adds a single question with exactly one item and returns the number the service gave it.
     */
    private String single(Biz biz, int difficulty, String text, String answer) {
        QuestionDto question = new QuestionDto();
        question.setSourceExamNum(biz.sourceNum);
        question.setType(QuestionType.SINGLE.getType());
        question.setQuestionList(Arrays.asList(item(biz, difficulty, text, answer)));
        return questionService.addQuestion(question);
    }

    /**
     * Every item carries the business's knowledge point, three options and a one-letter answer;
     * the explanation text lets exports be told apart from the question text.
     */
    private QuestionItemDto item(Biz biz, int difficulty, String text, String answer) {
        QuestionItemDto item = new QuestionItemDto();
        item.setAcknowledgeNums(Arrays.asList(biz.knowledgeNum));
        item.setDifficultyType(difficulty);
        item.setDescription("<p>" + text + "</p>");
        item.setOptions("[{\"label\":\"<p>first</p>\"},{\"label\":\"<p>second</p>\"},{\"label\":\"<p>third</p>\"}]");
        item.setAnswer(answer);
        item.setExplanation("<p>because " + text + "</p>");
        return item;
    }

    /** A paper: each part is {partName, sectionName, question groups...}, items numbered 1, 2, ... */
    protected static ExamSaveReq paper(String examNum, String name, String usageNum, String score, Object[]... parts) {
        ExamSaveReq req = new ExamSaveReq();
        req.setExamNum(examNum);
        req.setExamName(name);
        req.setUsageNum(usageNum);
        // generateType 0 is the value that a later update must keep.
        req.setGenerateType(0);
        List<ExamPartDto> content = new ArrayList<>();
        // seq counts across all parts and groups, so groups [easy1], [hard1] and then [item1,
        // item2] are numbered 1, 2, 3 and 4; every item gets the same score string.
        int seq = 1;
        for (int p = 0; p < parts.length; p++) {
            ExamPartDto part = new ExamPartDto();
            part.setPartName((String) parts[p][0]);
            part.setPartSeq(p + 1);
            ExamSection section = new ExamSection();
            section.setSectionName((String) parts[p][1]);
            section.setSectionSeq(1);
            List<ExamQuestion> questions = new ArrayList<>();
            // Indexes 0 and 1 hold the names, so groups start at index 2; a part with only names
            // gives a section with no questions, and no parts give empty content.
            for (int g = 2; g < parts[p].length; g++) {
                ExamQuestion question = new ExamQuestion();
                List<ExamQuestionsItem> items = new ArrayList<>();
                // Each group must be a List<String> of item numbers, and each group becomes one
                // ExamQuestion.
                for (String num : (List<String>) parts[p][g]) {
                    ExamQuestionsItem item = new ExamQuestionsItem();
                    item.setNum(num);
                    item.setSeq(seq++);
                    item.setScore(score);
                    items.add(item);
                }
                question.setQuestions(items);
                questions.add(question);
            }
            section.setQuestionList(questions);
            part.setSections(Arrays.asList(section));
            content.add(part);
        }
        req.setContent(content);
        return req;
    }
}
