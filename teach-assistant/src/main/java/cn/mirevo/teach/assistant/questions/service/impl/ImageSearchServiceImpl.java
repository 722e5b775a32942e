/*
 * Wraps the image search SDK Client to register question images, delete them and search by
 * picture. Every call targets the instance named by instanceName, and add and search share one
 * fixed category id. On add, bizId is stored as the integer attribute; search filters on it with
 * int_attr, so hits stay within one bizId. Image URL and parent question number travel in the
 * string attributes and come back on hits. SDK failures are logged and swallowed, so callers only
 * see exceptions from the argument checks.
 */
package cn.mirevo.teach.assistant.questions.service.impl;

import cn.mirevo.teach.assistant.questions.dto.ImgResult;
import cn.mirevo.teach.assistant.questions.dto.SearchImgResult;
import cn.mirevo.teach.assistant.questions.service.ImageSearchService;

import com.aliyun.imagesearch20201214.Client;
import com.aliyun.imagesearch20201214.models.AddImageAdvanceRequest;
import com.aliyun.imagesearch20201214.models.AddImageResponse;
import com.aliyun.imagesearch20201214.models.DeleteImageRequest;
import com.aliyun.imagesearch20201214.models.DeleteImageResponse;
import com.aliyun.imagesearch20201214.models.SearchImageByPicAdvanceRequest;
import com.aliyun.imagesearch20201214.models.SearchImageByPicResponse;
import com.aliyun.imagesearch20201214.models.SearchImageByPicResponseBody;
import com.aliyun.teautil.models.RuntimeOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.utils.JacksonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ImageSearchServiceImpl implements ImageSearchService {

    @Autowired
    private Client client;

    /**
     * Defaults to image5 when imageSearch.instanceName is unset. Add, delete and search must all
     * use the same instance, or deleted and searched images won't match what was added.
     */
    @Value("${imageSearch.instanceName:image5}")
    private String instanceName;

    /**
     * 增加
     *
     * @param bizId
     * @param questionNum
     */
    @Override
    public void add(Long bizId, String questionNum, String parentQuestionNum, String imgName, String imgUrl, Map<String, String> params) {
        log.info("add imageSearch with bizId={},imgName={},imgUrl={},questionNum={},params={}", bizId, imgName, imgUrl, questionNum, params);
        // These checks throw IllegalArgumentException before any remote call. parentQuestionNum is
        // not checked and goes as given into strAttr2.
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(imgName), "imgName 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(imgUrl), "imgUrl 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(questionNum), "questionNum 不能为空");

        AddImageAdvanceRequest request = new AddImageAdvanceRequest();
        request.setInstanceName(instanceName);
        request.setProductId(questionNum);
        request.setPicName(imgName);
        request.setCrop(false);
        // Same constant as searchByImage sets, so added images fall inside that search's category.
        request.setCategoryId(88888888);

        // The long bizId is narrowed to int. For example, 2147483648 wraps to -2147483648, and the
        // int_attr filter built from the full long in searchByImage would then not match it.
        request.setIntAttr(bizId.intValue());
        request.setStrAttr(imgUrl);
        request.setStrAttr2(parentQuestionNum);

        // If opening the URL fails, the error is only logged and the request still goes out with
        // no picture content set.
        InputStream inputStream = null;
        try {
            inputStream = new URL(imgUrl).openStream();
            request.setPicContentObject(inputStream);
        } catch (IOException e) {
            log.error("load img with error", e);
        }
        RuntimeOptions runtimeOptions = new RuntimeOptions();
        // try-with-resources closes the downloaded stream once the upload call returns or throws.
        // A null stream left by a failed download is allowed and is simply not closed.
        try (InputStream picContent = inputStream) {
            AddImageResponse response = client.addImageAdvance(request, runtimeOptions);
            log.info("addImageAdvance with req={}, resp={}", JacksonUtil.obj2Str(request), JacksonUtil.obj2Str(response));
        } catch (Exception e) {
            log.error("call addImageAdvance with error", e);
        }
    }

    /**
     * 删除
     *
     * @param bizId
     * @param questionNum
     */
    @Override
    public void delete(Long bizId, String questionNum, String imgName) {
        // Unlike add, imgName is not checked here, so a blank name is passed into the delete
        // request.
        log.info("delete imageSearch with bizId={},questionNum={}", bizId, questionNum);
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(questionNum), "questionNum 不能为空");
        try {
            DeleteImageRequest request = new DeleteImageRequest();
            request.setInstanceName(instanceName);
            request.setPicName(imgName);
            request.setProductId(questionNum);
            DeleteImageResponse response = client.deleteImage(request);
            log.info("deleteImage with req={}, resp={}", JacksonUtil.obj2Str(request), JacksonUtil.obj2Str(response));
        } catch (Exception e) {
            log.error("call deleteImage with error", e);
        }
    }

    /**
     * 图片搜索
     *
     * @param bizId
     * @param inputStream
     * @param pageSize
     * @param start
     * @return
     */
    @Override
    public SearchImgResult searchByImage(Long bizId, InputStream inputStream, Integer pageSize, Integer start) {
        log.info("searchByImage with bizId={},start={},pageSize={}", bizId, start, pageSize);
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId 不能为空");
        Preconditions.checkArgument(Objects.nonNull(inputStream), "imgUrl 不能为空");
        // This starts empty and is returned as it is on a null or non-200 response or on any
        // exception.
        SearchImgResult result = new SearchImgResult();
        try {
            SearchImageByPicAdvanceRequest searchImageByPicRequest = new SearchImageByPicAdvanceRequest();
            searchImageByPicRequest.setInstanceName(instanceName);
            searchImageByPicRequest.setCategoryId(88888888);
            searchImageByPicRequest.setCrop(false);
            // Nulls for pageSize or start are passed through unchecked.
            searchImageByPicRequest.setNum(pageSize);
            searchImageByPicRequest.setStart(start);
            // For example, bizId 12 gives the filter int_attr=12, which limits hits to images
            // whose intAttr was set to 12 in add.
            searchImageByPicRequest.setFilter("int_attr=" + bizId);
            searchImageByPicRequest.setPicContentObject(inputStream);

            RuntimeOptions runtimeObject = new RuntimeOptions();
            SearchImageByPicResponse searchImageByPicResponse = client.searchImageByPicAdvance(searchImageByPicRequest, runtimeObject);
            if (Objects.isNull(searchImageByPicResponse) || !Objects.equals(searchImageByPicResponse.getStatusCode(), 200)) {
                log.error("查询imageService失败,response:{}", searchImageByPicResponse);
                return result;
            }
            // A null body or auctions list throws inside the try and ends in the catch, so the
            // empty result is returned.
            List<SearchImageByPicResponseBody.SearchImageByPicResponseBodyAuctions> auctions = searchImageByPicResponse.getBody().getAuctions();
            log.info("searchByImage with result={}", JacksonUtil.obj2Str(searchImageByPicResponse.getBody()));
            List<ImgResult> list = Lists.newArrayList();
            for (SearchImageByPicResponseBody.SearchImageByPicResponseBodyAuctions auction : auctions) {
                // Hits scoring below 0.85 are dropped, so 0.84 is skipped and 0.85 kept. A null
                // score throws here, and no partial list is set on the result.
                if (auction.getScore().compareTo(0.85F) < 0) {
                    continue;
                }
                ImgResult item = new ImgResult();
                item.setScore(auction.getScore());
                item.setQuestionNum(auction.getProductId());
                item.setImgUrl(auction.getStrAttr());
                item.setParentQuestionNum(auction.getStrAttr2());
                // intAttr is widened back to long, mirroring the int narrowing in add.
                item.setBizId((long) auction.getIntAttr());
                list.add(item);
            }
            result.setList(list);
            // Counts only the kept hits of this page, not a service-side total.
            result.setTotalSize(list.size());

            // Logs the raw hit count from before the score filter, which can exceed totalSize.
            log.info("searchByImage with req={}, respSize={}", JacksonUtil.obj2Str(searchImageByPicRequest), searchImageByPicResponse.getStatusCode() == 200 ? CollectionUtils.size(searchImageByPicResponse.getBody().getAuctions()) : 0);
        } catch (Exception e) {
            log.error("call searchByImage with error", e);
        }
        return result;
    }
}
