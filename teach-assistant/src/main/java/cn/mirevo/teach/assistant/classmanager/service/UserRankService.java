package cn.mirevo.teach.assistant.classmanager.service;

import cn.mirevo.teach.assistant.classmanager.dto.RankUpdateReq;

/**
 * 描述: 用户排名相关service定义
 */
public interface UserRankService {

    /**
     * 更新用户排名
     *
     * @param rankUpdateReq 排名更新入参
     */
    void updateUserRank(RankUpdateReq rankUpdateReq);

    /**
     * 更新刷新排名日志
     *
     * @param rankUpdateReq 刷新排名入参
     */
    void refreshRankLogTask(RankUpdateReq rankUpdateReq);

    /**
     * 清除排名日志表
     */
    void clearRankLogJob();



    /**
     * 用户排名更新定时任务
     *
     * @param rankUpdateReq 排名更新入参
     */
    void updateUserRankTask(RankUpdateReq rankUpdateReq);
}
