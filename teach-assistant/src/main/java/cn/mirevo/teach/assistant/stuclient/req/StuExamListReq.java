package cn.mirevo.teach.assistant.stuclient.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 学生考试列表查询
 */
@Data
public class StuExamListReq {

    /**
     * 考试类型
     */
    private Integer type;

    /**
     * 考试状态
     */
    private Integer status;

    /**
     * 查询条件
     */
    private String query;

    /**
     * 试卷用途编号
     */
    private List<String> usageNums;

    /**
     * 分页信息
     */
    private PageDto pageDto;
}
