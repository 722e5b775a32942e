/*
 * Filter and paging criteria for listing exams; the class itself validates nothing, so any field
 * may arrive null.
 */
package cn.mirevo.teach.assistant.exampaper.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class ExamListReq {

    /**
     * 试卷名称
     */
    private String examName;
    /**
     * 类型
     */
    private Integer type;
    /**
     * 用途
     */
    private String usageNum;

    private PageDto pageDto;
    /**
     * 上架状态
     */
    private Integer shelfStatus;
    private String num;


}
