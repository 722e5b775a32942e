package cn.mirevo.teach.assistant.stuclient.service;

import cn.mirevo.teach.assistant.dao.dto.StuNoteDetailDto;
import cn.mirevo.teach.assistant.stuclient.req.NoteCommentReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteClassReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteDelReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteDetailReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteListReq;
import cn.mirevo.teach.assistant.stuclient.req.StuNoteUpdateReq;
import cn.mirevo.teach.assistant.stuclient.rsp.StuNoteDetailRsp;
import cn.mirevo.teach.assistant.stuclient.rsp.StuNoteListRspObj;

import java.util.List;

/**
 * 学习笔记相关
 */
public interface StuNoteService {

    /**
     * 根据id删除学习笔记
     * @param req StuNoteDelReq
     */
    void delStuNote(StuNoteDelReq req);

    /**
     * 新增或更新学习笔记
     * @param req StuNoteUpdateReq
     */
    void updateStuNote(StuNoteUpdateReq req);

    /**
     * 添加评论/点评
     * @param req NoteCommentReq
     */
    void addComment(NoteCommentReq req);

    /**
     * 笔记时间区间查询
     * @param req StuNoteListReq
     * @return StuNoteListRspObj
     */
    StuNoteListRspObj getStuNoteList(StuNoteListReq req);

    /**
     * 笔记详情不包含评论
     * @param req StuNoteDetailReq
     * @return StuNoteDetailRsp
     */
    StuNoteDetailRsp queryStuNoteDetail(StuNoteDetailReq req);

    /**
     * 查询班级学员某天的笔记情况
     * 有两种 有或者没有 两种都带上学生信息 未创建的笔记不带笔记内容返回
     * @param req StuNoteClassReq
     * @return List
     */
    List<StuNoteDetailDto> queryStuNoteClass(StuNoteClassReq req);
}
