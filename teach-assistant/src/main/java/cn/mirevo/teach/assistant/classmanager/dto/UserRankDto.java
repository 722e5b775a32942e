package cn.mirevo.teach.assistant.classmanager.dto;

import lombok.Data;

/**
 * @className:UserRankDto
 * @description: 学员完成题数及排名
 */
@Data
public class UserRankDto {

    /**
     * 学员id
     */
    private Long userId;

    /**
     * 完成题数
     */
    private Integer finishCount;

    /**
     * 排名
     */
    private Integer rank;
}
