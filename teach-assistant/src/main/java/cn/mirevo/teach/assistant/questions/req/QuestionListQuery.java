/*
 * Holds the filter, exclusion, paging and sort fields of a question list request, with accessors
 * generated by Lombok; validate is the only logic, so code that reads sort without calling
 * validate first may get null.
 */
package cn.mirevo.teach.assistant.questions.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * @Description 题目列表查询
 */
@Data
public class QuestionListQuery {

    /**
     * 题目内容
     */
    private String descriptionQuery;

    /**
     * 学生描述关键字
     */
    private String stuDescQuery;

    /**
     * 知识点
     */
    private List<String> acknowledgeNums;

    /**
     * 题目来源类型
     */
    private Set<Integer> sourceTypes;

    /**
     * 来源考试编号
     */
    private List<String> sourceExamNums;

    /**
     * 题目类型
     */
    private List<Integer> questionsTypes;

    /**
     * 题目难度
     */
    private List<String> difficultyQuerys;

    /**
     * 排除的考试
     */
    private List<String> excludeExamNums;

    /**
     * 排除的题目
     */
    private List<String> excludeQuestionsNums;

    /**
     * 排除的试题运用
     */
    private List<String> excludeUsageNums;

    /**
     * 分页
     */
    private PageDto pageDto;

    /**
     * 排序
     */
    private Integer sort;

    /**
     * 标记题目选择使用唯一标识
     */
    private String num;

	/**
	 * 排序为空时默认为0
	 */
	public void validate() {
		// Only a null sort is replaced; any value the caller set, negative numbers included, is
		// kept unchanged, and calling validate again has no further effect.
		if (Objects.isNull(sort)) {
			sort = 0;
		}
	}

}
