package cn.mirevo.teach.assistant.classmanager.service;

import cn.mirevo.teach.assistant.classmanager.dto.ExamAnswerImportResp;
import cn.mirevo.teach.assistant.classmanager.dto.OrderJoinClassDto;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamAddReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamDetailReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamListReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassExamUpdatePublicExplanationStatusReq;
import cn.mirevo.teach.assistant.classmanager.req.TeacherHandleReq;
import cn.mirevo.teach.assistant.classmanager.resp.ClassExamListResp;
import cn.mirevo.teach.assistant.classmanager.resp.ClassExamStuDetailResp;
import cn.mirevo.teach.assistant.exampaper.rsp.ExamUsageListRsp;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * Contract for class exam operations. Callers pass request objects, and list results come back as
 * lists.
 */
public interface ClassExamService {

    /**
     * 添加班级考试
     */
    void add(ClassExamAddReq req);

    /**
     * 班级考试列表
     */
    List<ClassExamListResp> list(ClassExamListReq req);

    /**
     * 更新班级考试静态id
     */
    void updateStatic(Long bizId, Collection<Long> classExamIds);

    /**
     * 更新考试公开讲解配置
     */
    void updatePublicExplanationStatus(ClassExamUpdatePublicExplanationStatusReq req);

    /**
     * 老师备注
     */
    void teacherRemark(TeacherHandleReq req);

    /**
     * 老师star
     *
     */
    void teacherStar(TeacherHandleReq req);

    /**
     * 老师查询当前题目状态
     */
    TeacherHandleReq classExamTeacherHandleDetail(TeacherHandleReq req);

    /**
     * 班级考试学员详情
     */
    ClassExamStuDetailResp classExamStuDetail(ClassExamDetailReq req);

    /**
     * 考试批量补录信息
     *
     * @param inputStream 文件输入流
     * @param num         班级考试编号
     */
    ExamAnswerImportResp importExcel(InputStream inputStream, String num);

    /**
     * 刷新班级下的考试成绩
     *
     */
    void refreshClassExamScore(Collection<Long> classExamIds);

    /**
     * 处理用户订单关联关系
     *
     */
    void handleOrderJoinClassMsg(OrderJoinClassDto orderJoinClass);

    /**
     * 修复学员考试成绩
     *
     * @param classId 班级ID
     * @param bizId 商户ID
     */
    void fixStudentExamResult(Long classId, Long bizId);

    /**
     * 获取考试练习使用情况树
     */
    List<ExamUsageListRsp> getUsageTree(String classCode);

}
