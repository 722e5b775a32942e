package cn.mirevo.teach.assistant.questions.convert;

import java.util.List;

import lombok.Data;

/**
 * Answer of the document convert service: the items read from one uploaded document, in
 * document order.
 */
@Data
public class DocConvertBaseDto<T> {

	/**
	 * T is chosen where the class is used, and no bound is placed on it here.
	 */
	private List<T> data;

}
