/*
 * Serializable tree of an exam's layout: the exam holds parts, each part holds sections, and each
 * section holds questions. Every level carries its own number, and parts, sections and questions
 * each carry a seq.
 */
package cn.mirevo.teach.assistant.exampaper.rsp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 试卷结构: 部分、节及每道题的序号、题型和选项个数
 */
@Data
public class ExamStructureResp implements Serializable {
    private String num;
    private String name;
    private Integer publicExplanationStatus;
    private List<Part> parts;

    /**
     * The nested classes are Serializable too, so the whole tree serializes along with the
     * response.
     */
    @Data
    public static class Part implements Serializable {
        private String num;
        private String name;
        private Integer seq;
        private List<Section> sections;
    }

    @Data
    public static class Section implements Serializable {
        private String num;
        private String name;
        private Integer seq;
        private List<Question> questions;
    }

    @Data
    public static class Question implements Serializable {
        private String num;
        private Integer seq;
        private Integer type;
        /**
         * 选项个数
         */
        private Integer optionSize;
    }
}
