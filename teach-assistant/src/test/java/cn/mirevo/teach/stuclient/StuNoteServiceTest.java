/*
 * Tests the student note service against the database, with each test building its own business
 * through a StudentFixture and logging a student or a teacher in through the static login helpers.
 * The note helper builds save requests, and the notes helper reads back only the note list of a
 * date-range query. The first test covers adding, updating, listing, detail and deletion across
 * two students of one class. The other two tests cover teacher comments and the class view of one
 * day, including a student with two notes on the same day.
 */
package cn.mirevo.teach.stuclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.dto.StuNoteDetailDto;
import cn.mirevo.teach.assistant.dao.entity.TeachComment;
import cn.mirevo.teach.assistant.dao.mapper.TeachCommentMapper;
import cn.mirevo.teach.assistant.stuclient.req.NoteCommentReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteClassReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteDelReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteDetailReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteListReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteUpdateReq;
import cn.mirevo.teach.assistant.stuclient.rsp.StuNoteDetailRsp;
import cn.mirevo.teach.assistant.stuclient.rsp.StuNoteListRspObj;
import cn.mirevo.teach.assistant.stuclient.service.StuNoteService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.StudentLoginUtils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class StuNoteServiceTest extends TeachTestBase {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private StuNoteService stuNoteService;
    @Autowired
    private TeachCommentMapper teachCommentMapper;

    /**
     * Both login holders are cleared after every test, so a student or teacher made current in one
     * test is not still current in the next.
     */
    @AfterEach
    void logout() {
        StudentLoginUtils.setCurrentStudent(null);
        LoginUtils.setCurrentUser(null);
    }

    /**
     * A null id asks for a new note, as the first test shows. Every note gets the same image URL,
     * so the detail check can compare against that one value.
     */
    private StuNoteUpdateReq note(Long id, String text, String date) {
        StuNoteUpdateReq req = new StuNoteUpdateReq();
        req.setId(id);
        req.setNoteStr(text);
        req.setUrls("http://127.0.0.1/n.png");
        req.setNoteDate(date);
        return req;
    }

    /**
     * Both ends of the range are inclusive: a query from March 1 returns the March 1 note. The
     * other part of the response, the dates that have notes, is dropped here.
     */
    private List<StuNoteDetailDto> notes(String start, String end) {
        StuNoteListReq req = new StuNoteListReq();
        req.setStartDate(start);
        req.setEndDate(end);
        return stuNoteService.getStuNoteList(req).getNotesList();
    }

    @Test
    void notesAreAddedUpdatedListedAndDeleted() {
        StudentFixture f = new StudentFixture(ctx);
        f.login(f.student1);
        // Student1 saves three notes on three different days; two of them fall in March.
        stuNoteService.updateStuNote(note(null, "三月一日", "2024-03-01"));
        stuNoteService.updateStuNote(note(null, "三月五日", "2024-03-05"));
        stuNoteService.updateStuNote(note(null, "四月", "2024-04-02"));

        List<StuNoteDetailDto> march = notes("2024-03-01", "2024-03-31");
        // Results come back by date ascending, March 1 before March 5, and the April 2 note falls
        // outside the range.
        assertThat(march).extracting(StuNoteDetailDto::getNoteStr, StuNoteDetailDto::getNoteDate)
                .containsExactly(tuple("三月一日", LocalDate.of(2024, 3, 1)), tuple("三月五日", LocalDate.of(2024, 3, 5)));
        // A day with no note still returns every date on which this student has a note, all three
        // of them. The date list is therefore not limited by the requested range.
        StuNoteListReq all = new StuNoteListReq();
        all.setStartDate("2024-03-02");
        all.setEndDate("2024-03-02");
        StuNoteListRspObj none = stuNoteService.getStuNoteList(all);
        assertThat(none.getNotesList()).isEmpty();
        assertThat(none.getNoteDate()).containsExactly(LocalDate.of(2024, 3, 1), LocalDate.of(2024, 3, 5),
                LocalDate.of(2024, 4, 2));

        // an update changes the text, not the date; an id of another student makes a new note
        Long id = march.get(0).getId();
        stuNoteService.updateStuNote(note(id, "改过", "2024-05-01"));
        StuNoteDetailReq detailReq = new StuNoteDetailReq();
        detailReq.setId(id);
        StuNoteDetailRsp detail = stuNoteService.queryStuNoteDetail(detailReq);
        assertThat(detail.getNoteStr()).isEqualTo("改过");
        assertThat(detail.getUrls()).isEqualTo("http://127.0.0.1/n.png");
        // The note is still found under March 1, not May 1, and it carries its new text.
        assertThat(notes("2024-03-01", "2024-03-01")).extracting(StuNoteDetailDto::getNoteStr).containsExactly("改过");

        // Student2 cannot see student1's note: the detail comes back with a null id instead of
        // throwing.
        f.login(f.student2);
        assertThat(stuNoteService.queryStuNoteDetail(detailReq).getId()).isNull();
        stuNoteService.updateStuNote(note(id, "乙的", "2024-03-01"));
        assertThat(notes("2024-03-01", "2024-03-01")).extracting(StuNoteDetailDto::getNoteStr).containsExactly("乙的");
        // Student2 deleting student1's note id leaves that note in place, as the size check after
        // logging back in as student1 shows.
        StuNoteDelReq del = new StuNoteDelReq();
        del.setId(id);
        stuNoteService.delStuNote(del);

        f.login(f.student1);
        assertThat(notes("2024-03-01", "2024-03-01")).hasSize(1);
        // The owner's delete does remove the note. That leaves only the March 5 note in March and
        // a detail with null text.
        stuNoteService.delStuNote(del);
        assertThat(notes("2024-03-01", "2024-03-31")).extracting(StuNoteDetailDto::getNoteStr).containsExactly("三月五日");
        assertThat(stuNoteService.queryStuNoteDetail(detailReq).getNoteStr()).isNull();

        // A delete request with no id is rejected with an exception, not ignored.
        assertThatThrownBy(() -> stuNoteService.delStuNote(new StuNoteDelReq())).hasMessageContaining("id不能为空");
    }

    @Test
    void teachersCommentAndSeeTheClassNotesOfADay() {
        StudentFixture f = new StudentFixture(ctx);
        f.login(f.student1);
        stuNoteService.updateStuNote(note(null, "今天的", "2024-06-01"));
        Long noteId = notes("2024-06-01", "2024-06-01").get(0).getId();

        // The teacher login is set through LoginUtils while student1 stays logged in. The stored
        // comment takes user id 7 and the business from this teacher.
        CurrentUserInfo teacher = new CurrentUserInfo();
        teacher.setId(7L);
        teacher.setBizId(f.bizId);
        LoginUtils.setCurrentUser(teacher);
        NoteCommentReq comment = new NoteCommentReq();
        comment.setNoteId(noteId);
        comment.setCommentStr("写得好");
        stuNoteService.addComment(comment);
        assertThat(teachCommentMapper.selectList(new LambdaQueryWrapper<TeachComment>().eq(TeachComment::getNoteId, noteId)))
                .extracting(TeachComment::getCommentStr, TeachComment::getUserId, TeachComment::getBizId)
                .containsExactly(tuple("写得好", 7L, f.bizId));

        StuNoteClassReq req = new StuNoteClassReq();
        req.setClassCode(f.classNum);
        req.setNoteDate("2024-06-01");
        req.setPageDto(new PageDto());
        // Status 0 returns every class member. Student1 has a note, so status 1 and its text;
        // student2 has none, so status 0 and null text.
        req.setStatus(0);
        assertThat(stuNoteService.queryStuNoteClass(req))
                .extracting(StuNoteDetailDto::getUserId, StuNoteDetailDto::getStatus, StuNoteDetailDto::getNoteStr)
                .containsExactlyInAnyOrder(tuple(f.student1, 1L, "今天的"), tuple(f.student2, 0L, null));
        // Status 1 keeps only the students who wrote a note that day.
        req.setStatus(1);
        assertThat(stuNoteService.queryStuNoteClass(req)).extracting(StuNoteDetailDto::getUserId)
                .containsExactly(f.student1);
        // Status 2 keeps only the students without a note, and each row carries the student's
        // name, here 乙 followed by the fixture tag.
        req.setStatus(2);
        assertThat(stuNoteService.queryStuNoteClass(req)).extracting(StuNoteDetailDto::getUserId,
                StuNoteDetailDto::getUserName).containsExactly(tuple(f.student2, "乙" + f.tag));

        // An unknown class code fails with a business exception rather than returning an empty
        // list.
        req.setClassCode("none" + f.tag);
        assertThatThrownBy(() -> stuNoteService.queryStuNoteClass(req)).isInstanceOf(BusinessException.class)
                .hasMessageContaining("查询不到班级信息");
    }

    @Test
    void theClassNotesOfADayShowTheLatestNoteOfAStudentWithTwo() {
        StudentFixture f = new StudentFixture(ctx);
        f.login(f.student1);
        stuNoteService.updateStuNote(note(null, "上午的", "2024-06-03"));
        stuNoteService.updateStuNote(note(null, "下午的", "2024-06-03"));
        assertThat(notes("2024-06-03", "2024-06-03")).hasSize(2);

        // Only the business is set on this teacher, with no id and, below, no page; the class
        // query still answers.
        CurrentUserInfo teacher = new CurrentUserInfo();
        teacher.setBizId(f.bizId);
        LoginUtils.setCurrentUser(teacher);
        StuNoteClassReq req = new StuNoteClassReq();
        req.setClassCode(f.classNum);
        req.setNoteDate("2024-06-03");
        req.setStatus(0);
        // Of student1's two notes that day, the one saved second is shown, and student2 still
        // appears without a note.
        assertThat(stuNoteService.queryStuNoteClass(req))
                .extracting(StuNoteDetailDto::getUserId, StuNoteDetailDto::getStatus, StuNoteDetailDto::getNoteStr)
                .containsExactlyInAnyOrder(tuple(f.student1, 1L, "下午的"), tuple(f.student2, 0L, null));
    }
}
