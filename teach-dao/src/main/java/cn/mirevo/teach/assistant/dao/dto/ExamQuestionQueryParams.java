/*
 * Business and exam ids plus paging; Lombok @Data generates accessors and equality.
 */
package cn.mirevo.teach.assistant.dao.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class ExamQuestionQueryParams {

    private Long bizId;

    private Long examId;

    private PageDto pageDto;
}
