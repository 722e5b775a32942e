/*
 * Integration tests run KnowledgeService against the database, Redis and the question index
 * written through EsService, with a fresh business for each test set up by login(). Most tests
 * build the same five-point tree with tree(), which goes through the service's own add. They then
 * seed statistics, index documents, questions, sources or exams through the other services and
 * mappers, and assert on listing, editing, deleting, Excel import, lookups, the Redis cache and
 * the two question selectors. Helpers find a point's num by its name, so a name must appear only
 * once in a business wherever num() is used on it.
 */
package cn.mirevo.teach.knowledge;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamQuestionsRel;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.KnowledgeStatic;
import cn.mirevo.teach.assistant.dao.entity.QuestionKnowledgeRel;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamQuestionsRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionKnowledgeRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.exampaper.req.ExamUsageAddReq;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeCountDto;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeItemDto;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamReq;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamStatisticItem;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamStrPair;
import cn.mirevo.teach.assistant.knowledge.dto.DifficultyQuestionCount;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeAddReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeDelReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeListReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeModReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeSelectorReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeSelectorStatisticReq;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeImportResp;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeListResp;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeSelectorRespItem;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeService;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeStaticService;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeQuestionEsModel;
import cn.mirevo.teach.assistant.questions.dto.QuestionEsModel;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.questions.service.KnowledgeQuestionEsService;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceAddReq;
import cn.mirevo.teach.assistant.questionsource.service.QuestionSourceService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Every test depends on login() having run first: the service calls read the business and user
 * from LoginUtils, and the helpers filter by the bizId field.
 */
class KnowledgeServiceTest extends TeachTestBase {

    @Autowired
    private KnowledgeService knowledgeService;
    @Autowired
    private KnowledgeStaticService knowledgeStaticService;
    @Autowired
    private QuestionSourceService questionSourceService;
    @Autowired
    private ExamUsageService examUsageService;
    @Autowired
    private EsService esService;
    @Autowired
    private KnowledgeQuestionEsService knowledgeQuestionEsService;
    @Autowired
    private KnowledgePointMapper knowledgePointMapper;
    @Autowired
    private QuestionSourceMapper questionSourceMapper;
    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private QuestionKnowledgeRelMapper questionKnowledgeRelMapper;
    @Autowired
    private ExamUsageMapper examUsageMapper;
    @Autowired
    private ExamMapper examMapper;
    @Autowired
    private ExamQuestionsRelMapper examQuestionsRelMapper;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private DataSource dataSource;
    /**
     * Prefix of the Redis keys. The cache test builds the hash key from it as prefix + bizId +
     * "knowledgeCache".
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * Business of the current test. login() replaces it, so a test that calls login() again must
     * keep its own copy of the earlier value to reach the first business's data.
     */
    private Long bizId;

    /**
     * Creates a new business before each test and makes user 7 of that business the current user
     * and business customer. Because each test gets a business of its own, data left by one test
     * never shows up in another's business-scoped queries.
     * queryNodeByFullNamesKeepsEachBusinessApart calls it a second time to switch businesses in
     * the middle of the test.
     */
    @BeforeEach
    void login() {
        bizId = newBusinessInForce("知识点测试商户");
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(7L);
        user.setBizId(bizId);
        user.setChineseName("王老师");
        LoginUtils.setCurrentUser(user);
        LoginUtils.setCurrentUserBusinessCustomerId(bizId);
    }

    /** 数学 > 代数 > (方程, 函数), 语文; returns the points by name. */
    private Map<String, KnowledgePoint> tree() {
        // Parents are added before their children, because add takes the parent's num and num()
        // looks it up in the mapper. Collectors.toMap throws on a duplicate key, so the returned
        // map works only while the five names are distinct.
        add(null, "数学");
        add(null, "语文");
        add(num("数学"), "代数");
        add(num("代数"), "方程");
        add(num("代数"), "函数");
        return knowledgePointMapper.findAll(bizId).stream().collect(Collectors.toMap(KnowledgePoint::getName, p -> p));
    }

    /**
     * A null pid adds a root point. Otherwise pid is the parent's num, not its id, and add is
     * expected to reject an unknown num or a blank name.
     */
    private void add(String pid, String name) {
        KnowledgeAddReq req = new KnowledgeAddReq();
        req.setPid(pid);
        req.setName(name);
        knowledgeService.add(req);
    }

    /**
     * Returns the num of the first point with this name in the current business. get() throws
     * NoSuchElementException if no point has the name.
     */
    private String num(String name) {
        return knowledgePointMapper.findAll(bizId).stream().filter(p -> p.getName().equals(name)).findFirst().get().getNum();
    }

    /**
     * Builds one statistics row for a knowledge point, a question and a class exam. The nanoTime
     * suffix gives each row its own num even when several are built in one expression. classExamId
     * 0 is used for rows that a per-class-exam query should leave out.
     */
    private KnowledgeStatic stat(Long knowledgeId, Long questionId, long classExamId, int finish, int wrong) {
        KnowledgeStatic s = new KnowledgeStatic();
        s.setNum("ks" + System.nanoTime());
        s.setBizId(bizId);
        s.setKnowledgeId(knowledgeId);
        s.setQuestionId(questionId);
        s.setClassExamId(classExamId);
        s.setFinishCount(finish);
        s.setWrongCount(wrong);
        return s;
    }

    /**
     * A null num or name leaves that filter unset. isIncludeStatic 1 asks list for the question
     * counts and right rates.
     */
    private KnowledgeListReq listReq(String num, String name, Integer isIncludeStatic) {
        KnowledgeListReq req = new KnowledgeListReq();
        req.setNum(num);
        req.setName(name);
        req.setIsIncludeStatic(isIncludeStatic);
        return req;
    }

    /**
     * Checks both the exception type and the exact message, so a message change in the service
     * fails these tests.
     */
    private static void assertFails(Runnable call, String message) {
        assertThatThrownBy(call::run).isInstanceOf(BusinessException.class).hasMessage(message);
    }

    /**
     * The expected counts come from three statistics rows. 方程 has only question 901, so its count
     * is 1. 数学 covers 901 and 902 through its descendants, so its count is 2; 901 appears twice
     * but is counted once.
     */
    @Test
    void addBuildsTheTreeThatListShowsWithPathsAndCounts() {
        Map<String, KnowledgePoint> points = tree();
        assertThat(points.get("方程").getLevel()).isEqualTo(2);
        assertThat(points.get("方程").getPid()).isEqualTo(points.get("代数").getId());
        // The third row has 0 finishes and 0 wrongs, so it adds question 901 under 函数 without
        // changing any rate.
        knowledgeStaticService.insertOrUpdate(Arrays.asList(
                stat(points.get("方程").getId(), 901L, 0L, 10, 4),
                stat(points.get("函数").getId(), 902L, 0L, 10, 1),
                stat(points.get("函数").getId(), 901L, 0L, 0, 0)));

        // Only the roots are returned, in the order they were added; deeper points are reached
        // through getChildren.
        List<KnowledgeListResp> roots = knowledgeService.list(listReq(null, null, 1));
        assertThat(roots).extracting(KnowledgeListResp::getName).containsExactly("数学", "语文");
        KnowledgeListResp algebra = roots.get(0).getChildren().get(0);
        KnowledgeListResp equation = algebra.getChildren().get(0);
        assertThat(equation.getNames()).containsExactly("数学", "代数", "方程");
        assertThat(equation.getNums()).containsExactly(num("数学"), num("代数"), num("方程"));
        assertThat(equation.getPid()).isEqualTo(num("代数"));
        assertThat(equation.getQuestionCount()).isEqualTo(1);
        assertThat(roots.get(0).getQuestionCount()).isEqualTo(2);
        // 方程: finish 10, wrong 4, and (10 − 4) / 10 gives 60.00%.
        assertThat(equation.getRightRate()).isEqualTo("60.00%");
        // 数学 sums its subtree: finish 10 + 10 + 0 = 20, wrong 4 + 1 + 0 = 5, and (20 − 5) / 20
        // gives 75.00%.
        assertThat(roots.get(0).getRightRate()).isEqualTo("75.00%");
        assertThat(roots.get(1).getQuestionCount()).isZero();

        // a num lists its subtree; a name lists the matching points, with ids from their own root
        List<KnowledgeItemDto> sub = knowledgeService.listTreeWithId(listReq(num("代数"), null, null));
        assertThat(sub).extracting(KnowledgeItemDto::getName).containsExactly("代数");
        assertThat(sub.get(0).getChildren()).extracting(KnowledgeItemDto::getName).containsExactlyInAnyOrder("方程", "函数");
        // With 代数 as the requested root, the ids path of a child starts at 代数, not at 数学.
        assertThat(sub.get(0).getChildren().get(0).getIds()).containsExactly(points.get("代数").getId(), points.get("方程").getId());
        // A name filter returns the matching point at the top level, not nested under 数学 and 代数.
        assertThat(knowledgeService.list(listReq(null, "函", null))).extracting(KnowledgeListResp::getName).containsExactly("函数");

        // the same name may sit under another parent, never twice under one; the parent must exist
        add(num("语文"), "方程");
        assertFails(() -> add(num("代数"), "方程"), "名称重复");
        assertFails(() -> add("no-such-num", "几何"), "pid参数异常");
        // A blank name fails with IllegalArgumentException rather than BusinessException, so it is
        // checked without assertFails.
        assertThatThrownBy(() -> add(null, " ")).isInstanceOf(IllegalArgumentException.class);
        assertFails(() -> knowledgeService.list(listReq("no-such-num", null, null)), "num参数异常");
    }

    /**
     * The same request object is reused for each step, so every step sets num, pid and name again;
     * a field left unset carries over from the step before.
     */
    @Test
    void modRenamesAndMovesButNeverUnderItsOwnDescendant() {
        Map<String, KnowledgePoint> points = tree();
        KnowledgeModReq req = new KnowledgeModReq();
        req.setNum(num("函数"));
        // The parent stays 代数 and only the name changes, so this checks a plain rename.
        req.setPid(num("代数"));
        req.setName("函数与图像");
        knowledgeService.mod(req);
        assertThat(knowledgePointMapper.selectById(points.get("函数").getId()).getName()).isEqualTo("函数与图像");

        req.setNum(num("方程"));
        req.setPid(num("语文"));
        req.setName("方程");
        knowledgeService.mod(req);
        // 语文 is a root, so 方程 drops from level 2 to level 1 when it moves under it.
        KnowledgePoint moved = knowledgePointMapper.selectById(points.get("方程").getId());
        assertThat(moved.getPid()).isEqualTo(points.get("语文").getId());
        assertThat(moved.getLevel()).isEqualTo(1);
        assertThat(knowledgeService.getPosterityIds(bizId, points.get("语文").getId())).contains(moved.getId());

        // moving 数学 under its own grandchild is refused and leaves it where it was
        req.setNum(num("数学"));
        // 函数与图像 is a grandchild of 数学 through 代数, so this move would make a cycle.
        req.setPid(num("函数与图像"));
        req.setName("数学");
        assertFails(() -> knowledgeService.mod(req), "上级知识点不可为自己的子级知识点");
        // A pid of 0 marks a root. Reading it back shows the refused move was not partly saved.
        assertThat(knowledgePointMapper.selectById(points.get("数学").getId()).getPid()).isZero();

        req.setNum(num("语文"));
        req.setPid(null);
        req.setName("数学");
        // A null pid means the root level, where 数学 already exists, so renaming 语文 to 数学 clashes
        // with it.
        assertFails(() -> knowledgeService.mod(req), "节点名称重复");
        req.setNum("no-such-num");
        assertFails(() -> knowledgeService.mod(req), "num参数异常");
        req.setNum(num("语文"));
        req.setPid("no-such-num");
        assertFails(() -> knowledgeService.mod(req), "pid参数异常");

        // a failed update is reported; a moved point takes its descendants' levels along
        req.setPid(null);
        // pid stays null from the line above. The 256-character name is meant to make the update
        // fail, and the test expects that failure as a BusinessException with the message 更新知识点异常.
        req.setName(StringUtils.repeat("长", 256));
        assertFails(() -> knowledgeService.mod(req), "更新知识点异常");
        // pid is still null, so 代数 moves from level 1 to the root level. Its child 函数与图像 must then
        // go from level 2 to level 1.
        req.setNum(num("代数"));
        req.setName("代数");
        knowledgeService.mod(req);
        assertThat(knowledgePointMapper.selectById(points.get("函数").getId()).getLevel()).isOne();
    }

    /**
     * Holds a write lock on ta_knowledge_point from a separate connection so that the first tree
     * load blocks. A second read is then started, and it must still be pending after one second.
     * After the unlock, both reads must resolve 数学 to the same id.
     */
    @Test
    void aReadWhileTheTreeIsLoadingWaitsForTheLoad() throws Exception {
        // tree() runs before the lock, because add writes to the table the lock will block.
        Long math = tree().get("数学").getId();
        Callable<Node> read = () -> knowledgeService.queryNodeByFullNames(bizId, new String[]{"数学"});
        // Two threads, so both reads can be blocked at the same time instead of queuing behind
        // each other in the pool.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<Node> first;
        Future<Node> second;
        try (Connection connection = dataSource.getConnection(); Statement st = connection.createStatement()) {
            // In MySQL, LOCK TABLES belongs to the session, so the lock and the UNLOCK in the
            // finally block must run on this same connection.
            st.execute("LOCK TABLES ta_knowledge_point WRITE");
            try {
                first = pool.submit(read);
                // Polls the process list up to 200 times, 50 ms apart (about 10 s at most), until
                // some session waits for a table lock. This makes sure the first read has reached
                // the table before the second is submitted. If the wait never shows up, the loop
                // simply ends and the test goes on.
                for (int i = 0; i < 200 && !st.executeQuery("select 1 from information_schema.processlist"
                        + " where db = database() and state like 'Waiting for table%'").next(); i++) {
                    Thread.sleep(50);
                }
                second = pool.submit(read);
                // get with a one-second timeout throws TimeoutException while the read is still
                // blocked.
                assertThatThrownBy(() -> second.get(1, TimeUnit.SECONDS)).isInstanceOf(TimeoutException.class);
            } finally {
                // Unlocking in finally keeps the table from staying locked for later tests when an
                // assertion above fails.
                st.execute("UNLOCK TABLES");
            }
        }
        assertThat(first.get(30, TimeUnit.SECONDS).getId()).isEqualTo(math);
        assertThat(second.get(30, TimeUnit.SECONDS).getId()).isEqualTo(math);
        // Reached only when every assertion passed; a failure leaves the pool's idle threads
        // alive.
        pool.shutdown();
    }

    /**
     * A point counts as used if it is in a question's acknowledgeIds in the index, in an enabled
     * relation row, or in a statistics row. Deleting a point checks its whole subtree against all
     * of these.
     */
    @Test
    void delRemovesTheSubtreeUnlessAQuestionUsesIt() {
        Map<String, KnowledgePoint> points = tree();
        KnowledgeDelReq req = new KnowledgeDelReq();

        // linked in the question index
        QuestionEsModel question = new QuestionEsModel();
        question.setId(9001L);
        question.setBizId(bizId);
        question.setNum("q" + System.nanoTime());
        // The link is on 方程, yet the delete below targets its parent 代数, so this checks that the
        // whole subtree is searched.
        question.setAcknowledgeIds(Collections.singletonList(points.get("方程").getId()));
        esService.questionBatchInsert(bizId, Collections.singletonList(question));
        req.setNum(num("代数"));
        assertFails(() -> knowledgeService.del(req), "知识点已被题目关联，无法删除");

        // linked in the relation table
        QuestionKnowledgeRel rel = new QuestionKnowledgeRel();
        rel.setBizId(bizId);
        rel.setQuestionId(9002L);
        rel.setAcknowledgeId(points.get("语文").getId());
        rel.setEnabled(1);
        questionKnowledgeRelMapper.insert(rel);
        req.setNum(num("语文"));
        assertFails(() -> knowledgeService.del(req), "知识点已被题目关联，无法删除");

        // counted in the statistics
        knowledgeStaticService.insertOrUpdate(Collections.singletonList(stat(points.get("函数").getId(), 9003L, 0L, 0, 0)));
        req.setNum(num("函数"));
        assertFails(() -> knowledgeService.del(req), "知识点已被题目关联，无法删除");

        // Deleting the statistics row removes the last link to 函数, so the delete after it goes
        // through.
        knowledgeStaticService.deleteByQuestionId(bizId, Collections.singletonList(9003L));
        knowledgeService.del(req);
        assertThat(knowledgePointMapper.selectById(points.get("函数").getId())).isNull();
        add(null, "物理");
        add(num("物理"), "力学");
        req.setNum(num("物理"));
        // 力学 is deleted together with its parent 物理. The remaining four points show that nothing
        // outside that subtree was touched.
        knowledgeService.del(req);
        assertThat(knowledgePointMapper.findAll(bizId)).extracting(KnowledgePoint::getName)
                .containsExactlyInAnyOrder("数学", "语文", "代数", "方程");
        req.setNum("no-such-num");
        assertFails(() -> knowledgeService.del(req), "知识点不存在");
    }

    /**
     * Builds an in-memory xlsx file with one sheet, one row per array and one cell per string.
     * Null entries get no cell, and short arrays give short rows, so tests can model missing
     * cells. The workbook must be written out before the byte array is read.
     */
    private static byte[] xlsx(String[]... rows) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    if (rows[i][j] != null) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void importExcelAddsTheLevelsOnceAndMarksTheFaultyRowsInTheResultFile() throws Exception {
        // Row 2 has a blank first level and row 3 a blank second level under a third level; both
        // are expected to be rejected. The other rows are valid. The 语文 row has only a first
        // level.
        byte[] file = xlsx(
                new String[]{"一级知识点", "二级知识点", "三级知识点"},
                new String[]{"数学", "代数", "方程"},
                new String[]{" ", "几何", "三角形"},
                new String[]{"数学", "", "函数"},
                new String[]{"数学", "代数", "不等式"},
                new String[]{"语文"});
        KnowledgeImportResp resp = knowledgeService.importExcel(new ByteArrayInputStream(file));
        // The same file is imported a second time. The exact list of names below shows that this
        // second run adds no duplicate points.
        knowledgeService.importExcel(new ByteArrayInputStream(file));

        List<KnowledgePoint> points = knowledgePointMapper.findAll(bizId);
        assertThat(points).extracting(KnowledgePoint::getName)
                .containsExactlyInAnyOrder("数学", "语文", "代数", "方程", "不等式");
        // 不等式 hangs under the 代数 created by the first row, so it sits at level 2 under the same
        // parent as 方程.
        assertThat(points).filteredOn(p -> p.getName().equals("不等式")).extracting(KnowledgePoint::getLevel).containsExactly(2);
        assertThat(knowledgeService.queryNodeByFullNames(bizId, new String[]{"数学", "代数", "不等式"}).getId())
                .isEqualTo(knowledgeService.queryKnowledgeIdByNum(num("不等式")));

        // The result file is fetched from the URL in the response. It copies the input and adds a
        // fourth column: 错误信息 in the header and a message on each rejected row.
        try (InputStream in = new URL(resp.getFileUrl()).openStream(); Workbook result = new XSSFWorkbook(in)) {
            Sheet sheet = result.getSheetAt(0);
            assertThat(sheet.getRow(0).getCell(3).getStringCellValue()).isEqualTo("错误信息");
            // The valid first data row has no cell in the error column.
            assertThat(sheet.getRow(1).getCell(3)).isNull();
            assertThat(sheet.getRow(2).getCell(3).getStringCellValue()).isEqualTo("一级知识点不能为空");
            assertThat(sheet.getRow(3).getCell(3).getStringCellValue()).isEqualTo("二级知识点不能为空");
        }

        byte[] wrongHeader = xlsx(new String[]{"知识点", "二级知识点", "三级知识点"}, new String[]{"物理"});
        assertFails(() -> knowledgeService.importExcel(new ByteArrayInputStream(wrongHeader)), "表头第一列不为【一级知识点】");
        // Bytes that are not a workbook must be reported as a BusinessException, not passed on as
        // a parsing exception.
        assertFails(() -> knowledgeService.importExcel(new ByteArrayInputStream("not excel".getBytes())), "导入文件异常");
    }

    /**
     * The names array of queryNodeByFullNames is a full path from a root. A path that skips a
     * level, or a null business, gives null instead of throwing.
     */
    @Test
    void lookUpsByNumIdsFullNamesAndClassExamCounts() {
        Map<String, KnowledgePoint> points = tree();
        Long equation = points.get("方程").getId();
        Long function = points.get("函数").getId();
        assertThat(knowledgeService.queryKnowledgeIdByNum(num("函数"))).isEqualTo(function);
        assertThat(knowledgeService.queryKnowledgeIdByNum("no-such-num")).isNull();
        assertThat(knowledgeService.queryByIds(Sets.newHashSet(equation, function))).extracting(KnowledgePoint::getName)
                .containsExactlyInAnyOrder("方程", "函数");
        assertThat(knowledgeService.queryByIds(Collections.emptySet())).isEmpty();
        Node node = knowledgeService.queryNodeByFullNames(bizId, new String[]{"数学", "代数", "函数"});
        assertThat(node.getId()).isEqualTo(function);
        assertThat(knowledgeService.queryNodeByFullNames(bizId, new String[]{"数学", "函数"})).isNull();
        assertThat(knowledgeService.queryNodeByFullNames(null, new String[]{"数学"})).isNull();
        // The result includes the given point itself as well as all its descendants.
        assertThat(knowledgeService.getPosterityIds(bizId, Collections.singletonList(points.get("数学").getId())))
                .containsExactlyInAnyOrder(points.get("数学").getId(), points.get("代数").getId(), equation, function);

        // Only class exam 55 is asked for. Under it 方程 sums finish 4 + 6 = 10 and wrong 1 + 3 = 4.
        // The class exam 0 row (9, 9) is left out, and 函数's only row belongs to class exam 56.
        knowledgeStaticService.insertOrUpdate(Arrays.asList(
                stat(equation, 801L, 55L, 4, 1),
                stat(equation, 802L, 55L, 6, 3),
                stat(equation, 801L, 0L, 9, 9),
                stat(function, 801L, 56L, 2, 2)));
        Map<Long, KnowledgeCountDto> counts = knowledgeService.queryByKnowledgeIds(bizId, 55L, Sets.newHashSet(equation, function))
                .stream().collect(Collectors.toMap(KnowledgeCountDto::getKnowledgeId, c -> c));
        assertThat(counts.get(equation).getQuestionIds()).containsExactlyInAnyOrder(801L, 802L);
        assertThat(counts.get(equation).getFinishCount()).isEqualTo(10);
        assertThat(counts.get(equation).getWrongCount()).isEqualTo(4);
        // A point with no rows for that class exam still gets an entry, with no question ids and a
        // finish count of 0.
        assertThat(counts.get(function).getQuestionIds()).isEmpty();
        assertThat(counts.get(function).getFinishCount()).isZero();
        assertThat(knowledgeService.queryByKnowledgeIds(bizId, 55L, Collections.emptySet())).isEmpty();
    }

    /**
     * The first business's tree is loaded before the second business adds its own 数学. Both must
     * then resolve to their own ids, including the deeper path 数学 > 代数 in the first business.
     */
    @Test
    void queryNodeByFullNamesKeepsEachBusinessApart() {
        Map<String, KnowledgePoint> points = tree();
        // Kept because login() below replaces bizId with the second business.
        Long bizA = bizId;
        assertThat(knowledgeService.queryNodeByFullNames(bizA, new String[]{"数学"}).getId()).isEqualTo(points.get("数学").getId());
        // a second business with a 数学 of its own, loaded after the first
        login();
        add(null, "数学");
        assertThat(knowledgeService.queryNodeByFullNames(bizId, new String[]{"数学"}).getId()).isEqualTo(knowledgeService.queryKnowledgeIdByNum(num("数学")));
        assertThat(knowledgeService.queryNodeByFullNames(bizA, new String[]{"数学"}).getId()).isEqualTo(points.get("数学").getId());
        assertThat(knowledgeService.queryNodeByFullNames(bizA, new String[]{"数学", "代数"}).getId()).isEqualTo(points.get("代数").getId());
    }

    /**
     * Each point gets one hash entry keyed by its id as a string, and the tree has five points.
     * All of 方程's rows are summed whatever their class exam: finish 3 + 2 = 5, wrong 1 + 0 = 1.
     */
    @Test
    void refreshKnowledgeStaticCacheStoresEveryPointWithItsCounts() {
        Map<String, KnowledgePoint> points = tree();
        Long equation = points.get("方程").getId();
        knowledgeStaticService.insertOrUpdate(Arrays.asList(stat(equation, 701L, 0L, 3, 1), stat(equation, 702L, 9L, 2, 0)));
        knowledgeService.refreshKnowledgeStaticCache();
        Map<Object, Object> cache = redisTemplate.opsForHash().entries(redisKeyPrefix + bizId + "knowledgeCache");
        assertThat(cache).hasSize(5);
        KnowledgeItemDto item = (KnowledgeItemDto) cache.get(String.valueOf(equation));
        assertThat(item.getQuestionIds()).containsExactlyInAnyOrder(701L, 702L);
        assertThat(item.getFinishCount()).isEqualTo(5);
        assertThat(item.getWrongCount()).isEqualTo(1);
    }

    /**
     * Inserts a question row with only num, business and type set, and returns the id that
     * MyBatis-Plus fills in on insert.
     */
    private Long question(int type) {
        Questions q = new Questions();
        q.setNum("q" + System.nanoTime());
        q.setBizId(bizId);
        q.setType(type);
        questionsMapper.insert(q);
        return q.getId();
    }

    /**
     * Adds the source through the service so it gets the service's num, then reads it back by
     * business, name and type.
     */
    private QuestionSource source(int type, String name) {
        QuestionSourceAddReq req = new QuestionSourceAddReq();
        req.setType(type);
        req.setName(name);
        questionSourceService.add(req);
        return questionSourceMapper.queryByParam(bizId, name, type);
    }

    /**
     * Builds one knowledge/source/question document for the index. Its num joins the three ids
     * with "$$", its parent is the question itself, and it is enabled with question type 1.
     */
    private KnowledgeQuestionEsModel pair(Long knowledgeId, Long sourceId, Long questionId) {
        KnowledgeQuestionEsModel model = new KnowledgeQuestionEsModel();
        model.setNum(knowledgeId + "$$" + sourceId + "$$" + questionId);
        model.setBizId(bizId);
        model.setKnowledgeId(knowledgeId);
        model.setSourceExamId(sourceId);
        model.setQuestionId(questionId);
        model.setParentId(questionId);
        model.setQuestionType(1);
        model.setEnabled(1);
        return model;
    }

    private KnowledgeSourceExamStrPair strPair(String knowledgeNum, String sourceNum) {
        KnowledgeSourceExamStrPair pair = new KnowledgeSourceExamStrPair();
        pair.setKnowledgeNum(knowledgeNum);
        pair.setSourceExamNum(sourceNum);
        return pair;
    }

    /**
     * The six documents give 方程 two questions from the real-exam source and one from the mock
     * source. 函数 gets one question from each, and 语文 one from the real-exam source. Asking for 方程
     * and 函数 with source types 1 and 2 therefore gives four groups.
     */
    @Test
    void selectorGroupsQuestionsByKnowledgeAndSourceWithTheExclusions() {
        Map<String, KnowledgePoint> points = tree();
        Long k1 = points.get("方程").getId();
        Long k2 = points.get("函数").getId();
        Long k3 = points.get("语文").getId();
        QuestionSource real = source(1, "2023真题");
        QuestionSource mock = source(2, "第一次模考");
        Long[] q = {question(1), question(1), question(1), question(1), question(1), question(1)};
        knowledgeQuestionEsService.batchInsert(bizId, Arrays.asList(
                pair(k1, real.getId(), q[0]), pair(k1, real.getId(), q[1]), pair(k1, mock.getId(), q[2]),
                pair(k2, real.getId(), q[3]), pair(k2, mock.getId(), q[4]), pair(k3, real.getId(), q[5])));

        KnowledgeSelectorReq req = new KnowledgeSelectorReq();
        req.setBizId(bizId);
        req.setKnowledgeNums(Arrays.asList(num("方程"), num("函数")));
        req.setSourceTypes(Arrays.asList(1, 2));
        req.setPageDto(new PageDto());
        List<KnowledgeSelectorRespItem> all = knowledgeService.selector(req);
        assertThat(all).extracting(i -> i.getKnowledgeName() + "/" + i.getSourceExamName() + "/" + i.getQuestionCount())
                .containsExactlyInAnyOrder("方程/2023真题/2", "方程/第一次模考/1", "函数/2023真题/1", "函数/第一次模考/1");
        // The service writes the total number of groups into the PageDto it was given.
        assertThat(req.getPageDto().getCount()).isEqualTo(4);
        KnowledgeSelectorRespItem first = all.stream().filter(i -> i.getQuestionCount() == 2).findFirst().get();
        assertThat(first.getKnowledgeNum()).isEqualTo(num("方程"));
        assertThat(first.getSourceExamNum()).isEqualTo(real.getNum());
        assertThat(first.getSourceType()).isEqualTo(1);
        assertThat(first.getSourceTypeDesc()).isEqualTo("真题");

        // an exam of an excluded usage takes its questions out, as do listed questions and pairs
        examUsageService.query();
        // The new usage 周测 is placed under the first usage that query() returns. An exam with that
        // usage is then made to hold q[0].
        ExamUsageAddReq usageReq = new ExamUsageAddReq();
        usageReq.setParentNum(examUsageService.query().get(0).getNum());
        usageReq.setName("周测");
        examUsageService.add(usageReq);
        Long usageId = examUsageService.getAllByBizId(bizId).stream().filter(u -> u.getName().equals("周测")).findFirst().get().getId();
        Exam exam = new Exam();
        exam.setNum("e" + System.nanoTime());
        exam.setBizId(bizId);
        exam.setExamName("周测一");
        exam.setUsageId(usageId);
        exam.setEnabled(1);
        examMapper.insert(exam);
        ExamQuestionsRel rel = new ExamQuestionsRel();
        rel.setNum("r" + System.nanoTime());
        rel.setBizId(bizId);
        rel.setExamId(exam.getId());
        rel.setQuestionId(q[0]);
        rel.setSeq(1);
        examQuestionsRelMapper.insert(rel);
        // No PageDto this time, so this selector call runs without paging.
        req.setPageDto(null);
        // The three exclusions remove one question each. q[0] is in an exam of the excluded usage,
        // so 方程/2023真题 drops from 2 to 1. q[3] is excluded by num, which leaves 函数/2023真题 empty.
        // The 函数/第一次模考 pair is excluded as a whole. Groups left with no questions do not appear.
        req.setExcludeUsageNums(Collections.singletonList(examUsageMapper.selectById(usageId).getNum()));
        req.setExcludeQuestionNums(Collections.singletonList(questionsMapper.selectById(q[3]).getNum()));
        req.setExcludeKnowledgeSourceExamList(Collections.singletonList(strPair(num("函数"), mock.getNum())));
        assertThat(knowledgeService.selector(req)).extracting(i -> i.getKnowledgeName() + "/" + i.getSourceExamName() + "/" + i.getQuestionCount())
                .containsExactlyInAnyOrder("方程/2023真题/1", "方程/第一次模考/1");

        // the source nums and types must meet
        KnowledgeSelectorReq none = new KnowledgeSelectorReq();
        none.setBizId(bizId);
        // The mock source has type 2, so asking for it together with type 1 matches nothing.
        none.setSourceExamNums(Collections.singletonList(mock.getNum()));
        none.setSourceTypes(Collections.singletonList(1));
        assertThat(knowledgeService.selector(none)).isEmpty();
        // Without a source num, type 1 matches every real-exam document in the business, including
        // 语文, because no knowledge nums are set.
        none.setSourceExamNums(null);
        assertThat(knowledgeService.selector(none)).extracting(KnowledgeSelectorRespItem::getKnowledgeName)
                .containsExactlyInAnyOrder("方程", "函数", "语文");
        none.setBizId(null);
        assertThatThrownBy(() -> knowledgeService.selector(none)).isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Builds an index document for a question that already exists, using its database num so the
     * nums returned by the service match the question rows. The question is its own parent, linked
     * to one knowledge point and one source, with no wrong answers.
     */
    private QuestionEsModel esQuestion(Long id, int type, Long knowledgeId, Long sourceId, int finishCount,
                                       int initDifficulty, String difficulty) {
        QuestionEsModel model = new QuestionEsModel();
        model.setId(id);
        model.setParentId(id);
        model.setNum(questionsMapper.selectById(id).getNum());
        model.setBizId(bizId);
        model.setType(type);
        model.setAcknowledgeIds(Collections.singletonList(knowledgeId));
        model.setSourceExamId(sourceId);
        model.setEnabled(1);
        model.setFinishCount(finishCount);
        model.setWrongCount(0);
        model.setInitDifficulty(initDifficulty);
        model.setDifficulty(new BigDecimal(difficulty));
        return model;
    }

    /**
     * Formats the difficulty counts as name + count joined by commas, in the order the service
     * returns them, e.g. 易1,中0,难1.
     */
    private static String counts(List<DifficultyQuestionCount> list) {
        return list.stream().map(c -> c.getDifficultyName() + c.getCount()).collect(Collectors.joining(","));
    }

    /**
     * 方程 has three questions from the real-exam source: q[0] and q[1] of type 1 and q[2] of type
     * 2. q[3] belongs to the mock source and q[4] to 函数, so neither is counted. q[0] and q[1] fall
     * into different difficulty grades; q[2] is the only material-choice question.
     */
    @Test
    void selectorStatisticAndQuestionNumsCountByDifficulty() {
        Map<String, KnowledgePoint> points = tree();
        Long k1 = points.get("方程").getId();
        Long k2 = points.get("函数").getId();
        QuestionSource real = source(1, "2022真题");
        QuestionSource mock = source(2, "第二次模考");
        Long[] q = {question(1), question(1), question(2), question(1), question(1)};
        esService.questionBatchInsert(bizId, Lists.newArrayList(
                esQuestion(q[0], 1, k1, real.getId(), 0, 1, "0.0"),
                esQuestion(q[1], 1, k1, real.getId(), 50, 1, "0.2"),
                esQuestion(q[2], 2, k1, real.getId(), 50, 3, "0.5"),
                esQuestion(q[3], 1, k1, mock.getId(), 0, 2, "0.0"),
                esQuestion(q[4], 1, k2, real.getId(), 0, 2, "0.0")));

        KnowledgeSourceExamStatisticItem whole = new KnowledgeSourceExamStatisticItem();
        whole.setKnowledgeNum(num("方程"));
        whole.setSourceExamNum(real.getNum());
        // Same knowledge point and source as whole, but without q[1], so its count drops from 3 to
        // 2 and only one single-choice question remains.
        KnowledgeSourceExamStatisticItem less = new KnowledgeSourceExamStatisticItem();
        less.setKnowledgeNum(num("方程"));
        less.setSourceExamNum(real.getNum());
        less.setExcludeQuestionNums(Collections.singletonList(questionsMapper.selectById(q[1]).getNum()));
        KnowledgeSelectorStatisticReq req = new KnowledgeSelectorStatisticReq();
        req.setBizId(bizId);
        req.setConditionList(Arrays.asList(whole, less));
        List<KnowledgeSelectorRespItem> items = knowledgeService.selectorStatistic(req);
        // One result item for each condition, in the same order as the condition list.
        assertThat(items).hasSize(2);
        assertThat(items.get(0).getKnowledgeName()).isEqualTo("方程");
        assertThat(items.get(0).getSourceExamName()).isEqualTo("2022真题");
        assertThat(items.get(0).getQuestionCount()).isEqualTo(3);
        assertThat(counts(items.get(0).getSingleChoose())).isEqualTo("易1,中0,难1");
        assertThat(counts(items.get(0).getMaterialChoose())).isEqualTo("易0,中1,难0");
        assertThat(items.get(1).getQuestionCount()).isEqualTo(2);
        assertThat(counts(items.get(1).getSingleChoose())).isEqualTo("易1,中0,难0");
        req.setConditionList(Collections.emptyList());
        // An empty condition list is refused with IllegalArgumentException.
        assertThatThrownBy(() -> knowledgeService.selectorStatistic(req)).isInstanceOf(IllegalArgumentException.class);

        KnowledgeSourceExamReq numsReq = new KnowledgeSourceExamReq();
        numsReq.setBizId(bizId);
        numsReq.setKnowledgeId(k1);
        numsReq.setSourceExamId(real.getId());
        assertThat(knowledgeService.queryAllQuestionNumInKnowledge(numsReq)).containsExactlyInAnyOrder(
                questionsMapper.selectById(q[0]).getNum(), questionsMapper.selectById(q[1]).getNum(), questionsMapper.selectById(q[2]).getNum());
        // Of the three questions, only q[1] has type 1 and falls in difficulty type 3.
        numsReq.setQuestionType(1);
        numsReq.setDifficultyType(3);
        assertThat(knowledgeService.queryAllQuestionNumInKnowledge(numsReq)).containsExactly(questionsMapper.selectById(q[1]).getNum());
        // A null knowledge id is refused with IllegalArgumentException rather than treated as no
        // filter.
        numsReq.setKnowledgeId(null);
        assertThatThrownBy(() -> knowledgeService.queryAllQuestionNumInKnowledge(numsReq)).isInstanceOf(IllegalArgumentException.class);
    }
}
