/*
 * Takes an uploaded Excel sheet of question rows and uses it to update question video links,
 * rebuild exams and set each exam's fkId. fixData opens the workbook, checkImport validates it,
 * and readExcel turns each valid row into a FixDataImportDto while writing a reason into an extra
 * column of each rejected row. handleImportResult builds lookup maps once, groups the rows by exam
 * title and source type, and runs doFixData for each group on a fixed pool. Tasks only read the
 * maps and record outcomes in concurrent sets. The annotated workbook is then written to a local
 * file, uploaded, and the file is deleted.
 */
package cn.mirevo.teach.assistant.system.service.impl;

import cn.mirevo.teach.assistant.dao.dto.QuestionSourceDto;
import cn.mirevo.teach.assistant.dao.dto.QuestionSourceParams;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.enums.ExamTypeEnum;
import cn.mirevo.teach.assistant.enums.SourceTypeEnum;
import cn.mirevo.teach.assistant.exampaper.dto.ExamPartDto;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestion;
import cn.mirevo.teach.assistant.exampaper.dto.ExamQuestionsItem;
import cn.mirevo.teach.assistant.exampaper.dto.ExamSection;
import cn.mirevo.teach.assistant.exampaper.req.ExamSaveReq;
import cn.mirevo.teach.assistant.exampaper.service.ExamService;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.system.dto.FixDataImportDto;
import cn.mirevo.teach.assistant.system.dto.FixDataRespDto;
import cn.mirevo.teach.assistant.system.service.FixDataService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.AliyunOssUtils;
import cn.mirevo.teach.common.utils.ExcelUtils;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.ThreadPoolMonitorUtils;

import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Data
public class FixDataServiceImpl implements FixDataService {

    private static final Logger log = LoggerFactory.getLogger(FixDataServiceImpl.class);
    /**
     * Relative to the process working directory; the result workbook is written here only long
     * enough to upload it, then deleted in fixData's finally block.
     */
    private static final String IMPORT_FILE_DIR = "./importDir/fix_data";

    /**
     * Expected header titles in column order. checkImport compares header cell i with entry i, and
     * readExcel reads by fixed index: 0 and 1 usage names, 3 exam title, 4 fkId, 7 video URL, 8
     * question number, 9 part, 10 section, 11 source type. Columns 2, 5 and 6 are checked but
     * never read.
     */
    private static final String[] HEADER_CELL_STR = {"用途1", "用途2", "试卷URL", "试卷标题", "试卷id", "导出试卷标题", "题目标题",
        "视频链接", "视频标题提取的题号", "部分", "节", "题源类型"};

    /**
     * Data row count is the sheet's physical row count minus this, e.g. 51 physical rows give 50
     * data rows.
     */
    private static final int HEADER_ROWS = 1;

    /**
     * Upper bound on data rows per import; 10002 physical rows give 10001 data rows and are
     * rejected, 10001 are accepted.
     */
    private static final int MAX_ROWS = 10000;

    @Autowired
    private QuestionSourceMapper questionSourceMapper;
    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private ExamMapper examMapper;
    @Autowired
    private ExamService examService;
    @Autowired
    private EsService esService;
    @Autowired
    private ExamUsageMapper examUsageMapper;
    @Autowired
    private ExamUsageService examUsageService;

    /**
     * Core and max are both 20, so there are always 20 threads; the queue holds 1000 tasks. With
     * CallerRunsPolicy a full queue makes the submitting thread run the task itself rather than
     * reject it. The second factory argument makes the threads daemon threads.
     */
    private final ExecutorService fixDataService = new ThreadPoolExecutor(20, 20, 1, TimeUnit.MINUTES,
        new ArrayBlockingQueue<Runnable>(1000), new NamedThreadFactory("fixDataService", true), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Outcome sets. handleImportResult replaces each with a fresh concurrent set before starting
     * tasks, doFixData adds exam titles or group keys that were skipped or failed, and the sets
     * are only logged once invokeAll returns.
     */
    private Set<String> usagesStatic = Sets.newHashSet();
    private Set<String> noSourceIdStatic = Sets.newHashSet();
    private Set<String> noQuestionStatic = Sets.newHashSet();
    private Set<String> countQuestionStatic = Sets.newHashSet();
    private Set<String> examTitleStatic = Sets.newHashSet();
    private Set<String> saveExamFailStatic = Sets.newHashSet();
    private Set<String> updateFkIdFailedStatic = Sets.newHashSet();

    /**
     * Runs after injection so the pool is registered with the monitor once per bean.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(fixDataService);
    }

    /**
     * Order matters: checkImport must run before readExcel, which assumes a header row exists. Any
     * exception, including IO or upload failures, is logged and rethrown as a BusinessException.
     * Business messages are kept, while every other failure becomes the generic unsupported-format
     * message.
     */
    @Override
    public FixDataRespDto fixData(InputStream inputStream) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("fixData: bizId:{}, userId:{}", bizId, userId);

        FixDataRespDto importResp = new FixDataRespDto();
        File importFile = null;

        // The workbook stays open until it has been written back out, so the error cells added by
        // readExcel end up in the uploaded file.
        try (Workbook workbook = create(inputStream)) {

            // 校验
            checkImport(workbook);

            // 读取数据
            List<FixDataImportDto> resultList = readExcel(workbook);

            // 导入数据
            if (CollectionUtils.isNotEmpty(resultList)) {
                log.info("修数据导入结果, resultList.size:{}", resultList.size());
                handleImportResult(userInfo, resultList);
            }

            // The workbook is written and uploaded even when no row was accepted, so the caller
            // still gets the file with each row's error reason.
            File dir = new File(IMPORT_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A new formatter per call, since SimpleDateFormat keeps per-instance state; the
            // millisecond timestamp makes each result file name differ.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);

            String fileName = IMPORT_FILE_DIR + "/" + simpleDateFormat.format(new Date()) + "_修数据导入结果.xlsx";
            importFile = new File(fileName);
            try (OutputStream outputStream = new FileOutputStream(importFile)) {
                workbook.write(outputStream);
            }
            // Only the remote URL is returned; the local copy is removed in the finally block
            // whether or not the upload succeeded.
            String fileUrl = AliyunOssUtils.uploadFile(importFile);
            importResp.setFileUrl(fileUrl);
        } catch (Exception e) {
            log.error("importExcel: 修数据导入异常， e: ", e);
            // Rewrapping keeps the original message but normalises the error code to
            // BUSINESS_ERROR.
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不支持当前文件格式");
            }
        } finally {
            // importFile is null when failure happened before the file name was built; a failed
            // delete is only logged, not raised.
            if (importFile != null && importFile.exists()) {
                if (importFile.delete()) {
                    log.info("文件:{}删除成功", importFile.getAbsolutePath());
                } else {
                    log.info("文件:{}删除失败", importFile.getAbsolutePath());
                }
            }
        }

        return importResp;
    }

    /**
     * WorkbookFactory needs to look at the leading bytes to tell the workbook format, so a stream
     * without mark support is wrapped in an 8-byte pushback stream first.
     */
    private Workbook create(InputStream inp) throws IOException {
        if (!inp.markSupported()) {
            inp = new PushbackInputStream(inp, 8);
        }
        return WorkbookFactory.create(inp);
    }

    /**
     * Reads only the first sheet. A header with fewer cells than the template passes as long as
     * the present titles match, e.g. 9 header cells check just the first 9 titles. A header cell
     * that holds a number makes getStringCellValue throw, which fixData reports as the generic
     * format error.
     */
    private void checkImport(Workbook workbook) {
        Sheet sheet = workbook.getSheetAt(0);
        // excel行总数，包括标题行
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        // Physical rows exclude rows that do not exist in the file, so blank gaps do not count
        // toward the limit.
        if ((physicalNumberOfRows - HEADER_ROWS) > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", (physicalNumberOfRows - HEADER_ROWS));
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入5000条");
        }

        // 读取第一行标题
        Row headerRow = sheet.getRow(0);
        if (headerRow == null) {
            log.warn("第一行标题不能为空");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "第一行标题不能为空");
        }

        // 获取总列数
        int totalColumnNum = headerRow.getLastCellNum();

        // Extra columns beyond the template are rejected, because readExcel uses the next free
        // column index for error messages.
        if (totalColumnNum > HEADER_CELL_STR.length) {
            log.warn("excel模板不符合规范，列数错误, totalColumnNum:{}, length:{}",
                    totalColumnNum, HEADER_CELL_STR.length);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel模板不符合规范");
        }

        for (int i = 0; i < totalColumnNum; i++) {
            Cell tCell= headerRow.getCell(i);
            String tCellStr = tCell.getStringCellValue();
            if (!HEADER_CELL_STR[i].equals(tCellStr)) {
                log.warn("不符合规范列标题为:{}", tCellStr);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不符合规范列标题为【" + HEADER_CELL_STR[i] + "】");
            }
        }
    }

    /**
     * 读取excel
     */
    public List<FixDataImportDto> readExcel(Workbook workbook) {
        // 默认支持一个sheet
        Sheet sheet = workbook.getSheetAt(0);
        // 读取第一行标题
        Row headerRow = sheet.getRow(0);

        // excel行总数，包括标题行
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        // 实际数据行总数
        int totalCount = physicalNumberOfRows - HEADER_ROWS;

        // 获取总列数
        int totalColumnNum = headerRow.getLastCellNum();

        // Adds the error-message header just past the last header cell. Every rejected row writes
        // its reason into this same column index.
        headerRow.createCell(totalColumnNum).setCellValue("错误信息");

        // These values live outside the loop. When a cell is missing but lies in a merged region,
        // the previous row's value is kept, because only the region's top-left cell holds the
        // value. For a missing cell outside a merged region, the value is reset to empty.
        String usageNameLevelOne = "";
        String usageNameLevelTwo = "";
        String examTitle = "";
        String fkId = "";
        String questionUrl = "";
        Integer questionSeq = null;
        String partName = "";
        String sectionName = "";
        // Unlike the other fields, a present but blank or non-numeric type cell also keeps the
        // previous row's type. For example, row types "2", blank cell, missing cell give 2, 2,
        // then the REAL value.
        Integer questionSourceType = SourceTypeEnum.REAL.getValue();

        List<FixDataImportDto> importDtoList = Lists.newArrayList();

        // i counts data rows handled, accepted or rejected, and stops at totalCount; dataStartRow
        // is the sheet row index, starting just below the header. Rows that do not exist move
        // dataStartRow on without counting. For example, data at indices 1, 2 and 4 gives
        // totalCount 3, and the loop visits 1, 2, 3 (absent) and 4.
        int i = 0, dataStartRow = 0;

        while (i < totalCount) {
            dataStartRow = dataStartRow + 1;
            Row row = sheet.getRow(dataStartRow);
            if (Objects.isNull(row)) {
                continue;
            }

            Cell cell = row.getCell(0);
            if (cell != null) {
                // Converting to STRING lets numeric cells be read as text, e.g. a numeric 12 is
                // read as "12" instead of throwing on getStringCellValue.
                cell.setCellType(CellType.STRING);
                usageNameLevelOne = cell.getStringCellValue();
            } else if (!ExcelUtils.isMergedRegion(sheet, dataStartRow, 0)) {
                // 合并单元格沿用上一行的值，其余缺失的单元格按空值处理
                usageNameLevelOne = "";
            }

            cell = row.getCell(1);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                usageNameLevelTwo = cell.getStringCellValue();
            } else if (!ExcelUtils.isMergedRegion(sheet, dataStartRow, 1)) {
                usageNameLevelTwo = "";
            }

            // A rejected row still advances i so it counts toward totalCount; its reason goes into
            // the error column and no DTO is built.
            if (StringUtils.isBlank(usageNameLevelOne)) {
                row.createCell(totalColumnNum).setCellValue("用途2不能为空");
                i++;
                continue;
            }

            cell = row.getCell(3);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                examTitle = cell.getStringCellValue();
            } else if (!ExcelUtils.isMergedRegion(sheet, dataStartRow, 3)) {
                examTitle = "";
            }

            if (StringUtils.isBlank(examTitle)) {
                row.createCell(totalColumnNum).setCellValue("试卷标题不能为空");
                i++;
                continue;
            }

            // fkId and the video URL are never carried over from a merged region; a missing cell
            // always means an empty value.
            cell = row.getCell(4);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                fkId = cell.getStringCellValue();
            } else {
                fkId = "";
            }

            cell = row.getCell(7);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                questionUrl = cell.getStringCellValue();
            } else {
                questionUrl = "";
            }

            // 题目序号逐行读取，不沿用上一行
            questionSeq = null;
            cell = row.getCell(8);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String tmpSeq = cell.getStringCellValue();
                if (StringUtils.isNotBlank(tmpSeq)) {
                    try {
                        // Non-integer text such as "3a" fails to parse, is only logged, and leaves
                        // questionSeq null, so the row is rejected just below.
                        questionSeq = Integer.parseInt(tmpSeq);
                    } catch (Exception e) {
                        log.error("题目序号错误, e = ", e);
                    }
                }
            }

            if (questionSeq == null) {
                row.createCell(totalColumnNum).setCellValue("题目序号不能为空");
                i++;
                continue;
            }

            cell = row.getCell(9);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                partName = cell.getStringCellValue();
            } else if (!ExcelUtils.isMergedRegion(sheet, dataStartRow, 9)) {
                partName = "";
            }

            if (StringUtils.isBlank(partName)) {
                row.createCell(totalColumnNum).setCellValue("部分名称不能为空");
                i++;
                continue;
            }

            cell = row.getCell(10);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                sectionName = cell.getStringCellValue();
            } else if (!ExcelUtils.isMergedRegion(sheet, dataStartRow, 10)) {
                sectionName = "";
            }

            if (StringUtils.isBlank(sectionName)) {
                row.createCell(totalColumnNum).setCellValue("节名称不能为空");
                i++;
                continue;
            }

            cell = row.getCell(11);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String tmpType = cell.getStringCellValue();
                if (StringUtils.isNotBlank(tmpType)) {
                    try {
                        questionSourceType = Integer.parseInt(tmpType);
                    } catch (Exception e) {
                        log.error("题源类型错误, e = ", e);
                    }
                }
            } else {
                questionSourceType = SourceTypeEnum.REAL.getValue();
            }

            // Only rows that passed every check reach here; rows with a blank fkId or URL are
            // still accepted.
            FixDataImportDto importDto = new FixDataImportDto();
            importDto.setUsageNameLevelOne(usageNameLevelOne);
            importDto.setUsageNameLevelTwo(usageNameLevelTwo);
            importDto.setExamTitle(examTitle);
            importDto.setFkId(fkId);
            importDto.setQuestionUrl(questionUrl);
            importDto.setQuestionSeq(questionSeq);
            importDto.setPartName(partName);
            importDto.setSectionName(sectionName);
            importDto.setQuestionSourceType(questionSourceType);

            importDtoList.add(importDto);
            i++;
        }

        // With no accepted rows an empty list is returned, and fixData skips handleImportResult
        // entirely.
        if (CollectionUtils.isEmpty(importDtoList)) {
            log.info("导入importDtoList为空");
            return Collections.emptyList();
        }

        return importDtoList;
    }

    /**
     * All lookups are done up front on the calling thread, in batches, so the per-exam tasks only
     * read shared maps. The order matters: question ids come from the source ids, and question
     * numbers come from those question ids.
     */
    private void handleImportResult(CurrentUserInfo userInfo, List<FixDataImportDto> importDtoList) {
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        log.info("handleImportResult: bizId:{}, userId:{}, size:{}", bizId, userId, importDtoList.size());

        // Group key format shared with buildQuestionSourceMap and doFixData, e.g. title "A" with
        // source type 1 gives "A##1".
        String format = "%s##%s";

        /**
         * key: "试卷名称##题源类型"
         * value: 题源id
         */
        Map<String, Long> questionSourceMap = buildQuestionSourceMap(bizId, importDtoList);
        if (MapUtils.isNotEmpty(questionSourceMap)) {
            log.info("questionSourceMap.size = {}", questionSourceMap.size());
        }

        /**
         * key: 题源id
         * value: 题目id列表
         */
        Map<Long, List<Long>> sourceIdAndQuestionMap = buildSourceIdAndQuestionMap(bizId, questionSourceMap);
        if (MapUtils.isNotEmpty(sourceIdAndQuestionMap)) {
            log.info("sourceIdAndQuestionMaps.size = {}", sourceIdAndQuestionMap.size());
        }

        // key: 用途名称，value: 用途编号
        Map<String, String> usageNameNumMap = buildUsageNameNumMap(bizId, importDtoList);
        if (MapUtils.isNotEmpty(usageNameNumMap)) {
            log.info("usageNameNumMap.size = {}", usageNameNumMap.size());
        }

        // key: 题目id, value: 题目编号
        Map<Long, String> questionIdNumMap = buildQuestionIdNumMap(sourceIdAndQuestionMap);
        if (MapUtils.isNotEmpty(questionIdNumMap)) {
            log.info("questionIdNumMap.size = {}", questionIdNumMap.size());
        }

        /**
         * 以试卷名称和题源类型进行分组
         * key: "试卷名称##题源类型"
         * value: dto列表
         */
        LinkedHashMap<String, List<FixDataImportDto>> sourceMap = importDtoList.stream()
                .sorted(Comparator.comparingInt(FixDataImportDto::getQuestionSeq))
                .collect(Collectors.groupingBy(it -> String.format(format, it.getExamTitle(), it.getQuestionSourceType())
                        , LinkedHashMap::new, Collectors.toList()));
        // Rows are sorted by question number before grouping, and the LinkedHashMap keeps
        // first-seen group order. Inside each group the rows are therefore in ascending question
        // number, with ties kept in sheet order. updateQuestionVideoUrl depends on this order when
        // it pairs rows with question ids by position.
        if (MapUtils.isNotEmpty(sourceMap)) {
            log.info("sourceMap.size = {}", sourceMap.size());
        }

        // 各试卷的任务在线程池中并发写入统计
        usagesStatic = Sets.newConcurrentHashSet();
        // Concurrent sets are needed because up to 20 pool threads add to them at once. Creating
        // them per run means the final log shows only this import's outcomes.
        noSourceIdStatic = Sets.newConcurrentHashSet();
        noQuestionStatic = Sets.newConcurrentHashSet();
        countQuestionStatic = Sets.newConcurrentHashSet();
        examTitleStatic = Sets.newConcurrentHashSet();
        saveExamFailStatic = Sets.newConcurrentHashSet();
        updateFkIdFailedStatic = Sets.newConcurrentHashSet();

        // One task per exam group. Each task catches its own exceptions, so one failing group only
        // logs an error and the other groups still run.
        List<Callable<Void>> fetchTasks = Lists.newArrayList();
        for (Map.Entry<String, List<FixDataImportDto>> entry : sourceMap.entrySet()) {
            Callable<Void> task = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        doFixData(userInfo, entry.getKey(), entry.getValue(), questionSourceMap,
                                sourceIdAndQuestionMap, usageNameNumMap, questionIdNumMap);
                    } catch (Exception e) {
                        log.error("执行异常 e = ", e);
                    }
                    return null;
                }
            };
            fetchTasks.add(task);
        }

        try {
            // invokeAll blocks until every task has finished. On interrupt the method returns
            // without logging the outcome sets, and fixData still writes and uploads the workbook.
            fixDataService.invokeAll(fetchTasks);
        } catch (InterruptedException e) {
            log.error("invokeAll failed, e = ", e);
            return;
        }

        log.info("处理完成, usagesStatic:{},noSourceIdStatic:{},noQuestionStatic:{}",
                usagesStatic, noSourceIdStatic, noQuestionStatic);

        log.info("处理完成, countQuestionStatic:{},examTitleStatic:{},saveExamFailStatic:{},updateFkIdFailedStatic:{}",
                countQuestionStatic, examTitleStatic, saveExamFailStatic, updateFkIdFailedStatic);
    }

    /**
     * 执行修试卷数据
     * @param userInfo
     * @param key "试卷名称##题源类型"
     * @param dtoList
     * @param questionSourceMap
     * @param sourceIdAndQuestionMap
     * @param usageNameNumMap
     * @param questionIdNumMap
     */
    private void doFixData(CurrentUserInfo userInfo, String key, List<FixDataImportDto> dtoList,
            Map<String, Long> questionSourceMap, Map<Long, List<Long>> sourceIdAndQuestionMap,
            Map<String, String> usageNameNumMap, Map<Long, String> questionIdNumMap) {
        // Each early return records why the group was skipped and leaves its questions and exams
        // untouched.
        Long bizId = userInfo.getBizId();

        // "A##1" splits into ["A", "1"]. A title that itself contains "##" splits into more parts,
        // so the group is recorded in examTitleStatic and skipped.
        String[] split = key.split("##");
        if (split.length != 2 || StringUtils.isBlank(split[0]) || StringUtils.isBlank(split[1])) {
            log.info("saveExam: key错误, key:{}", key);
            examTitleStatic.add(key);
            return;
        }

        // 试卷名称
        String examTitle = split[0];
        if (StringUtils.isBlank(examTitle)) {
            log.info("saveExam: examTitle为空, key:{}", key);
            examTitleStatic.add(key);
            return;
        }

        // 同一个试卷，用途只能有一个
        Set<String> usageSet = dtoList.stream()
                .map(it -> String.format("%s##%s", it.getUsageNameLevelOne(), it.getUsageNameLevelTwo()))
                .collect(Collectors.toSet());
        // Every row of one exam must share the same level-one and level-two usage pair; e.g.
        // "X##Y" and "X##Z" in one group skip it.
        if (usageSet.size() > 1) {
            log.info("saveExam: 用途有多个, key:{}", key);
            usagesStatic.add(examTitle);
            return;
        }

        // 根据试卷名称，去查询到题源id
        Long sourceId = questionSourceMap.get(key);
        // Found only when a question source's name equals the exam title exactly and its type
        // matches the row's source type.
        if (sourceId == null) {
            log.info("saveExam: sourceId为空, key:{}", key);
            noSourceIdStatic.add(examTitle);
            return;
        }

        // 根据题源id，查询到所有题目id
        List<Long> questionIds = sourceIdAndQuestionMap.get(sourceId);
        if (CollectionUtils.isEmpty(questionIds)) {
            log.info("saveExam: questionIds为空, key:{}", key);
            noQuestionStatic.add(examTitle);
            return;
        }

        // Rows and question ids are paired by position, so the counts must match; e.g. 5 rows
        // against 6 question ids skips the whole group.
        if (questionIds.size() != dtoList.size()) {
            log.info("saveExam: 题目数量不一致, key:{}", key);
            countQuestionStatic.add(examTitle);
            return;
        }

        // 更新题视频url，第一步为存在的题目赋值题目id和题目编号，第二步更新题目视频url
        updateQuestionVideoUrl(bizId, dtoList, questionIds, questionIdNumMap);

        // 重新生成试卷
        boolean isSuccess = saveExam(userInfo, examTitle, dtoList, usageNameNumMap);
        // A false result covers an existing exam with that name, a missing usage number, a missing
        // question number or a failed save. The fkId update below runs either way, so an existing
        // same-named exam still gets its fkId set.
        if (!isSuccess) {
            saveExamFailStatic.add(examTitle);
        }

        // 更新试卷的fkId
        Set<String> updateFkIdFailedSet = updateExam(bizId, examTitle, dtoList);
        // updateExam returns an empty set on success and a set holding only the exam title on any
        // failure.
        if (CollectionUtils.isNotEmpty(updateFkIdFailedSet)) {
            updateFkIdFailedStatic.addAll(updateFkIdFailedSet);
        }
    }

    /**
     * Each distinct title and type pair is queried once. The result is keyed by the name and type
     * the database returns, so a row only matches on an exact name. If several sources share a
     * name and type, the one returned later overwrites the earlier one.
     */
    private Map<String, Long> buildQuestionSourceMap(Long bizId, List<FixDataImportDto> importDtoList) {
        Map<String, Long> resultMap = Maps.newHashMap();
        String format = "%s##%s";

        // 去重
        Set<String> dupSet = Sets.newHashSet();

        List<QuestionSourceDto> dtoList = Lists.newArrayList();
        for (FixDataImportDto importDto : importDtoList) {
            String examTitle = importDto.getExamTitle();
            Integer type = importDto.getQuestionSourceType();
            String key = String.format(format, examTitle, type);
            if (dupSet.contains(key)) {
                continue;
            }
            dupSet.add(key);
            QuestionSourceDto dto = new QuestionSourceDto();
            dto.setSourceName(examTitle);
            dto.setSourceType(type);
            dtoList.add(dto);
        }

        // Batches of 200 keep the size of each query's parameter list bounded.
        Lists.partition(dtoList, 200).forEach(list -> {
            QuestionSourceParams params = new QuestionSourceParams();
            params.setBizId(bizId);
            params.setDtoList(list);
            List<QuestionSource> sourceList = questionSourceMapper.queryListByParam(params);
            for (QuestionSource source : sourceList) {
                Long id = source.getId();
                String key = String.format(format, source.getSourceName(), source.getSourceType());
                resultMap.put(key, id);
            }
        });

        return resultMap;
    }

    /**
     * The order of each question id list is whatever the mapper returns, and
     * updateQuestionVideoUrl pairs it positionally with the sorted rows.
     */
    private Map<Long, List<Long>> buildSourceIdAndQuestionMap(Long bizId, Map<String, Long> questionSourceMap) {
        List<Long> sourceIds = Lists.newArrayList(questionSourceMap.values());

        Map<Long, List<Long>> resultMap = Maps.newHashMap();

        Lists.partition(sourceIds, 200).forEach(list -> {
            Map<Long, List<Long>> tmpMap = questionsMapper.queryIdsBySourceExamIds(bizId, list);
            if (MapUtils.isNotEmpty(tmpMap)) {
                resultMap.putAll(tmpMap);
            }
        });

        return resultMap;
    }

    /**
     * Blank level-two names are dropped before querying. Only names that map to exactly one usage
     * number are kept, so an ambiguous name finds no number and saveExam declines to build that
     * exam.
     */
    private Map<String, String> buildUsageNameNumMap(Long bizId, List<FixDataImportDto> dtoList) {
        Map<String, String> resultMap = Maps.newHashMap();

        // 根据用途二，获取用途编号
        Set<String> usageTwoSet = dtoList.stream().map(FixDataImportDto::getUsageNameLevelTwo)
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());

        Map<String, List<String>> nameNumsMapTwo = examUsageMapper.queryNameNumsMap(bizId, usageTwoSet);
        for (Map.Entry<String, List<String>> entry : nameNumsMapTwo.entrySet()) {
            String twoName = entry.getKey();
            List<String> nums = entry.getValue();
            // A name shared by two usages, e.g. two numbers for one name, is left out rather than
            // guessed.
            if (nums.size() != 1) {
                log.info("用途2名称不唯一，不组卷, twoName:{}", twoName);
                continue;
            }
            resultMap.put(twoName, nums.get(0));
        }

        return resultMap;
    }

    /**
     * Question ids from all sources go into a set first, so an id shared by two sources is looked
     * up once.
     */
    private Map<Long, String> buildQuestionIdNumMap(Map<Long, List<Long>> sourceIdAndQuestionMap) {
        Set<Long> questionIds = Sets.newHashSet();
        for (List<Long> ids : sourceIdAndQuestionMap.values()) {
            questionIds.addAll(ids);
        }

        Map<Long, String> resultMap = Maps.newHashMap();
        Lists.partition(Lists.newArrayList(questionIds), 200).forEach(list -> {
            Map<Long, String> tmpMap = questionsMapper.queryNumsByIds(list);
            if (MapUtils.isNotEmpty(tmpMap)) {
                resultMap.putAll(tmpMap);
            }
        });

        return resultMap;
    }

    /**
     * Pairs the i-th sorted row with the i-th question id, e.g. rows with numbers 1, 2, 3 and ids
     * [101, 102, 103] give number 1 id 101. It also writes the id and number onto each DTO, which
     * buildExamSaveReq reads afterwards. Only rows with a non-blank URL produce an update.
     */
    private void updateQuestionVideoUrl(Long bizId, List<FixDataImportDto> dtoList, List<Long> questionIds,
            Map<Long, String> questionIdNumMap) {
        List<Questions> updateList = Lists.newArrayList();
        for (int i = 0; i < dtoList.size(); i++) {
            FixDataImportDto importDto = dtoList.get(i);

            // 赋值题目id和题目编号
            Long questionId = questionIds.get(i);
            importDto.setQuestionId(questionId);
            String questionNum = questionIdNumMap.get(questionId);
            importDto.setQuestionNum(questionNum);

            String questionUrl = importDto.getQuestionUrl();
            if (StringUtils.isNotBlank(questionUrl)) {
                Questions questions = new Questions();
                questions.setId(questionId);
                questions.setExplanationVideo(questionUrl);
                questions.setUpdateTime(LocalDateTime.now());
                updateList.add(questions);
            }
        }

        if (CollectionUtils.isEmpty(updateList)) {
            log.info("updateQuestionVideoUrl: 更新列表为空, questionIds:{}", questionIds);
            return;
        }

        Lists.partition(updateList, 200).forEach(list -> {
            // 记录更新的题目
            try {
                // Logs each id with the last 10 characters of its URL. A URL shorter than 10
                // characters makes substring throw, and the catch skips only the log, not the
                // update.
                Set<String> updateStatic = list.stream()
                        .map(it -> String.format("%s##%s", it.getId(), it.getExplanationVideo().substring(it.getExplanationVideo().length() - 10)))
                        .collect(Collectors.toSet());
                log.info("更新题目视频url，updateStatic:{}", updateStatic);
            } catch (Exception e) {
                log.error("记录updateStatic异常, e = ", e);
            }

            // The database is updated first and then the search index, per batch of 200, so both
            // get the same questions.
            questionsMapper.batchUpdateForVideoUrl(list);
            // 更新es
            esService.updateVideoUrlByIds(bizId, list);
        });
    }

    /**
     * Returns true only when saveOrUpdateExam completes. Every precondition failure or save
     * exception yields false without throwing, so doFixData can go on to the fkId step.
     */
    private boolean saveExam(CurrentUserInfo userInfo, String examTitle, List<FixDataImportDto> dtoList,
            Map<String, String> usageNameNumMap) {
        Long bizId = userInfo.getBizId();

        if (MapUtils.isEmpty(usageNameNumMap)) {
            log.info("saveExam: usageNameNumMap为空，不组卷, examTitle:{}", examTitle);
            return false;
        }

        // 先查询有没试卷名称，有则不保存
        int examCount = examMapper.countByExamName(bizId, examTitle);
        // An exam with the same name for this bizId is never recreated or overwritten here.
        if (examCount > 0) {
            log.info("saveExam: 当前试卷已存在, examTitle:{}", examTitle);
            return false;
        }

        // 根据用途二，获取用途编号
        String usageNameTwo = dtoList.get(0).getUsageNameLevelTwo();
        // Reading the first row is enough because doFixData already required all rows of the group
        // to share one usage pair.
        String usageNum = usageNameNumMap.get(usageNameTwo);
        if (StringUtils.isBlank(usageNum)) {
            log.info("saveExam: 查不到usageNum, examTitle:{}", examTitle);
            return false;
        }

        ExamSaveReq examSaveReq = buildExamSaveReq(examTitle, usageNum, dtoList);
        if (examSaveReq == null) {
            log.info("saveExam: examSaveReq为空，不组卷, examTitle:{}", examTitle);
            return false;
        }
        examSaveReq.setUserInfo(userInfo);
        log.info("saveExam: examSaveReq:{}", JacksonUtil.obj2Str(examSaveReq));

        try {
            examService.saveOrUpdateExam(examSaveReq);
            return true;
        } catch (Exception e) {
            log.error("saveExam: 保存试卷失败，e = ", e);
        }
        return false;
    }

    /**
     * Returns null if any row lacks a question number. Otherwise it builds one part and one
     * section named from the first row, with one question per row in list order. Each question
     * gets sequence i + 1 and the fixed score "0.8", so rows with numbers 3, 7, 9 become sequences
     * 1, 2, 3.
     */
    private ExamSaveReq buildExamSaveReq(String examTitle, String usageNum, List<FixDataImportDto> dtoList) {
        // 若没有题目编号，则不组卷
        for (FixDataImportDto importDto : dtoList) {
            if (StringUtils.isBlank(importDto.getQuestionNum())) {
                log.info("无questionNum, 不组卷，examTitle:{}, usageNum:{}", examTitle, usageNum);
                return null;
            }
        }

        FixDataImportDto dto = dtoList.get(0);
        // 部分名称
        String partName = dto.getPartName();
        // 节名称
        String sectionName = dto.getSectionName();

        ExamSaveReq examSaveReq = new ExamSaveReq();
        examSaveReq.setExamName(examTitle);
        examSaveReq.setUsageNum(usageNum);
        examSaveReq.setGenerateType(ExamTypeEnum.ARTIFICICAL.getValue());

        // 构建试卷内容
        List<ExamPartDto> contentList = Lists.newArrayList();
        examSaveReq.setContent(contentList);
        ExamPartDto examPartDto = new ExamPartDto();
        contentList.add(examPartDto);
        examPartDto.setPartName(partName);
        examPartDto.setPartSeq(1);

        List<ExamSection> sectionList = Lists.newArrayList();
        examPartDto.setSections(sectionList);
        ExamSection examSection = new ExamSection();
        sectionList.add(examSection);
        examSection.setSectionName(sectionName);
        examSection.setSectionSeq(1);

        List<ExamQuestion> questionList = Lists.newArrayList();
        examSection.setQuestionList(questionList);
        for (int i = 0; i < dtoList.size(); i++) {
            FixDataImportDto importDto = dtoList.get(i);
            String questionNum = importDto.getQuestionNum();

            ExamQuestion examQuestion = new ExamQuestion();
            questionList.add(examQuestion);
            examQuestion.setNum(questionNum);

            List<ExamQuestionsItem> questions = Lists.newArrayList();
            examQuestion.setQuestions(questions);
            ExamQuestionsItem examQuestionsItem = new ExamQuestionsItem();
            questions.add(examQuestionsItem);
            examQuestionsItem.setNum(questionNum);
            examQuestionsItem.setSeq(i + 1);
            examQuestionsItem.setScore("0.8");
        }

        return examSaveReq;
    }

    /**
     * Needs exactly one distinct non-blank fkId among the rows, and the first row's fkId must
     * itself be non-blank. For example, fkIds "", "F1", "F1" form the set {"F1"}, but the first
     * row is blank, so the exam is recorded as failed.
     */
    private Set<String> updateExam(Long bizId, String examTitle, List<FixDataImportDto> dtoList) {
        Set<String> updateFkIdFailedSet = Sets.newHashSet();

        // 同一个试卷名称，fkId应该是一样的
        Set<String> fkIds = dtoList.stream().map(FixDataImportDto::getFkId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(fkIds) || fkIds.size() != 1) {
            log.info("同一个试卷对应多个fkId，不更新fkId, examTitle:{}", examTitle);
            updateFkIdFailedSet.add(examTitle);
            return updateFkIdFailedSet;
        }

        String fkId = dtoList.get(0).getFkId();
        if (StringUtils.isBlank(fkId)) {
            log.info("fkId为空，不更新fkId, examTitle:{}", examTitle);
            updateFkIdFailedSet.add(examTitle);
            return updateFkIdFailedSet;
        }

        // Every exam with this name for the bizId gets the fkId, whether it was just created or
        // already existed.
        List<Exam> examList = examMapper.queryByExamName(bizId, examTitle);
        if (CollectionUtils.isEmpty(examList)) {
            log.info("根据examTitle查询不到数据，不更新fkId, bizId:{}, examTitle:{}", bizId, examTitle);
            updateFkIdFailedSet.add(examTitle);
            return updateFkIdFailedSet;
        }

        for (Exam exam : examList) {
            exam.setFkId(fkId);
        }

        examMapper.batchUpdateFkId(examList);

        return updateFkIdFailedSet;
    }

}
