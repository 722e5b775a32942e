package cn.mirevo.teach.assistant.classmanager.dto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * @className:RankUpdateReq
 */
@Data
public class RankUpdateReq {

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 用户Id
     */
    private Set<Long> userIds;

    /**
     * 业务id
     */
    private List<Long> bizIds;

    /**
     * 是否全部业务
     */
    private Integer isAllBiz;
}
