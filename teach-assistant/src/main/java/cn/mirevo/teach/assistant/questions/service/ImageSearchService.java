/*
 * Declares the image search contract for questions: registering a question image, removing it, and
 * searching questions by an uploaded picture with paging, each call carrying a bizId.
 */
package cn.mirevo.teach.assistant.questions.service;

import cn.mirevo.teach.assistant.questions.dto.SearchImgResult;

import java.io.InputStream;
import java.util.Map;

public interface ImageSearchService {

    /**
     * 添加以图搜题图片
     *
     * @param bizId       学员对应的场景id
     * @param questionNum
     */
    void add(Long bizId, String questionNum, String parentQuestionNum, String imgName, String imgUrl, Map<String, String> params);

    /**
     * 删除
     *
     * @param bizId
     * @param questionNum
     */
    void delete(Long bizId, String questionNum, String imgName);

    /**
     * In the implementation, pageSize and start are passed through as the hit count and offset of
     * the remote search, and only hits with a high enough score are returned.
     */
    SearchImgResult searchByImage(Long bizId, InputStream inputStream, Integer pageSize, Integer start);
}
