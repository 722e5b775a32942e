/*
 * Mutable parameter bean whose validate() rejects a missing bizId and treats a zero classId,
 * classExamId or classExamIds entry as unset.
 */
package cn.mirevo.teach.assistant.answer.dto;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;

@ToString
@Setter
@Getter
@EqualsAndHashCode
public class AnswerEsParams {
    private Long bizId;
    private Long classId;
    private Long classExamId;
    private Long examId;
    private Set<Long> knowledgeIds;
    private Set<Long> questionIds;
    private Set<Long> classExamIds;
    private Set<Long> userIds;

    /**
     * Throws IllegalArgumentException when bizId is null; otherwise it rewrites this object in
     * place, turning zero ids into null and dropping zeros from classExamIds, so {0, 5} becomes
     * {5}.
     */
    public void validate() {
        Preconditions.checkArgument(bizId!=null, "bizId不能为空");
        if (Objects.equals(0L, classExamId)) {
            classExamId = null;
        }
        if (Objects.equals(0L, classId)) {
            classId = null;
        }
        if (CollectionUtils.isNotEmpty(classExamIds)) {
            // The filtered set replaces the original, so a set holding only 0 ends up empty rather
            // than null.
            classExamIds = classExamIds.stream().filter(a -> !Objects.equals(0L, a)).collect(Collectors.toSet());
        }
    }
}
