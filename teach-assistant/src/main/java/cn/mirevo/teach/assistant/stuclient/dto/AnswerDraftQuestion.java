package cn.mirevo.teach.assistant.stuclient.dto;

import lombok.Data;

/**
 * 课后联考答案要本中的单题答案
 *
 */
@Data
public class AnswerDraftQuestion {
}
