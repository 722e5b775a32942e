/*
 * Exercises export of exam tickets for a class exam against a real database. Classes, students and
 * class-student links are inserted with raw SQL, and the class exam goes in through its mapper.
 * export() logs in, runs the service into a mock HTTP response, and reads the xlsx bytes back into
 * rows with EasyExcel. One test checks the ticket number format, that tickets are unique, and that
 * they stay the same across repeated exports. The other test checks which class exams and inputs
 * are rejected.
 */
package cn.mirevo.teach.examticket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.ClassExam;
import cn.mirevo.teach.assistant.dao.entity.ExamTicket;
import cn.mirevo.teach.assistant.dao.mapper.ClassExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamTicketMapper;
import cn.mirevo.teach.assistant.examticket.req.ExamTicketExportReq;
import cn.mirevo.teach.assistant.examticket.resp.ExamTicketExportResp;
import cn.mirevo.teach.assistant.examticket.service.ExamTicketService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import com.alibaba.excel.EasyExcel;
import com.kuaike.common.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ExamTicketServiceTest extends TeachTestBase {

    @Autowired
    private ExamTicketService examTicketService;
    @Autowired
    private ClassExamMapper classExamMapper;
    @Autowired
    private ExamTicketMapper examTicketMapper;
    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    /**
     * Derived from nanoTime and kept between 1,000,000,000 and 1,999,999,999, so each test
     * instance works under its own business id.
     */
    private final long bizId = System.nanoTime() % 1000000000L + 1000000000L;

    private long insert(String sql, MapSqlParameterSource params) {
        GeneratedKeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(sql, params, keys);
        // Returns the single generated key of the inserted row; the class and student helpers need
        // it as a foreign key.
        return keys.getKey().longValue();
    }

    private long tradeClass() {
        // The nanoTime suffix keeps class nums from repeating between calls.
        return insert("insert into trade_class (biz_id, num, name) values (:bizId, :num, 'mock class')",
                new MapSqlParameterSource("bizId", bizId).addValue("num", "class" + System.nanoTime()));
    }

    private void student(long classId, String name, String mobile) {
        long id = insert("insert into trade_student (biz_id, name, mobile) values (:bizId, :name, :mobile)",
                new MapSqlParameterSource("bizId", bizId).addValue("name", name).addValue("mobile", mobile));
        // This link row is what makes the student a member of the class for export.
        jdbc.update("insert into trade_class_student (class_id, student_id) values (:classId, :id)",
                new MapSqlParameterSource("classId", classId).addValue("id", id));
    }

    private ClassExam classExam(long classId, int type) {
        ClassExam classExam = new ClassExam();
        classExam.setNum("ce" + System.nanoTime());
        classExam.setBizId(bizId);
        classExam.setClassId(classId);
        classExam.setExamId(0L);
        // The tests pass 2 for a mock exam and 1 for a homework exam; only the mock exam type can
        // be exported.
        classExam.setType(type);
        classExam.setPublicExplanationStatus(0);
        // A flag of 0 means the class exam is not deleted.
        classExam.setIsDeleted(0);
        classExam.setCreateTime(new Date());
        classExam.setUpdateTime(new Date());
        classExamMapper.insert(classExam);
        return classExam;
    }

    private List<ExamTicketExportResp> export(String classExamNum) {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(7L);
        user.setBizId(bizId);
        // The login is set on each call, so every export runs as user 7 of this test's business.
        LoginUtils.setCurrentUser(user);
        ExamTicketExportReq req = new ExamTicketExportReq();
        req.setClassExamNum(classExamNum);
        MockHttpServletResponse response = new MockHttpServletResponse();
        examTicketService.export(req, new MockHttpServletRequest(), response);
        // The response must name an xlsx attachment before its body is parsed.
        assertThat(response.getHeader("Content-Disposition")).contains(".xlsx");
        // doReadSync reads the first sheet and maps its columns onto the fields of
        // ExamTicketExportResp.
        return EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray()))
                .head(ExamTicketExportResp.class).sheet().doReadSync();
    }

    @Test
    void exportsOneStableTicketPerStudentOfAMockExam() {
        long classId = tradeClass();
        student(classId, "Li Lei", "13800001234");
        // The spaces around this mobile number are kept, yet the prefix check below still finds
        // 1234, so the number is trimmed before its last four digits are used.
        student(classId, "Han Meimei", " 13900001234 ");
        ClassExam mock = classExam(classId, 2);

        List<ExamTicketExportResp> rows = export(mock.getNum());
        assertThat(rows).extracting(ExamTicketExportResp::getName).containsExactlyInAnyOrder("Li Lei", "Han Meimei");
        // A ticket is yyMM of the current date, then the last four digits of the mobile, then
        // three or more digits; both students end in 1234, so only the trailing digits can keep
        // their tickets apart.
        String prefix = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM")) + "1234";
        assertThat(rows).extracting(ExamTicketExportResp::getTicketNum)
                .allMatch(ticket -> ticket.matches(prefix + "\\d{3,}")).doesNotHaveDuplicates();

        student(classId, "Lin Tao", "13700005678");
        // A second export after a new student joins must keep the tickets already issued and add
        // one for the new student.
        List<ExamTicketExportResp> again = export(mock.getNum());
        Map<String, String> tickets = again.stream()
                .collect(Collectors.toMap(ExamTicketExportResp::getName, ExamTicketExportResp::getTicketNum));
        assertThat(tickets).hasSize(3);
        rows.forEach(row -> assertThat(tickets).containsEntry(row.getName(), row.getTicketNum()));
        // The first four characters of prefix are yyMM, followed here by 5678 from the new
        // student's mobile.
        assertThat(tickets.get("Lin Tao")).startsWith(prefix.substring(0, 4) + "5678");
        List<ExamTicket> stored = examTicketMapper.queryByClassExamId(mock.getId());
        // The tickets stored for the class exam match the exported ones exactly, so a repeat
        // export reuses the stored tickets.
        assertThat(stored).extracting(ExamTicket::getTicketNum).containsExactlyInAnyOrderElementsOf(tickets.values());
    }

    @Test
    void onlyMockExamsOfClassesWithStudentsGetTickets() {
        long classId = tradeClass();
        ClassExam emptyMock = classExam(classId, 2);
        // A mock exam of a class with no students is rejected with a business error.
        assertThatThrownBy(() -> export(emptyMock.getNum()))
                .isInstanceOf(BusinessException.class).hasMessageContaining("没有学员");
        student(classId, "Li Lei", "13800001234");
        ClassExam homework = classExam(classId, 1);
        // A non-mock class exam is rejected even when the class has students.
        assertThatThrownBy(() -> export(homework.getNum()))
                .isInstanceOf(BusinessException.class).hasMessageContaining("只有模考");
        assertThatThrownBy(() -> export("no-such-class-exam")).isInstanceOf(BusinessException.class);
        // An unknown class exam num gives a business error, while a blank num fails argument
        // checking instead.
        assertThatThrownBy(() -> export(" ")).isInstanceOf(IllegalArgumentException.class);
        // The rejected homework export stored no tickets.
        assertThat(examTicketMapper.queryByClassExamId(homework.getId())).isEmpty();
    }
}
