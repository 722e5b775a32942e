/*
 * Drives the import-task service through one task's life. A task is created from details, and each
 * detail carries a question as JSON, the number of the existing question it resembles and a
 * similarity. The details are read back with a similarity filter and paging. Operations are then
 * applied, first per detail and then to a whole task, and the effect is checked in the question
 * table and in the task's counters. The helpers use base-class state (bizId, userId, knowledge,
 * source), and signInNewBusiness must run first to set that state.
 */
package cn.mirevo.teach.questions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.assistant.dao.entity.ImportQuestionTaskDetail;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.ImportQuestionTaskDetailMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.questions.dto.ImportQuestionOpPair;
import cn.mirevo.teach.assistant.questions.req.ImportQuestionTaskAddReq;
import cn.mirevo.teach.assistant.questions.req.ImportQuestionTaskDetailOpReq;
import cn.mirevo.teach.assistant.questions.req.ImportTaskDetailReq;
import cn.mirevo.teach.assistant.questions.req.QuestionDto;
import cn.mirevo.teach.assistant.questions.resp.ImportTaskDetailCompareDto;
import cn.mirevo.teach.assistant.questions.resp.ImportTaskDetailResp;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.service.ImportQuestionTaskService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JacksonUtil;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ImportQuestionTaskServiceTest extends QuestionTestBase {

    @Autowired
    private ImportQuestionTaskService importQuestionTaskService;
    @Autowired
    private QuestionService questionService;
    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private ImportQuestionTaskDetailMapper importQuestionTaskDetailMapper;

    /**
     * The similarity is parsed from a string into a BigDecimal, so a value such as "3.5" keeps its
     * exact decimal form. The question is stored through JacksonUtil as the JSON that the service
     * later reads back.
     */
    private ImportQuestionTaskDetail detail(int seq, QuestionDto question, String similarNum, String similarity) {
        ImportQuestionTaskDetail detail = new ImportQuestionTaskDetail();
        detail.setSeq(seq);
        detail.setQuestionJson(JacksonUtil.obj2Str(question));
        detail.setSimilarityQuestionNum(similarNum);
        detail.setSimilarity(new BigDecimal(similarity));
        return detail;
    }

    private String addTask(ImportQuestionTaskDetail... details) {
        ImportQuestionTaskAddReq req = new ImportQuestionTaskAddReq();
        req.setBizId(bizId);
        req.setOperatorId(userId);
        req.setDetails(Lists.newArrayList(details));
        // Returns the task number, which every later query and operation needs.
        return importQuestionTaskService.addTaskDetail(req);
    }

    /**
     * minSimilarity is a lower bound on a detail's similarity. haveDeal narrows the result by
     * handled state; the test passes null or 1.
     */
    private ImportTaskDetailResp query(String taskNum, double minSimilarity, Integer haveDeal) {
        ImportTaskDetailReq req = new ImportTaskDetailReq();
        req.setTaskNum(taskNum);
        req.setMinSimilarity(minSimilarity);
        req.setHaveDeal(haveDeal);
        return importQuestionTaskService.queryDetail(req);
    }

    /**
     * The opType values used here: 2 replaces the similar question, 0 skips the detail and 1 adds
     * the question as new. The counts checked after opDetail confirm this mapping.
     */
    private ImportQuestionOpPair op(ImportTaskDetailCompareDto detail, int opType) {
        ImportQuestionOpPair pair = new ImportQuestionOpPair();
        pair.setNum(detail.getNum());
        pair.setOpType(opType);
        return pair;
    }

    private long questionCount() {
        // Counts only enabled rows of the current business, so rows of other tests' businesses
        // never affect the totals.
        return questionsMapper.selectCount(new LambdaQueryWrapper<Questions>().eq(Questions::getBizId, bizId).eq(Questions::getEnabled, 1));
    }

    @Test
    void addQueryAndActOnTaskDetails() {
        signInNewBusiness("代数", "几何");
        // This existing question is the one every detail points at as its similar question.
        String existing = questionService.addQuestion(single(item("甲乙两地相距多少千米", "A", 1, knowledge.get(0))));
        String taskNum = addTask(
                detail(1, single(item("甲乙两地相距几千米", "B", 2, knowledge.get(1))), existing, "3.5"),
                detail(2, single(item("甲乙两地相距多少米", "C", 3, knowledge.get(0))), existing, "2.5"),
                detail(3, material("<p>材料</p>", item("材料一问", "A", 1, knowledge.get(0)), item("材料二问", "B", 1, knowledge.get(1))), existing, "0.9"));

        // the details side by side with the question they resemble, filtered and paged
        ImportTaskDetailResp all = query(taskNum, 0, null);
        // Details come back in seq order, and all three start unhandled.
        assertThat(all.getDetails()).extracting(ImportTaskDetailCompareDto::getSeq).containsExactly(1, 2, 3);
        assertThat(all.getNotDealCount()).isEqualTo(3);
        ImportTaskDetailCompareDto first = all.getDetails().get(0);
        assertThat(first.getHaveDeal()).isZero();
        assertThat(first.getSimilarity()).isEqualTo(3.5);
        assertThat(first.getExistQuestion().getNum()).isEqualTo(existing);
        // The imported question's knowledge id is resolved to its name; knowledge.get(1) shows as
        // 几何.
        assertThat(first.getImportQuestion().getAcknowledges()).containsExactly("几何");
        assertThat(first.getImportQuestion().getSourceExamName()).isEqualTo(source.getSourceName());
        assertThat(all.getDetails().get(2).getImportQuestion().getQuestions()).extracting(QuestionItem::getDescription)
                .containsExactly("材料一问", "材料二问");
        // With a lower bound of 2.0, the similarities 3.5 and 2.5 pass and 0.9 is dropped.
        assertThat(query(taskNum, 2.0, null).getDetails()).extracting(ImportTaskDetailCompareDto::getSeq).containsExactly(1, 2);
        ImportTaskDetailReq paged = new ImportTaskDetailReq();
        paged.setTaskNum(taskNum);
        paged.setMinSimilarity(0.0);
        PageDto page = new PageDto();
        page.setPageNum(2);
        page.setPageSize(2);
        paged.setPageDto(page);
        // Three details with a page size of 2 leave only seq 3 on page 2. The service writes the
        // total into the PageDto it was given.
        assertThat(importQuestionTaskService.queryDetail(paged).getDetails()).extracting(ImportTaskDetailCompareDto::getSeq).containsExactly(3);
        assertThat(page.getCount()).isEqualTo(3);

        // replace the similar question (its answer stays), skip one, add the material question as new
        ImportQuestionTaskDetailOpReq opReq = new ImportQuestionTaskDetailOpReq();
        opReq.setBizId(bizId);
        opReq.setOperatorId(userId);
        opReq.setOpList(Lists.newArrayList(op(first, 2), op(all.getDetails().get(1), 0), op(all.getDetails().get(2), 1)));
        importQuestionTaskService.opDetail(opReq);
        Questions replaced = questionsMapper.queryByNum(existing);
        // The description and knowledge come from the import, but the answer stays "A" instead of
        // the imported "B".
        assertThat(replaced.getHtmlDescription()).isEqualTo("甲乙两地相距几千米");
        assertThat(replaced.getAnswer()).isEqualTo("A");
        assertThat(replaced.getAcknowledgeIds()).isEqualTo(String.valueOf(knowledge.get(1).getId()));
        // 1 existing row plus 3 enabled rows from adding the material question makes 4. The
        // replace adds no row and the skip adds none.
        assertThat(questionCount()).isEqualTo(4);
        ImportTaskDetailResp done = query(taskNum, 0, 1);
        // With haveDeal 1, all three details show the opType that was applied to them.
        assertThat(done.getDetails()).extracting(ImportTaskDetailCompareDto::getOpType).containsExactly(2, 0, 1);
        assertThat(done.getNotDealCount()).isZero();
        assertThat(done.getUpdateCount()).isEqualTo(1);
        assertThat(done.getIgnoreCount()).isEqualTo(1);
        assertThat(done.getAddCount()).isEqualTo(1);
        List<ImportQuestionTaskDetail> rows = importQuestionTaskDetailMapper.queryByNums(Lists.newArrayList(first.getNum(), all.getDetails().get(2).getNum()));
        // Each handled detail records the question it ended as; the replaced detail points back at
        // the existing number.
        assertThat(rows).extracting(ImportQuestionTaskDetail::getFinalQuestionNum).doesNotContainNull().contains(existing);
        // The operator of opDetail is stored as updateBy on each detail it touched.
        assertThat(rows).allMatch(row -> userId.equals(row.getUpdateBy()));

        // one operation for every detail of a task not yet dealt with
        String second = addTask(detail(1, single(item("一周有几天", "A", 1, knowledge.get(0))), existing, "1.0"),
                detail(2, single(item("一年有几个月", "A", 1, knowledge.get(0))), existing, "1.0"));
        // Uses taskNum and opType in place of opList, so one operation covers every detail of the
        // task.
        ImportQuestionTaskDetailOpReq taskWide = new ImportQuestionTaskDetailOpReq();
        taskWide.setBizId(bizId);
        taskWide.setOperatorId(userId);
        taskWide.setTaskNum(second);
        taskWide.setOpType(1);
        importQuestionTaskService.opDetail(taskWide);
        // Two single questions added to the earlier 4 give 6.
        assertThat(questionCount()).isEqualTo(6);
        assertThat(query(second, 0, null).getAddCount()).isEqualTo(2);

        // checked requests
        assertThatThrownBy(() -> query("no-such-task", 0, null)).hasMessageContaining("taskNum不存在");
        // A negative lower bound is rejected.
        assertThatThrownBy(() -> query(second, -1, null)).hasMessageContaining("minSimilarity");
        ImportQuestionTaskDetailOpReq empty = new ImportQuestionTaskDetailOpReq();
        empty.setOperatorId(userId);
        // A request with neither taskNum and opType nor an opList fails validation.
        assertThatThrownBy(() -> importQuestionTaskService.opDetail(empty)).hasMessageContaining("taskNum, opType, opList校验失败");
        ImportQuestionTaskAddReq noDetails = new ImportQuestionTaskAddReq();
        noDetails.setBizId(bizId);
        noDetails.setOperatorId(userId);
        // A task without details is refused.
        assertThatThrownBy(() -> importQuestionTaskService.addTaskDetail(noDetails)).hasMessageContaining("details is null or empty");
    }
}
