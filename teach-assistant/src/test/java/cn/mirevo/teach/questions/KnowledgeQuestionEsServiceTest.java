/*
 * Checks the knowledge-question index service. Link documents each tie a knowledge point, a source
 * exam and a question, with its parent and enabled flag, to one business. The test inserts links
 * in bulk, looks them up by question id and groups them into knowledge/source pairs that count
 * distinct parent questions. It then applies filters and paging to the groups and deletes links by
 * document number. The random business id keeps documents from other runs out of every query.
 */
package cn.mirevo.teach.questions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.knowledge.dto.GroupByKnowledgeAndSourceExamReq;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamPair;
import cn.mirevo.teach.assistant.questions.dto.GroupByKnowledgeAndSourceExamDto;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeQuestionEsModel;
import cn.mirevo.teach.assistant.questions.service.KnowledgeQuestionEsService;

import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class KnowledgeQuestionEsServiceTest extends TeachTestBase {

    @Autowired
    private KnowledgeQuestionEsService knowledgeQuestionEsService;

    /**
     * nextInt(99_999_999) yields 0 to 99,999,998, so the id lies between 800,000,000 and
     * 899,999,998.
     */
    private final long bizId = 800_000_000L + new Random().nextInt(99_999_999);

    private KnowledgeQuestionEsModel link(long knowledgeId, long sourceExamId, long questionId, long parentId, int enabled) {
        KnowledgeQuestionEsModel model = new KnowledgeQuestionEsModel();
        // The document number joins the three ids with "$$"; for example, link(1, 10, 101, …)
        // gives "1$$10$$101", the key that batchDelete takes.
        model.setNum(String.format("%d$$%d$$%d", knowledgeId, sourceExamId, questionId));
        model.setBizId(bizId);
        model.setKnowledgeId(knowledgeId);
        model.setSourceExamId(sourceExamId);
        model.setQuestionId(questionId);
        model.setQuestionType(1);
        model.setParentId(parentId);
        model.setEnabled(enabled);
        model.setCreateTime(new Date());
        model.setUpdateTime(new Date());
        return model;
    }

    private List<String> groups(GroupByKnowledgeAndSourceExamReq req) {
        // Flattens each group to "knowledge-source:count" so that groups can be compared as plain
        // strings.
        return knowledgeQuestionEsService.groupByKnowledgeAndSourceExam(req).stream()
                .map(dto -> dto.getKnowledgeId() + "-" + dto.getSourceExamId() + ":" + dto.getQuestionCount())
                .collect(Collectors.toList());
    }

    @Test
    void insertQueryGroupAndDelete() {
        // knowledge 1 in source 10 (questions 101 and 102), in source 20 (two sub-questions of 300),
        // knowledge 2 in source 10 (question 101), and a deleted question 105
        knowledgeQuestionEsService.batchInsert(bizId, Lists.newArrayList(link(1, 10, 101, 101, 1), link(1, 10, 102, 102, 1),
                link(1, 20, 301, 300, 1), link(1, 20, 302, 300, 1), link(2, 10, 101, 101, 1), link(3, 10, 105, 105, 0)));

        // Question 101 is linked under knowledge 1 and knowledge 2, so two ids return three links.
        assertThat(knowledgeQuestionEsService.queryByQuestionIds(bizId, Lists.newArrayList(101L, 102L)))
                .extracting(KnowledgeQuestionEsModel::getNum).containsExactlyInAnyOrder("1$$10$$101", "1$$10$$102", "2$$10$$101");
        assertThat(knowledgeQuestionEsService.queryByQuestionIds(bizId + 1, Lists.newArrayList(101L))).isEmpty();
        // An empty id list returns an empty result, not an error.
        assertThat(knowledgeQuestionEsService.queryByQuestionIds(bizId, Lists.newArrayList())).isEmpty();

        // one group per knowledge point and source, counting distinct parent questions
        GroupByKnowledgeAndSourceExamReq req = new GroupByKnowledgeAndSourceExamReq();
        req.setBizId(bizId);
        // 1-10 holds questions 101 and 102, so its count is 2. 1-20 holds 301 and 302, which share
        // parent 300, so its count is 1. Knowledge 3's only link is disabled, so no 3-10 group
        // appears.
        assertThat(groups(req)).containsExactlyInAnyOrder("1-10:2", "1-20:1", "2-10:1");
        req.setKnowledgeIds(Lists.newArrayList(1L));
        req.setExcludeQuestionIds(Lists.newArrayList(102L));
        // The knowledge filter drops 2-10, and excluding question 102 leaves only 101 in 1-10.
        assertThat(groups(req)).containsExactlyInAnyOrder("1-10:1", "1-20:1");
        KnowledgeSourceExamPair pair = new KnowledgeSourceExamPair();
        pair.setKnowledgeId(1L);
        pair.setSourceExamId(20L);
        req.setExcludeKnowledgeSourceExamList(Lists.newArrayList(pair));
        req.setSourceExamIds(Lists.newArrayList(10L, 20L));
        // Excluding the pair 1/20 removes that group even though source 20 is in the source
        // filter.
        assertThat(groups(req)).containsExactly("1-10:1");
        GroupByKnowledgeAndSourceExamReq paged = new GroupByKnowledgeAndSourceExamReq();
        paged.setBizId(bizId);
        PageDto page = new PageDto();
        page.setPageNum(2);
        page.setPageSize(2);
        paged.setPageDto(page);
        List<GroupByKnowledgeAndSourceExamDto> secondPage = knowledgeQuestionEsService.groupByKnowledgeAndSourceExam(paged);
        assertThat(secondPage).hasSize(1);
        // Three groups in pages of 2 leave one on page 2. The total count is written back into the
        // PageDto passed in.
        assertThat(page.getCount()).isEqualTo(3);

        // The unknown number "9$$9$$9" is passed along with a real one, and the call must still
        // succeed.
        knowledgeQuestionEsService.batchDelete(bizId, Lists.newArrayList("2$$10$$101", "9$$9$$9"));
        assertThat(knowledgeQuestionEsService.queryByQuestionIds(bizId, Lists.newArrayList(101L)))
                .extracting(KnowledgeQuestionEsModel::getNum).containsExactly("1$$10$$101");

        assertThatThrownBy(() -> knowledgeQuestionEsService.batchInsert(null, Lists.newArrayList(link(1, 1, 1, 1, 1))))
                .hasMessageContaining("bizId");
        // Grouping without a business id is refused.
        assertThatThrownBy(() -> knowledgeQuestionEsService.groupByKnowledgeAndSourceExam(new GroupByKnowledgeAndSourceExamReq()))
                .hasMessageContaining("bizId is null");
    }
}
