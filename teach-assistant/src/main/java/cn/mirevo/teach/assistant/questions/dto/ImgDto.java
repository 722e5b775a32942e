/*
 * Image src and alt text, each initialised to an empty string.
 */
package cn.mirevo.teach.assistant.questions.dto;

import lombok.Data;

@Data
public class ImgDto {
    private String src = "";

    private String alt = "";
}
