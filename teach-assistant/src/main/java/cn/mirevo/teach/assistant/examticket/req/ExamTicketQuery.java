/*
 * Query for one mock exam's tickets, with a student filter and paging. validate checks only that
 * the exam number is non-blank; studentQuery and pageDto are not checked.
 */
package cn.mirevo.teach.assistant.examticket.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ExamTicketQuery {

  /**
   * 模考编号
   */
  private String classExamNum;

  /**
   * 学生查询字段
   */
  private String studentQuery;

  /**
   * 分页参数
   */
  private PageDto pageDto;

  public void validate() {
    Preconditions.checkArgument(StringUtils.isNotBlank(classExamNum), "classExamNum is null or empty");
  }

}
