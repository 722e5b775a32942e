/*
 * Holds the criteria for a question search as a Lombok data object: text queries, id and number
 * sets to match or exclude, type and difficulty filters, paging and sort.
 */
package cn.mirevo.teach.assistant.questions.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Collection;
import java.util.List;
import java.util.Set;

@Data
public class QuestionEsQuery {

    private Boolean enabled;

    private String descriptionQuery;

    private String stuDescQuery;

    private Set<Long> acknowledgeIds;

    private Set<Long> sourceExamIds;

    private List<Integer> questionsTypes;

    private List<String> difficultyQuerys;

    private Set<String> excludeQuestionsNums;

    private Collection<String> questionsNums;

    private Collection<Long> questionsIds;

    /**
     * The only field with a preset value: it stays true unless a caller sets it, while every other
     * field starts null.
     */
    private boolean examMode = true;

    private PageDto pageDto;

    private Integer sort;

    private String num;
}
