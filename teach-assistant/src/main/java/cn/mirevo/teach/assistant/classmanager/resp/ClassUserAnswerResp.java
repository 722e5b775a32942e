/*
 * Holds one user's completion counts, ranks and knowledge list as a response object; Lombok @Data
 * generates its accessors, equals, hashCode and toString.
 */
package cn.mirevo.teach.assistant.classmanager.resp;

import cn.mirevo.teach.common.resp.ClassKnowledgeDto;

import com.google.common.collect.Lists;

import lombok.Data;

import java.util.List;

@Data
public class ClassUserAnswerResp {

    private String userNum;
    private String userName;
    private String userMobile;
    private Integer finishCount;
    private Integer finishTotalCount;
    private Integer finishClassRank;
    private Integer finishTotalRank;
    private Integer classTotalRank;
    /**
     * Starts as an empty list, not null, unless a setter replaces it.
     */
    private List<ClassKnowledgeDto> knowledgeList = Lists.newArrayList();

}
