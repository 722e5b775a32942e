/*
 * Lombok @Data filter for one business and one class, plus sets of exam ids and user ids.
 */
package cn.mirevo.teach.assistant.dao.dto;

import lombok.Data;

import java.util.Set;

@Data
public class UserKnowQueryParams {

    private Long bizId;
    private Long classId;
    private Set<Long> classExamIds;
    private Set<Long> userIds;

}
