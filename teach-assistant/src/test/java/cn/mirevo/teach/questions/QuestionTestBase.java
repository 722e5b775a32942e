/*
 * Sets up a business of its own for each question test and builds the requests the tests send.
 * signInNewBusiness inserts a business row directly and puts a teacher of that business into
 * LoginUtils. It then adds knowledge points and one question source through the services; these
 * requests carry no business id, and the new rows are found afterwards by bizId. item, single and
 * material build question requests that refer to those points and that source, and picture and
 * storePicture make PNG images for picture search. Each sign-in replaces bizId, userId, knowledge
 * and source.
 */
package cn.mirevo.teach.questions;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeAddReq;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeService;
import cn.mirevo.teach.assistant.questions.dto.QuestionItemDto;
import cn.mirevo.teach.assistant.questions.req.QuestionDto;
import cn.mirevo.teach.assistant.questionsource.req.QuestionSourceAddReq;
import cn.mirevo.teach.assistant.questionsource.service.QuestionSourceService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A teacher signed in to a business of the test's own, with knowledge points and a question
 * source made through the program's services, and the question requests the tests send.
 */
abstract class QuestionTestBase extends TeachTestBase {

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private KnowledgeService knowledgeService;
    @Autowired
    private KnowledgePointMapper knowledgePointMapper;
    @Autowired
    private QuestionSourceService questionSourceService;
    @Autowired
    private QuestionSourceMapper questionSourceMapper;

    protected Long bizId;
    protected Long userId;
    /**
     * Cleared and refilled on each sign-in in the order the names are given, so knowledge.get(i)
     * is the point for the i-th name.
     */
    protected final List<KnowledgePoint> knowledge = new ArrayList<>();
    protected QuestionSource source;

    /** a new business (expiry in the future), its teacher signed in, knowledge points k1..kn and one source */
    protected void signInNewBusiness(String... knowledgeNames) {
        // The nanoTime in base 36 plus a random number below 1000 keeps business numbers and names
        // apart between tests.
        String unique = Long.toString(System.nanoTime(), 36) + new Random().nextInt(1000);
        BusinessCustomer business = new BusinessCustomer();
        business.setNum("qb" + unique);
        business.setName("题库" + unique);
        business.setStatus(1);
        // 86,400,000 ms is one day, so the business expires 365 days from now.
        business.setExpiryDate(new java.util.Date(System.currentTimeMillis() + 86_400_000L * 365));
        business.setIsDel(0);
        businessCustomerMapper.insert(business);
        bizId = business.getId();
        // A random user id from 1,000,000 to 1,999,999.
        userId = 1_000_000L + new Random().nextInt(1_000_000);
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(userId);
        user.setBizId(bizId);
        user.setBusinessCustomerId(bizId);
        user.setChineseName("老师" + unique);
        LoginUtils.setCurrentUser(user);
        LoginUtils.setCurrentUserBusinessCustomerId(bizId);

        knowledge.clear();
        for (String name : knowledgeNames) {
            KnowledgeAddReq req = new KnowledgeAddReq();
            req.setName(name);
            knowledgeService.add(req);
            // Looked up under parent 0, which means the new points are top-level.
            knowledge.add(knowledgePointMapper.selectByPidAndName(bizId, 0L, name));
        }
        QuestionSourceAddReq sourceReq = new QuestionSourceAddReq();
        sourceReq.setType(1);
        sourceReq.setName("真题" + unique);
        questionSourceService.add(sourceReq);
        // The source is looked up by its unique name and type 1.
        source = questionSourceMapper.queryByParam(bizId, sourceReq.getName(), 1);
    }

    protected QuestionItemDto item(String description, String answer, int difficultyType, KnowledgePoint... points) {
        QuestionItemDto item = new QuestionItemDto();
        item.setDescription(description);
        // Three options; the first label holds the description plus 甲, with any double quotes
        // escaped so the JSON stays valid. Giving no points sets an empty number list.
        item.setOptions("[{\"label\":\"<p>" + description.replace("\"", "\\\"") + "甲</p>\"},{\"label\":\"<p>乙</p>\"},{\"label\":\"<p>丙</p>\"}]");
        item.setAnswer(answer);
        item.setExplanation("<p>解析" + description + "</p>");
        item.setDifficultyType(difficultyType);
        List<String> nums = new ArrayList<>();
        for (KnowledgePoint point : points) {
            nums.add(point.getNum());
        }
        item.setAcknowledgeNums(nums);
        return item;
    }

    protected QuestionDto single(QuestionItemDto item) {
        QuestionDto dto = new QuestionDto();
        dto.setType(1);
        dto.setSourceExamNum(source.getNum());
        // A mutable copy, so a test can still change the question list.
        dto.setQuestionList(new ArrayList<>(Arrays.asList(item)));
        return dto;
    }

    protected QuestionDto material(String material, QuestionItemDto... items) {
        QuestionDto dto = new QuestionDto();
        dto.setType(2);
        dto.setMaterial(material);
        dto.setSourceExamNum(source.getNum());
        dto.setQuestionList(new ArrayList<>(Arrays.asList(items)));
        return dto;
    }

    /** a picture of the given shade with a mark, stored in the OSS stand-in; returns its url */
    protected String storePicture(String name, int shade, int mark) throws Exception {
        // The address is the URL prefix from the aliyun.oss.urlPrefix system property, followed by
        // "/question/", the nanoTime and the name, so repeated names do not collide.
        String url = System.getProperty("aliyun.oss.urlPrefix") + "/question/" + System.nanoTime() + name;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(picture(shade, mark));
        }
        // Reading the response code makes the connection send the PUT and finish it before the
        // address is returned.
        connection.getResponseCode();
        return url;
    }

    /**
     * Draws a 160 by 120 grey image of the given shade (0 to 255) with a 50 by 60 box at x = 10 +
     * (mark * 7) % 100; for example mark 1 puts it at 17 and mark 4 at 38. The box is black for an
     * even mark and white for an odd one, so equal arguments redraw the same image.
     */
    protected static byte[] picture(int shade, int mark) throws Exception {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(shade, shade, shade));
        g.fillRect(0, 0, 160, 120);
        g.setColor(mark % 2 == 0 ? Color.BLACK : Color.WHITE);
        g.fillRect(10 + mark * 7 % 100, 10, 50, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
