/*
 * Lombok @Data holder for one answer entry: seq, stemtype, answer, analy, knowage, plus knowledge
 * id and num lists.
 */
package cn.mirevo.teach.assistant.questions.convert;

import java.util.List;

import lombok.Data;

@Data
public class DocAnswerDto {

	private String stemtype;
	private String answer;
	private String analy;
	private String knowage;
	private Integer seq;
	private List<Long> knowledgeIds;
	private List<String> knowledgeNums;

}
