package cn.mirevo.teach.assistant.questions.dto;

import java.util.List;

import lombok.Data;

/**
 * Result of a search by image: the matches kept and how many they are.
 */
@Data
public class SearchImgResult {

    /**
     * 匹配到的图片
     */
    private List<ImgResult> list;

    /**
     * 匹配数量
     */
    private Integer totalSize;
}
