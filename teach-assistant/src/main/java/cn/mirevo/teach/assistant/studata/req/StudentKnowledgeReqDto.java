package cn.mirevo.teach.assistant.studata.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * One student's accuracy on the children of one knowledge point, optionally within a time range.
 */
@Data
public class StudentKnowledgeReqDto {

    /**
     * 学员id
     */
    private Long studentId;

    /**
     * 知识点编号
     */
    private String knowledgeNum;

    /**
     * Optional bounds. validate leaves them unchecked, and they pass unchanged into the accuracy
     * query.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Requires the student id and the knowledge number; the dates may be null.
     */
    public void validate() {
        // checkArgument throws IllegalArgumentException carrying the given message.
        Preconditions.checkArgument(Objects.nonNull(studentId), "studentId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(knowledgeNum), "knowledgeNum不能为空");
    }
}
