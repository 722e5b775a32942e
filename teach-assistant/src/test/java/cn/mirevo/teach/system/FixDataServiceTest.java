/*
 * Tests the spreadsheet import in fixData. Each row links an exam title to a question source of
 * the same name, and its video link is written onto the question whose position matches the row's
 * question number. The exam with that title gets the row's external id, and is created from the
 * source's questions when no exam has that title. Every test first signs in a user whose business
 * id is the one the fixtures were inserted under, since fixData is given only the file stream. The
 * workbook sent back is fetched from the returned URL and read with POI to check the error column.
 */
package cn.mirevo.teach.system;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.system.dto.FixDataRespDto;
import cn.mirevo.teach.assistant.system.service.FixDataService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.kuaike.common.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

class FixDataServiceTest extends TeachTestBase {

    /**
     * Twelve header titles in the column order the import checks; rows below are built by index
     * into this order, so 3 is the exam title, 4 the external exam id, 7 the video link, 8 the
     * question number, 9 the part, 10 the section and 11 the source type, and the returned
     * workbook puts its error text in column 12.
     */
    private static final String[] HEADER = {"用途1", "用途2", "试卷URL", "试卷标题", "试卷id", "导出试卷标题", "题目标题",
        "视频链接", "视频标题提取的题号", "部分", "节", "题源类型"};

    @Autowired
    private FixDataService fixDataService;
    @Autowired
    private ExamUsageMapper examUsageMapper;
    @Autowired
    private QuestionSourceMapper questionSourceMapper;
    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private ExamMapper examMapper;

    @Test
    void fixDataSetsVideosAndExamsAndReportsRowErrors() throws Exception {
        // A nanoTime-based business id and tag make every name unique to this run, so the lookups
        // by exam name below match only rows made here.
        long bizId = System.nanoTime();
        String tag = String.valueOf(bizId);
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(5L);
        user.setBizId(bizId);
        LoginUtils.setCurrentUser(user);
        // The usage name equals column 1 of every row, and the new exam is later expected to carry
        // this usage's id.
        ExamUsage usage = usage(bizId, "专项" + tag);
        // an exam already there keeps its content and gets the external id
        String existing = "真题一" + tag;
        // Two questions under a source named exactly like the existing exam's title, so rows with
        // that title resolve to them.
        List<Questions> existingQuestions = questions(bizId, existing, 2);
        Exam exam = new Exam();
        exam.setBizId(bizId);
        exam.setNum("e" + tag);
        exam.setExamName(existing);
        exam.setUsageId(usage.getId());
        examMapper.insert(exam);
        // a new exam is made from the source's questions
        String fresh = "真题二" + tag;
        List<Questions> freshQuestions = questions(bizId, fresh, 2);

        // Row one has an empty first cell and is rejected, so its link v/0 never lands; rows two
        // and three give numbers 2 and 1 in reverse order, showing the link goes by number (1 to
        // the first question, 2 to the second), not by row order; the last row has no link.
        byte[] file = workbook(new String[][] {
            {"", "专项" + tag, "", existing, "fk1", "", "", "http://v/0", "1", "一", "1", "1"},
            {"总", "专项" + tag, "", existing, "fk1", "", "", "http://v/2", "2", "一、单选", "第1节", "1"},
            {"总", "专项" + tag, "", existing, "fk1", "", "", "http://v/1", "1", "一、单选", "第1节", "1"},
            {"总", "专项" + tag, "", fresh, "fk2", "", "", "http://v/3", "1", "一、单选", "第1节", "1"},
            {"总", "专项" + tag, "", fresh, "fk2", "", "", "", "2", "一、单选", "第1节", "1"},
        });
        FixDataRespDto resp = fixDataService.fixData(new ByteArrayInputStream(file));

        // Question number 1 came from the third sheet row, not the first, because the first row
        // was rejected.
        assertThat(questionsMapper.selectById(existingQuestions.get(0).getId()).getExplanationVideo()).isEqualTo("http://v/1");
        assertThat(questionsMapper.selectById(existingQuestions.get(1).getId()).getExplanationVideo()).isEqualTo("http://v/2");
        assertThat(questionsMapper.selectById(freshQuestions.get(0).getId()).getExplanationVideo()).isEqualTo("http://v/3");
        // An empty link cell leaves the question's video unset rather than writing an empty value.
        assertThat(questionsMapper.selectById(freshQuestions.get(1).getId()).getExplanationVideo()).isNull();
        List<Exam> existingExams = examMapper.queryByExamName(bizId, existing);
        // Still one exam with this title, so the existing exam was updated instead of a second one
        // being made.
        assertThat(existingExams).hasSize(1);
        assertThat(existingExams.get(0).getFkId()).isEqualTo("fk1");
        List<Exam> freshExams = examMapper.queryByExamName(bizId, fresh);
        assertThat(freshExams).hasSize(1);
        assertThat(freshExams.get(0).getFkId()).isEqualTo("fk2");
        assertThat(freshExams.get(0).getUsageId()).isEqualTo(usage.getId());
        // The new exam counts the two questions of its source.
        assertThat(freshExams.get(0).getQuestionsCount()).isEqualTo(2);

        // the workbook sent back marks the rows it could not read
        byte[] result = new RestTemplate().getForObject(URI.create(resp.getFileUrl()), byte[].class);
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(result))) {
            Sheet sheet = book.getSheetAt(0);
            // The header row gains the title of the error column right after the twelve input
            // columns.
            assertThat(sheet.getRow(0).getCell(12).getStringCellValue()).isEqualTo("错误信息");
            // An empty first cell is reported with this message on the data row, which is sheet
            // row 1.
            assertThat(sheet.getRow(1).getCell(12).getStringCellValue()).isEqualTo("用途2不能为空");
            // A row without a problem gets no cell at all in the error column, so getCell returns
            // null rather than an empty string.
            assertThat(sheet.getRow(2).getCell(12)).isNull();
        }
    }

    @Test
    void fixDataRejectsOtherFiles() throws Exception {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(5L);
        user.setBizId(System.nanoTime());
        LoginUtils.setCurrentUser(user);
        assertThatThrownBy(() -> fixDataService.fixData(new ByteArrayInputStream("a,b".getBytes())))
                .isInstanceOf(BusinessException.class).hasMessageContaining("不支持当前文件格式");

        // Cloned so that changing the exam-title header here leaves the shared HEADER intact for
        // other tests.
        String[] header = HEADER.clone();
        header[3] = "试卷名称";
        // A header-only workbook with a renamed fourth column fails on the header, and the message
        // names the expected title in brackets.
        assertThatThrownBy(() -> fixDataService.fixData(new ByteArrayInputStream(workbook(header, new String[0][]))))
                .isInstanceOf(BusinessException.class).hasMessageContaining("【试卷标题】");
    }

    @Test
    void fixDataMarksRowsWithMissingCellsInsteadOfReusingTheRowAbove() throws Exception {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(5L);
        user.setBizId(System.nanoTime());
        LoginUtils.setCurrentUser(user);
        String[] valid = {"总", "专项", "", "真题", "fk", "", "", "", "1", "一", "1", "1"};
        // Pairs of column index and new value: null leaves the cell absent since workbook skips
        // nulls, an empty string writes an empty cell, and x gives a question number that is not a
        // number.
        Object[][] cases = {{8, null}, {8, ""}, {8, "x"}, {0, null}, {3, null}, {9, null}, {10, null}};
        String[][] rows = new String[cases.length + 1][];
        rows[0] = valid;
        for (int i = 0; i < cases.length; i++) {
            rows[i + 1] = valid.clone();
            rows[i + 1][(Integer) cases[i][0]] = (String) cases[i][1];
        }
        FixDataRespDto resp = fixDataService.fixData(new ByteArrayInputStream(workbook(rows)));

        byte[] result = new RestTemplate().getForObject(URI.create(resp.getFileUrl()), byte[].class);
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(result))) {
            List<String> errors = new java.util.ArrayList<>();
            // Sheet row 0 is the header and row 1 the valid row, so case i is on sheet row i + 2;
            // with seven cases this reads rows 2 through 8.
            for (int r = 2; r <= cases.length + 1; r++) {
                Cell cell = book.getSheetAt(0).getRow(r).getCell(12);
                errors.add(cell == null ? null : cell.getStringCellValue());
            }
            // A missing, empty or non-numeric question number all give the same message, and an
            // empty first cell is reported with the 用途2 message, as in the test above.
            assertThat(errors).containsExactly("题目序号不能为空", "题目序号不能为空", "题目序号不能为空",
                    "用途2不能为空", "试卷标题不能为空", "部分名称不能为空", "节名称不能为空");
        }
    }

    /**
     * Inserts an enabled usage with a unique num and returns it with the id the insert filled in.
     */
    private ExamUsage usage(long bizId, String name) {
        ExamUsage usage = new ExamUsage();
        usage.setBizId(bizId);
        usage.setNum("u" + System.nanoTime());
        usage.setName(name);
        usage.setEnabled(1);
        examUsageMapper.insert(usage);
        return usage;
    }

    /**
     * Inserts one question source and count questions pointing at it through sourceExamId; the
     * first test expects question number n to reach the n-th question inserted here.
     */
    private List<Questions> questions(long bizId, String sourceName, int count) {
        QuestionSource source = new QuestionSource();
        source.setBizId(bizId);
        source.setNum("s" + System.nanoTime());
        source.setSourceName(sourceName);
        source.setSourceType(1);
        // The source's id filled in by this insert is what each question below stores, so the
        // insert must come first.
        questionSourceMapper.insert(source);
        List<Questions> list = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            Questions q = new Questions();
            q.setBizId(bizId);
            q.setNum("q" + System.nanoTime());
            q.setType(1);
            q.setSourceExamId(source.getId());
            q.setEnabled(1);
            questionsMapper.insert(q);
            list.add(q);
        }
        return list;
    }

    /**
     * Builds a workbook with the standard HEADER row.
     */
    private static byte[] workbook(String[][] rows) throws IOException {
        return workbook(HEADER, rows);
    }

    /**
     * Builds an in-memory XLSX whose first sheet has the given header in row 0 and the data rows
     * after it, returning the file bytes.
     */
    private static byte[] workbook(String[] header, String[][] rows) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            // The header is placed before the data rows so that sheet row r + 1 holds data row r.
            String[][] all = new String[rows.length + 1][];
            all[0] = header;
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    // Null values get no cell at all, which is how the tests tell a missing cell
                    // from an empty one.
                    if (all[r][c] != null) {
                        row.createCell(c).setCellValue(all[r][c]);
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }
}
