/*
 * Serves study notes to the logged-in student, and lets the logged-in staff user add comments and
 * view one class's notes for a day. Each method first resolves the caller, a student through
 * StudentLoginUtils or staff through LoginUtils. When no one is logged in it logs the fact and
 * returns, or returns null when it has a return type. The caller's bizId and id are passed into
 * every note lookup. Deleting sets a flag on the note instead of removing the row. The class view
 * merges the trade class service's paged roster with the note rows stored for a single date.
 */
package cn.mirevo.teach.assistant.stuclient.service.impl;

import cn.mirevo.teach.assistant.dao.dto.StuNoteDetailDto;
import cn.mirevo.teach.assistant.dao.entity.StuNote;
import cn.mirevo.teach.assistant.dao.entity.TeachComment;
import cn.mirevo.teach.assistant.dao.mapper.StuNoteMapper;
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
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.StudentLoginUtils;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StuInfoResp;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.service.TradeClassService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StuNoteServiceImpl implements StuNoteService {

    private static final Logger log = LoggerFactory.getLogger(StuNoteServiceImpl.class);
    
    @Autowired
    private StuNoteMapper stuNoteMapper;

    @Autowired
    private TeachCommentMapper teachCommentMapper;

    /**
     * Resolves class codes to ids and pages class rosters; only queryStuNoteClass uses it.
     */
    @Autowired
    private TradeClassService tradeClassService;

    /**
     * 删除学习笔记功能 不是原数据删除 更新状态
     * @param req StuNoteDelReq
     */
    @Override
    public void delStuNote(StuNoteDelReq req) {
        log.info("delStuNote req: {}",req);
        // Only this method validates its request; the other methods here use request fields as
        // given.
        req.validate();
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (Objects.isNull(userInfo)) {
            log.info("delStuNote userInfo is null");
            return;
        }
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("delStuNote get bizId: {}, userId: {}", bizId, userId);
        // The lookup is scoped by bizId and userId, so an unknown id or another user's note yields
        // null and the method ends without an error.
        StuNote note = stuNoteMapper.queryStuNoteById(bizId, userId, req.getId());
        if (Objects.nonNull(note)) {
            // Soft delete: the flag is set on the loaded entity and the whole entity is written
            // back through updateById.
            note.setIsDeleted(1);
            stuNoteMapper.updateById(note);
        }
    }

    /**
     * 添加和修改的实现逻辑 如果存在数据 则更新  不存在数据 则插入
     * @param req StuNoteUpdateReq
     */
    @Override
    public void updateStuNote(StuNoteUpdateReq req) {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (Objects.isNull(userInfo)) {
            log.info("StuNoteUpdateReq userInfo is null");
            return;
        }
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("StuNoteUpdateReq get bizId: {}, userId: {}", bizId, userId);
        /**
         * 这里要看下有没有学习笔记 如果有 直接更新内容就行
         */
        Long noteId = req.getId();
        // A null id, or an id that does not match one of the caller's notes, falls into the insert
        // branch and creates a new note instead of failing.
        StuNote stuNote = stuNoteMapper.queryStuNoteById(bizId, userId, noteId);
        if (Objects.isNull(stuNote)) {
            stuNote = new StuNote();
            stuNote.setBizId(bizId);
            stuNote.setUserId(userId);
            stuNote.setNoteStr(req.getNoteStr());
            stuNote.setUrls(req.getUrls());
            stuNote.setCreateBy(userId);
            stuNote.setCreateTime(LocalDateTime.now());
            // LocalDate.parse expects ISO yyyy-MM-dd text and throws DateTimeParseException
            // otherwise. The date is set only on insert, so an update never moves a note to
            // another day.
            stuNote.setNoteDate(LocalDate.parse(req.getNoteDate()));
            stuNote.setUpdateBy(userId);
            stuNote.setUpdateTime(LocalDateTime.now());
            stuNoteMapper.insert(stuNote);
        } else {
            // The update branch changes only the text, urls and update audit fields; noteDate,
            // owner and createTime keep their stored values.
            stuNote.setNoteStr(req.getNoteStr());
            stuNote.setUrls(req.getUrls());
            stuNote.setUpdateBy(userId);
            stuNote.setUpdateTime(LocalDateTime.now());
            stuNoteMapper.updateById(stuNote);
        }
    }

    @Override
    public void addComment(NoteCommentReq req) {
        // This uses the staff login rather than the student login, so the comment is stored under
        // the staff user's id. The noteId is stored as given, without loading the note.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (Objects.isNull(userInfo)) {
            log.info("addComment userInfo is null");
            return;
        }
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        log.info("addComment get bizId: {}, userId: {}", bizId, userId);

        TeachComment teachComment = new TeachComment();
        teachComment.setBizId(bizId);
        teachComment.setUserId(userId);
        teachComment.setNoteId(req.getNoteId());
        teachComment.setCommentStr(req.getCommentStr());
        teachComment.setCreateBy(userId);
        teachComment.setCreateTime(LocalDateTime.now());
        teachComment.setUpdateBy(userId);
        teachComment.setUpdateTime(LocalDateTime.now());
        teachCommentMapper.insert(teachComment);
    }

    @Override
    public StuNoteListRspObj getStuNoteList(StuNoteListReq req) {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (Objects.isNull(userInfo)) {
            log.info("getStuNoteList userInfo is null");
            return null;
        }
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        // Both bounds must be ISO dates; a malformed or null value throws before any query runs.
        LocalDate start = LocalDate.parse(req.getStartDate());
        LocalDate end = LocalDate.parse(req.getEndDate());
        List<StuNoteDetailDto> stuNoteDetailDtoList = stuNoteMapper.queryNotesBy(bizId, userId, start, end);
        // The note dates are fetched for the whole bizId and userId pair without the start and end
        // bounds, while notesList holds only the requested range.
        List<LocalDate> stuNoteDates = stuNoteMapper.queryNotesDate(bizId, userId);
        StuNoteListRspObj stuNoteListRspObj = new StuNoteListRspObj();
        stuNoteListRspObj.setNoteDate(stuNoteDates);
        stuNoteListRspObj.setNotesList(stuNoteDetailDtoList);
        return stuNoteListRspObj;
    }

    /**
     * 查询当前学员的笔记详情 笔记不存在时返回空对象
     * @param req StuNoteDetailReq
     * @return StuNoteDetailRsp
     */
    @Override
    public StuNoteDetailRsp queryStuNoteDetail(StuNoteDetailReq req) {
        CurrentStudentInfo userInfo = StudentLoginUtils.getCurrentStudent();
        if (Objects.isNull(userInfo)) {
            log.info("getStuNoteList userInfo is null");
            return null;
        }
        long bizId = userInfo.getBizId();
        long userId = userInfo.getId();
        Long noteId = req.getId();
        // When no note matches, an empty response object with every field null is returned instead
        // of null.
        StuNote stuNote = stuNoteMapper.queryStuNoteById(bizId, userId, noteId);
        StuNoteDetailRsp stuNoteDetailRsp = new StuNoteDetailRsp();
        if (Objects.nonNull(stuNote)) {
            stuNoteDetailRsp.setId(stuNote.getId());
            stuNoteDetailRsp.setNoteStr(stuNote.getNoteStr());
            stuNoteDetailRsp.setUrls(stuNote.getUrls());
            stuNoteDetailRsp.setUpdateTime(stuNote.getUpdateTime());
        }
        return stuNoteDetailRsp;
    }

    /**
     * 实时查询班级学员当天的笔记 按状态过滤 有笔记的状态为1 无笔记的状态为0
     */
    @Override
    public List<StuNoteDetailDto> queryStuNoteClass(StuNoteClassReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (Objects.isNull(userInfo)) {
            log.info("queryStuNoteClass userInfo is null");
            return null;
        }
        long bizId = userInfo.getBizId();
        LocalDate noteDate = LocalDate.parse(req.getNoteDate());
        // Status drives the filter below: 1 keeps only students with a note, 2 only students
        // without one, and any other value keeps both.
        int status = req.getStatus();
        String classCode = req.getClassCode();
        // The class code is mapped to a class id; an empty map ends the request with a
        // BusinessException.
        Map<String, Long> classNumIdMap = tradeClassService.getIdByNum(Lists.newArrayList(classCode));
        if (MapUtils.isEmpty(classNumIdMap)) {
            log.info("queryStuNoteClass: 查询不到对应的班级, bizId:{},classCode:{}", bizId, classCode);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "查询不到班级信息");
        }
        Long classId = classNumIdMap.get(req.getClassCode());
        StudentQueryReq studentQueryReq = new StudentQueryReq();
        studentQueryReq.setBizId(bizId);
        studentQueryReq.setClassId(classId);
        // The roster is paged, so the result covers only the students on the requested page, not
        // the whole class.
        studentQueryReq.setPageDto(req.getPageDto());
        StuInfoResp stuInfoResp = tradeClassService.getStuInfoByClassId(studentQueryReq);
        if (Objects.isNull(stuInfoResp)) {
            log.info("queryStuNoteClass: 无法查询到学员信息，stuInfoResp为null，bizId:{},query:{}", bizId, req.getNoteDate());
            return Collections.emptyList();
        }
        List<StuInfoDto> stuInfoDtoList = stuInfoResp.getStuInfoDtoList();
        if (CollectionUtils.isEmpty(stuInfoDtoList)) {
            log.info("queryStuNoteClass: 无法查询到学员信息，bizId:{},query:{}", bizId, req.getNoteDate());
            return Collections.emptyList();
        }
        // The ids go into a Set, so the returned list follows the set's iteration order rather
        // than the roster order.
        Set<Long> stuIds = stuInfoDtoList.stream().map(StuInfoDto::getId).collect(Collectors.toSet());
        List<StuNoteDetailDto> stuNoteDetailDtos = stuNoteMapper.queryClassStuNotes(bizId, noteDate, stuIds);
        // toMap throws IllegalStateException on duplicate keys, so two roster entries with the
        // same id fail here.
        Map<Long, StuInfoDto> userInfoMap = stuInfoDtoList.stream().collect(Collectors.toMap(StuInfoDto::getId, Functions.identity()));
        // Notes are keyed by userId; two notes for one student on the same date would make toMap
        // throw IllegalStateException.
        Map<Long, StuNoteDetailDto> noteInfoMap = stuNoteDetailDtos.stream().collect(Collectors.toMap(StuNoteDetailDto::getUserId, Functions.identity()));

        // Example: with status 1, a student who has a note gives containsKey true, and 1 != 2
        // keeps the student. A student without a note gives 1 != 1, so that student is dropped.
        // With status 0 both tests pass and everyone is kept.
        return stuIds.stream()
                .filter(stuId -> noteInfoMap.containsKey(stuId) ? status != 2 : status != 1)
                .map(stuId -> {
                    StuNoteDetailDto stuNoteDetailDto;
                    if (noteInfoMap.containsKey(stuId)) {
                        // The DTO returned by the mapper is changed in place and marked 1; a
                        // student without a note gets a fresh DTO marked 0 that carries only
                        // status, userId and userName.
                        stuNoteDetailDto = noteInfoMap.get(stuId);
                        stuNoteDetailDto.setStatus(1L);
                    } else {
                        stuNoteDetailDto = new StuNoteDetailDto();
                        stuNoteDetailDto.setStatus(0L);
                    }
                    // The userId and name come from the roster entry, so both kinds of row carry
                    // the student's details in the same fields.
                    stuNoteDetailDto.setUserId(userInfoMap.get(stuId).getId());
                    stuNoteDetailDto.setUserName(userInfoMap.get(stuId).getName());
                    return stuNoteDetailDto;
                })
                .collect(Collectors.toList());

    }
}
