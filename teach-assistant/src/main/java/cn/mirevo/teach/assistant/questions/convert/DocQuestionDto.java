/*
 * Lombok @Data holder for one question entry: publictype, publicstem, stem, option texts and seq.
 */
package cn.mirevo.teach.assistant.questions.convert;

import java.util.List;

import lombok.Data;

@Data
public class DocQuestionDto {

	private String publictype;
	private String publicstem;
	private String stem;
	private List<String> option;
	private Integer seq;

}
