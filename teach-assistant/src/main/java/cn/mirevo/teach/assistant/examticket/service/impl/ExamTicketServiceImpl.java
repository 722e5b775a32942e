/*
 * Builds an Excel sheet of admission ticket numbers for every student in a mock exam's class, and
 * creates and stores numbers for students who have none yet. export checks the request and the
 * exam, then loads the class roster from the trade service. It reuses tickets already stored for
 * the exam and calls generateStudentTicket and buildExamTicket for the rest. New numbers draw on a
 * monthly Redis counter that every call using the same key prefix reads and bumps. New rows are
 * batch inserted before the sheet is written, so they persist even if the export fails.
 */
package cn.mirevo.teach.assistant.examticket.service.impl;

import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.ExamTicket;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamTicketMapper;
import cn.mirevo.teach.assistant.enums.ClassExamType;
import cn.mirevo.teach.assistant.examticket.req.ExamTicketExportReq;
import cn.mirevo.teach.assistant.examticket.resp.ExamTicketExportResp;
import cn.mirevo.teach.assistant.examticket.service.ExamTicketService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.PojoExport2Excel;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.service.TradeClassService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class ExamTicketServiceImpl implements ExamTicketService {

  private static final Logger log = LoggerFactory.getLogger(ExamTicketServiceImpl.class);

  @Resource
  private ExamTicketMapper examTicketMapper;
  @Resource
  private ClassExamMapper classExamMapper;
  @Resource
  private IdGen idGen;
  @Resource
  private TradeClassService tradeClassService;
  @Value("${spring.redis.key.prefix}")
  private String redisKeyPrefix;
  @Resource
  private RedisTemplate<String, String> redisTemplate;

  /**
   * 导出准考证
   *
   * @param req  导出参数（模考编号）
   */
  @Override
  public void export(ExamTicketExportReq req, HttpServletRequest request, HttpServletResponse response) {
    // The current user's id is logged and is also recorded as the creator and updater of each new
    // ticket.
    CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
    log.info("student ticket export,operatorId:{},req:{}", userInfo.getId(), req);
    // 1.请求参数校验
    req.validateParams();
    // 2.校验模考信息
    ClassExam classExam = classExamMapper.selectByNum(req.getClassExamNum());
    // An unknown exam number is reported as an invalid parameter rather than as a missing record.
    if (Objects.isNull(classExam)) {
      log.info("根据class exam num:{}未查询到记录", req.getClassExamNum());
      throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
    }
    // Only mock exams get tickets; any other exam type is refused before the roster is fetched.
    if (ClassExamType.MOCK_EXAM.getValue() != classExam.getType()) {
      log.info("classExam type:{}不为模考", classExam.getType());
      throw new BusinessException(CommonErrorCode.PARAM_ERROR, "只有模考才能下载准考证号");
    }
    // 3.查询学员信息
    List<StuInfoDto> studentInfoList = tradeClassService.getStuInfoByClassId(classExam.getBizId(),
        classExam.getClassId(), null);
    // A class with no students ends the export with a business error instead of producing an empty
    // sheet.
    if (CollectionUtils.isEmpty(studentInfoList)) {
      log.info("根据班级id:{}未查询到学员信息", classExam.getClassId());
      throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该班级下没有学员");
    }

    // Keys students by id; if the roster lists a student twice, the later entry wins, so each
    // student gets exactly one row.
    Map<Long, StuInfoDto> studentId2StuMap = studentInfoList.stream()
        .collect(Collectors.toMap(StuInfoDto::getId, Functions.identity(), (oldValue, newValue) -> newValue));

    // 4.查询已存在的准考证号
    List<ExamTicket> existExamTickets = examTicketMapper.queryByClassExamId(classExam.getId());
    // Assumes at most one stored ticket per student for this exam; two stored rows with the same
    // student id make toMap throw IllegalStateException.
    Map<Long, ExamTicket> studentId2ExamTicketMap = existExamTickets.stream()
        .collect(Collectors.toMap(ExamTicket::getStudentId, Functions.identity()));
    List<ExamTicketExportResp> exportResponses = Lists.newArrayList();
    List<ExamTicket> examTickets = Lists.newArrayList();

    // 5.准考证没生成就准备入库，之后准备导出的数据
    for (Map.Entry<Long, StuInfoDto> entry : studentId2StuMap.entrySet()) {
      Long studentId = entry.getKey();
      ExamTicketExportResp ticketExportResp = new ExamTicketExportResp();
      // The row is added to the list before it is filled; the later setters change the same object
      // the list holds.
      exportResponses.add(ticketExportResp);
      ticketExportResp.setName(entry.getValue().getName());
      // A student who already has a ticket keeps it, so repeated exports show the same number and
      // do not bump the Redis counter.
      if (studentId2ExamTicketMap.containsKey(studentId)) {
        ticketExportResp.setTicketNum(studentId2ExamTicketMap.get(studentId).getTicketNum());
        continue;
      }
      // 生成学员的准考证号
      String ticketNum = generateStudentTicket(entry.getValue().getMobile());
      ticketExportResp.setTicketNum(ticketNum);
      ExamTicket examTicket = buildExamTicket(classExam, ticketNum, studentId, userInfo.getId());
      examTickets.add(examTicket);
    }

    // 6.存在未入库的记录，批量插入数据库
    if (CollectionUtils.isNotEmpty(examTickets)) {
      // Only newly built tickets are inserted; when every student already has one, the database is
      // not written.
      examTicketMapper.batchInsert(examTickets);
    }

    // 7.准备导出excel
    String fileName = "准考证号";
    try {
      // Export errors are logged and reported to the caller; the tickets already stored are kept
      // and reused by the next export.
      PojoExport2Excel.printByAnnotation(exportResponses, ExamTicketExportResp.class, request, response, fileName,
          "准考证号", Lists.newArrayList(), false, null);
    } catch (Exception e) {
      log.error("classExamId:{},下载准考证号失败:", classExam.getId(), e);
      throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "下载准考证号失败");
    }
  }

  /**
   * 生成准考证号 准考证号规则：年份后两位+月份(两位)+学员手机号后四位+当前按照月度重置的计数(至少三位)。
   *
   * @param mobile 学员手机号
   * @return 准考证
   */
  private String generateStudentTicket(String mobile) {
    // 1.年份后两位+月份
    LocalDateTime currentDate = LocalDateTime.now();
    // The year modulo 100 is joined with the zero-padded month, so month 3 becomes 03.
    String year = String.valueOf(currentDate.getYear() % 100);
    String month = String.format("%02d", currentDate.getMonthValue());
    String yearMonth = year + month;
    // 2.学员手机号后四位 去除掉首尾空格
    mobile = mobile.trim();
    // Takes the last four characters after trimming, so a mobile ending in 5678 yields 5678; the
    // trimmed mobile needs at least four characters, or substring throws.
    String middleDigits = mobile.substring(mobile.length() - 4);
    // 3.从redis获取序号
    String examTicketKey = redisKeyPrefix + "examTicket:" + yearMonth + middleDigits;
    String value = redisTemplate.opsForValue().get(examTicketKey);
    // A missing or blank value starts the sequence at 1; otherwise the stored number is
    // incremented, so a stored 7 gives 8.
    int maxValue = 1;
    if (StringUtils.isNotBlank(value)) {
      maxValue = Integer.parseInt(value) + 1;
    }
    // 4.将新序号写回redis
    LocalDateTime nextMonthDateTime = currentDate.plusMonths(1)
        .withDayOfMonth(1)
        .withHour(0)
        .withMinute(0)
        .withSecond(0)
        .withNano(0);
    //计算时间差，两个时间之间相隔的秒数
    long secondsDifference = ChronoUnit.SECONDS.between(currentDate, nextMonthDateTime);
    //设置key的过期时间为本月底
    redisTemplate.opsForValue().set(examTicketKey, String.valueOf(maxValue),
        Duration.ofSeconds(secondsDifference));
    // The count is padded to at least three digits, so 8 gives 008 and 1000 stays 1000; the expiry
    // set above drops the key at the start of next month, which restarts the count.
    return yearMonth + middleDigits + String.format("%03d", maxValue);
  }

  /**
   * 构建准考证记录
   *
   * @param classExam 班级模考信息
   * @param ticketNum 准考证号
   * @param studentId 学员id
   * @param userId 操作人
   * @return 准考证记录
   */
  private ExamTicket buildExamTicket(ClassExam classExam, String ticketNum, Long studentId, Long userId) {
    ExamTicket examTicket = new ExamTicket();
    examTicket.setClassExamId(classExam.getId());
    examTicket.setTicketNum(ticketNum);
    examTicket.setBizId(classExam.getBizId());
    examTicket.setCreateBy(userId);
    examTicket.setCreateTime(LocalDateTime.now());
    // Each record gets its own number from IdGen, separate from the ticket number shown to
    // students.
    examTicket.setNum(idGen.getNum());
    examTicket.setStudentId(studentId);
    examTicket.setUpdateBy(userId);
    examTicket.setUpdateTime(LocalDateTime.now());
    return examTicket;
  }

}
