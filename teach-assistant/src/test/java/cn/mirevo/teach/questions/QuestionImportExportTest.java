/*
 * Covers the question service's bulk paths. It imports a Word file of questions together with a
 * text file of answers, and imported questions that resemble existing ones are held in an import
 * task. It checks error messages that list the faulty question numbers, rollback when a material
 * question fails to save, and export to a downloadable document. Three repair jobs are also
 * tested; they realign the search indexes with the question table. Each test calls
 * signInNewBusiness first so that bizId, knowledge and source refer to a fresh business, and
 * questionsOfBusiness reads that business's rows in ascending id order.
 */
package cn.mirevo.teach.questions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeQuestionEsModel;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.req.ImportTaskDetailReq;
import cn.mirevo.teach.assistant.questions.req.QuestionExportReq;
import cn.mirevo.teach.assistant.questions.req.QuestionListQuery;
import cn.mirevo.teach.assistant.questions.req.QuestionNumReq;
import cn.mirevo.teach.assistant.questions.resp.ImportTaskDetailCompareDto;
import cn.mirevo.teach.assistant.questions.resp.ImportTaskDetailResp;
import cn.mirevo.teach.assistant.questions.resp.QuestionItem;
import cn.mirevo.teach.assistant.questions.resp.QuestionView;
import cn.mirevo.teach.assistant.questions.resp.QuestionsImportResp;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.questions.service.ImportQuestionTaskService;
import cn.mirevo.teach.assistant.questions.service.KnowledgeQuestionEsService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.kuaike.common.exception.BusinessException;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

class QuestionImportExportTest extends QuestionTestBase {

    @Autowired
    private QuestionService questionService;
    @Autowired
    private ImportQuestionTaskService importQuestionTaskService;
    @Autowired
    private EsService esService;
    @Autowired
    private KnowledgeQuestionEsService knowledgeQuestionEsService;
    @Autowired
    private QuestionsMapper questionsMapper;

    /**
     * The text has four numbered questions in two sections. Under the second heading, a material
     * paragraph precedes questions 3 and 4, and the import turns them into sub-questions of one
     * material question.
     */
    private static final String QUESTIONS = String.join("\n",
            "一、单选题",
            "1.甲乙两地相距多少千米",
            "A.十",
            "B.九",
            "2.今天星期几",
            "A.周一",
            "B.周二",
            "二、材料题",
            "阅读材料：某市人口为三百万",
            "3.该市人口为何",
            "A.三百万",
            "B.五百万",
            "4.该市位于哪个省",
            "A.东省",
            "B.西省");

    /**
     * The answers mix two notations: bracket labels such as 【答案】 and colon labels such as 答案：.
     * Question 2 names two knowledge points separated by ；.
     */
    private static final String ANSWERS = String.join("\n",
            "一、单选题",
            "1.【答案】A",
            "【解析】相距一百千米",
            "【知识点】代数",
            "2.答案：B",
            "解析：今天周二",
            "知识点：几何；代数",
            "二、材料题",
            "3.【答案】A",
            "【解析】见材料",
            "【知识点】代数",
            "4.【答案】B",
            "【解析】材料未说明",
            "【知识点】几何");

    /** a Word document whose paragraphs are the lines of the text */
    private static byte[] docx(String text) throws Exception {
        // The document holds only word/document.xml, with one paragraph per line of text. Lines
        // are appended without XML escaping, so the text must not contain < or &.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><w:document "
                + "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>");
        for (String line : text.split("\n")) {
            xml.append("<w:p><w:r><w:t>").append(line).append("</w:t></w:r></w:p>");
        }
        xml.append("</w:body></w:document>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip stream writes the archive's central directory; without the close, the
        // bytes would not form a readable archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * nanoTime in the names gives each call distinct file names. Both parts use the form field
     * "files"; the .docx holds the questions and the .txt holds the answers.
     */
    private List<MultipartFile> files(String questions, String answers) throws Exception {
        return Lists.newArrayList(
                new MockMultipartFile("files", "questions" + System.nanoTime() + ".docx", "application/octet-stream", docx(questions)),
                new MockMultipartFile("files", "answers" + System.nanoTime() + ".txt", "text/plain", answers.getBytes(StandardCharsets.UTF_8)));
    }

    private List<Questions> questionsOfBusiness() {
        return questionsMapper.selectList(new LambdaQueryWrapper<Questions>().eq(Questions::getBizId, bizId).orderByAsc(Questions::getId));
    }

    @Test
    void importQuestionsAddsNewOnesAndRecordsSimilarOnesInATask() throws Exception {
        signInNewBusiness("代数", "几何");
        String existing = questionService.addQuestion(single(item("甲乙两地相距多少千米", "B", 1, knowledge.get(0))));

        // The source number, initial difficulty 2 and similarity threshold 0.5 are passed; later
        // assertions see that difficulty and a similarity of at least that threshold.
        QuestionsImportResp resp = questionService.importQuestions(files(QUESTIONS, ANSWERS), source.getNum(), 2, 0.5);

        // the question like the one already there waits in the task; the others are added
        List<Questions> rows = questionsOfBusiness();
        // The 5 rows are the existing question, question 2, the material row and its two
        // sub-questions. Question 1 resembles the existing question, so it waits in the task
        // instead of being added.
        assertThat(rows).hasSize(5);
        Questions second = rows.get(1);
        assertThat(second.getType()).isEqualTo(1);
        assertThat(second.getHtmlDescription()).isEqualTo("<p>今天星期几</p>");
        // Options are stored as a JSON array of labels, each wrapped in a paragraph tag like the
        // other text fields.
        assertThat(second.getHtmlOptions()).isEqualTo("[{\"label\":\"<p>周一</p>\"},{\"label\":\"<p>周二</p>\"}]");
        assertThat(second.getAnswer()).isEqualTo("B");
        assertThat(second.getHtmlExplanation()).isEqualTo("<p>今天周二</p>");
        // Knowledge ids keep the order written in the answer, 几何 then 代数, and are joined by a
        // comma.
        assertThat(second.getAcknowledgeIds()).isEqualTo(knowledge.get(1).getId() + "," + knowledge.get(0).getId());
        assertThat(second.getInitDifficulty()).isEqualTo(2);
        // The material question is stored as type 2 and its sub-questions as type 3.
        assertThat(rows.subList(2, 5)).extracting(Questions::getType).containsExactly(2, 3, 3);
        assertThat(rows.get(2).getHtmlMaterial()).isEqualTo("<p>阅读材料：某市人口为三百万</p>");
        assertThat(rows.subList(3, 5)).extracting(Questions::getAnswer).containsExactly("A", "B");
        QuestionNumReq numReq = new QuestionNumReq();
        numReq.setNum(rows.get(2).getNum());
        assertThat(questionService.detail(numReq).getQuestions()).extracting(QuestionItem::getDescription)
                .containsExactly("<p>该市人口为何</p>", "<p>该市位于哪个省</p>");

        assertThat(resp.getTaskNum()).isNotBlank();
        ImportTaskDetailReq detailReq = new ImportTaskDetailReq();
        detailReq.setTaskNum(resp.getTaskNum());
        detailReq.setMinSimilarity(0.0);
        ImportTaskDetailResp task = importQuestionTaskService.queryDetail(detailReq);
        // Only question 1 waits in the task.
        assertThat(task.getNotDealCount()).isEqualTo(1);
        ImportTaskDetailCompareDto detail = task.getDetails().get(0);
        assertThat(detail.getSeq()).isEqualTo(1);
        assertThat(detail.getSimilarity()).isGreaterThanOrEqualTo(0.5);
        assertThat(detail.getExistQuestion().getNum()).isEqualTo(existing);
        assertThat(detail.getImportQuestion().getQuestions()).extracting(QuestionItem::getDescription)
                .containsExactly("<p>甲乙两地相距多少千米</p>");
        // The task shows the knowledge from the imported answers, not from the existing question.
        assertThat(detail.getImportQuestion().getAcknowledges()).containsExactly("代数");

        // nothing similar enough: everything is added and no task is made
        signInNewBusiness("代数", "几何");
        // A fresh business has no similar question, so all five rows are added and no task number
        // is returned.
        QuestionsImportResp noTask = questionService.importQuestions(files(QUESTIONS, ANSWERS), source.getNum(), 1, 0.5);
        assertThat(noTask.getTaskNum()).isNull();
        assertThat(questionsOfBusiness()).hasSize(5);
    }

    @Test
    void importQuestionsReportsWhatTheDocumentsLack() throws Exception {
        signInNewBusiness("代数", "几何");
        // Writing "A、" instead of "A." breaks question 2's options, and removing the explanation
        // line leaves question 2 without one. Both faults are expected in one exception, so
        // validation collects every error before throwing.
        String badOption = QUESTIONS.replace("A.周一", "A、周一");
        String noExplanation = ANSWERS.replace("解析：今天周二", "");
        assertThatThrownBy(() -> questionService.importQuestions(files(badOption, noExplanation), source.getNum(), 2, 0.5))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("题目选项格式不正确,题号为:[2]")
                .hasMessageContaining("未设置解析,请检查, 题目序号为:[2]");
        String unknownKnowledge = ANSWERS.replace("【知识点】几何", "【知识点】物理");
        // Cutting the answers just before question 4 leaves one question without an answer. The
        // replaced 物理 line falls inside the removed part.
        String lessAnswers = unknownKnowledge.substring(0, unknownKnowledge.indexOf("4.【答案】"));
        assertThatThrownBy(() -> questionService.importQuestions(files(QUESTIONS, lessAnswers), source.getNum(), 2, 0.5))
                .hasMessageContaining("题目和答案数量不一致.题目多出的题目为:[4]");
        // 物理 is not a knowledge point of this business, so question 4 is reported.
        assertThatThrownBy(() -> questionService.importQuestions(files(QUESTIONS, unknownKnowledge), source.getNum(), 2, 0.5))
                .hasMessageContaining("知识点不存在, 题目序号为:[4]");
        // A difficulty of 4 is rejected, while the values 1 and 2 used elsewhere are accepted.
        assertThatThrownBy(() -> questionService.importQuestions(files(QUESTIONS, ANSWERS), source.getNum(), 4, 0.5))
                .hasMessageContaining("initDifficulty");
        // None of the failed imports leaves any row behind.
        assertThat(questionsOfBusiness()).isEmpty();
    }

    @Test
    void aQuestionThatCannotBeSavedLeavesNoPartOfItBehind() throws Exception {
        signInNewBusiness("代数", "几何");
        // A 70,000-character answer is placed on question 4, the second sub-question, and the
        // import must throw.
        String tooLongAnswer = ANSWERS.replace("4.【答案】B", "4.【答案】" + StringUtils.repeat("B", 70_000));
        assertThatThrownBy(() -> questionService.importQuestions(files(QUESTIONS, tooLongAnswer), source.getNum(), 2, 0.5));
        // nothing of the material question stays, neither the material nor its first item
        assertThat(questionsOfBusiness()).extracting(Questions::getType).doesNotContain(2, 3);
    }

    @Test
    void exportQuestions() throws Exception {
        signInNewBusiness("代数");
        String single = questionService.addQuestion(single(item("一加一等于几", "A", 1, knowledge.get(0))));
        String material = questionService.addQuestion(material("<p>阅读材料</p>", item("材料一问", "B", 2, knowledge.get(0))));

        QuestionExportReq byNums = new QuestionExportReq();
        // Type 0 exports the questions named in questionNums.
        byNums.setType(0);
        byNums.setQuestionNums(Lists.newArrayList(material, single));
        MockHttpServletResponse response = new MockHttpServletResponse();
        questionService.export(byNums, response);
        assertThat(response.getContentType()).isEqualTo("application/octet-stream");
        // The file name in the header is URL-encoded and must end in .doc.
        assertThat(response.getHeader("Content-Disposition")).contains(URLEncoder.encode("题目导出-", "UTF-8")).endsWith(".doc\"");
        String file = response.getContentAsString(StandardCharsets.UTF_8);
        assertThat(file).contains("<p>阅读材料</p>", "<p>A.一加一等于几甲</p>", "<p>解析材料一问</p>", "代数");
        // The export follows the order of the given numbers, so the material question, listed
        // first, comes before the single one.
        assertThat(file.indexOf("材料一问")).isLessThan(file.indexOf("一加一等于几"));

        // by the list's conditions, in every page
        QuestionExportReq byList = new QuestionExportReq();
        // Type 1 exports by list conditions; questionsTypes [1] keeps the single question and
        // leaves out the material's sub-question.
        byList.setType(1);
        QuestionListQuery query = new QuestionListQuery();
        query.setQuestionsTypes(Lists.newArrayList(1));
        byList.setReq(query);
        MockHttpServletResponse listed = new MockHttpServletResponse();
        questionService.export(byList, listed);
        assertThat(listed.getContentAsString(StandardCharsets.UTF_8)).contains("一加一等于几").doesNotContain("材料一问");

        byList.setType(2);
        // Type 2 is rejected with a message about the type.
        assertThatThrownBy(() -> questionService.export(byList, new MockHttpServletResponse())).hasMessageContaining("type不能为空");
    }

    @Test
    void repairMaterialKnowledgeAndDeletedQuestions() {
        // another business's material question stays out of this business's index
        signInNewBusiness("代数");
        // This material question belongs to a separate business; its id is used to show that the
        // repairs stay within one business.
        String otherMaterial = questionService.addQuestion(material("<p>别家材料</p>", item("别家一问", "A", 1, knowledge.get(0))));
        Long otherId = questionsMapper.queryByNum(otherMaterial).getId();
        signInNewBusiness("代数", "几何");
        String single = questionService.addQuestion(single(item("一加一等于几", "A", 1, knowledge.get(0), knowledge.get(1))));
        String material = questionService.addQuestion(material("<p>阅读材料</p>",
                item("材料一问", "B", 2, knowledge.get(0)), item("材料二问", "C", 2, knowledge.get(1))));
        // The test treats index 0 as the material row itself and indexes 1 and 2 as its
        // sub-questions.
        List<Questions> family = questionsMapper.queryByParentIds(Collections.singletonList(questionsMapper.queryByNum(material).getId()));
        List<Long> familyIds = family.stream().map(Questions::getId).collect(Collectors.toList());
        Questions singleRow = questionsMapper.queryByNum(single);

        // the index lost a sub-question and holds an old material text
        esService.questionDelete(bizId, Lists.newArrayList(familyIds.get(2)));
        QuestionEsModel stale = new QuestionEsModel();
        stale.setId(familyIds.get(0));
        stale.setHtmlMaterial("<p>旧材料</p>");
        esService.questionBatchUpdate(bizId, Lists.newArrayList(stale));
        // The repair restores all three documents, takes the material text from the table and
        // gives the restored sub-question its knowledge ids.
        questionService.fixMaterialQuestion();
        assertThat(esService.queryByIds(bizId, familyIds)).hasSize(3);
        assertThat(esService.queryByDocId(bizId, familyIds.get(0).toString()).getHtmlMaterial()).isEqualTo("<p>阅读材料</p>");
        assertThat(esService.queryByDocId(bizId, familyIds.get(2).toString()).getAcknowledgeIds()).containsExactly(knowledge.get(1).getId());
        // The other business's material question must not appear under this business.
        assertThat(esService.queryByIds(bizId, Lists.newArrayList(otherId))).isEmpty();

        // knowledge-question documents rebuilt from the links; a deleted question's come back disabled
        List<KnowledgeQuestionEsModel> links = knowledgeQuestionEsService.queryByQuestionIds(bizId,
                Lists.newArrayList(singleRow.getId(), familyIds.get(1), familyIds.get(2)));
        // The single question has two knowledge points and each sub-question has one, which gives
        // 4 links.
        assertThat(links).hasSize(4);
        knowledgeQuestionEsService.batchDelete(bizId, links.stream().map(KnowledgeQuestionEsModel::getNum).collect(Collectors.toList()));
        QuestionNumReq delete = new QuestionNumReq();
        delete.setNum(single);
        // The single question is deleted before the rebuild, so its links must come back disabled.
        questionService.deleteQuestion(delete);
        questionService.fixKnowledgeQuestion();
        List<KnowledgeQuestionEsModel> rebuilt = knowledgeQuestionEsService.queryByQuestionIds(bizId,
                Lists.newArrayList(singleRow.getId(), familyIds.get(1), familyIds.get(2)));
        assertThat(rebuilt).extracting(KnowledgeQuestionEsModel::getNum)
                .containsExactlyInAnyOrderElementsOf(links.stream().map(KnowledgeQuestionEsModel::getNum).collect(Collectors.toList()));
        assertThat(rebuilt).filteredOn(link -> link.getQuestionId().equals(singleRow.getId())).hasSize(2)
                .allMatch(link -> link.getEnabled() == 0 && link.getParentId().equals(singleRow.getId()));
        assertThat(rebuilt).filteredOn(link -> !link.getQuestionId().equals(singleRow.getId()))
                .allMatch(link -> link.getEnabled() == 1 && link.getParentId().equals(familyIds.get(0)));

        // a material question deleted without its sub-questions
        Questions parent = new Questions();
        parent.setId(familyIds.get(0));
        parent.setEnabled(0);
        // Only the material row is disabled, through the mapper directly, so its sub-questions
        // stay enabled.
        questionsMapper.updateById(parent);
        // The repair disables the sub-questions both in the table and in the index, and leaves the
        // other business's material question enabled.
        questionService.fixNotDeleteQuestions();
        assertThat(questionsMapper.queryByParentIds(Collections.singletonList(familyIds.get(0)))).allMatch(row -> row.getEnabled() == 0);
        assertThat(esService.queryByIds(bizId, familyIds.subList(1, 3))).hasSize(2).allMatch(doc -> doc.getEnabled() == 0);
        assertThat(questionsMapper.queryByNum(otherMaterial).getEnabled()).isEqualTo(1);
    }
}
