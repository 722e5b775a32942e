package cn.mirevo.teach.assistant.questions.req;

import lombok.Data;

import java.util.List;

/**
 * @Description 刷新题目完成率和做错人数
 */
@Data
public class RefreshQuestionFinishAndWrongCountReq {

    /**
     * 选择题目id
     */
    private List<Long> singleChoiceQuestionIds;

    /**
     * 材料题目id
     */
    private List<Long> materialQuestionIds;

    /**
     * 业务id
     */
    private Long bizId;

}
