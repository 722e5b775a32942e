package cn.mirevo.teach.assistant.classmanager.service;

import cn.mirevo.teach.assistant.classmanager.dto.NoticeMessage;
import cn.mirevo.teach.assistant.classmanager.req.ClassListReqDto;
import cn.mirevo.teach.assistant.classmanager.req.RankNoticeReq;
import cn.mirevo.trade.dto.ClassListResp;

import java.util.List;

import org.springframework.scheduling.annotation.Async;

/**
 * <p>
  * 班级信息 服务类
 * </p>
 *
 */
public interface ClassService {

    /**
     * 班级列表
     *
     */
    List<ClassListResp> classList(ClassListReqDto reqDto);

    /**
     * 排名通知
     *
     */
    @Async
    void rankNotice(RankNoticeReq rankNoticeReq);

    /**
     * 处理排名通知消息
     */
    void handleNoticeMsg(NoticeMessage noticeMessage);
}
