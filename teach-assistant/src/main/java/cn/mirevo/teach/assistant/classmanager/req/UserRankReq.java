/*
 * Request for counting finished questions per student in one business, optionally narrowed to a
 * list of students.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * 按学员统计完成题数
 */
@Data
public class UserRankReq {

    private Long bizId;

    /**
     * 为空时统计商户下所有学员
     */
    private List<Long> userIds;

    /**
     * Only bizId is required.
     */
    public void validate() {
        // A null or empty userIds list passes, so the count then covers every student of the
        // business.
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
    }
}
