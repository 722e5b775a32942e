/*
 * Tests that push sends one official-account message per call to those of the given students who
 * follow the account, with text built from a MsgContentEnum template and its arguments. When the
 * business has an applet, the message carries its app id and the page path; otherwise both are
 * left unset. Students are inserted straight into trade_student, followers are registered on
 * officialStandIn, and the messages it records are read back per business.
 */
package cn.mirevo.teach.system;

import static org.assertj.core.api.Assertions.assertThat;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.AppletInfo;
import cn.mirevo.teach.assistant.dao.mapper.AppletInfoMapper;
import cn.mirevo.teach.assistant.system.enums.MsgContentEnum;
import cn.mirevo.teach.assistant.system.service.OfficialPushService;

import com.kuaike.scrm.common.service.dto.req.SendOfficialMsgReq;
import com.kuaike.scrm.common.service.stand.ScrmOfficialMsgServiceStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

class OfficialPushServiceTest extends TeachTestBase {

    @Autowired
    private OfficialPushService officialPushService;
    @Autowired
    private ScrmOfficialMsgServiceStandIn officialStandIn;
    @Autowired
    private AppletInfoMapper appletInfoMapper;
    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    @Test
    void pushReachesTheFollowersWithTheMiniProgramPage() {
        // A nanoTime-based business id keeps the students and messages of this test apart from
        // those of other tests.
        long bizId = System.nanoTime();
        String tag = "p" + bizId;
        long follower1 = student(bizId, tag + "a");
        long follower2 = student(bizId, tag + "b");
        long notFollowing = student(bizId, tag + "c");
        // A student with no union id cannot be reached and must be left out of the message.
        long noWeChat = student(bizId, null);
        officialStandIn.addFollowers(Arrays.asList(tag + "a", tag + "b"));
        AppletInfo applet = new AppletInfo();
        applet.setBizId(bizId);
        applet.setAppId("wx" + tag);
        appletInfoMapper.insert(applet);

        // The list mixes two followers, one non-follower, one student without a union id and
        // follower1 a second time; the check below expects exactly the two followers' union ids,
        // so duplicates and the rest are dropped.
        officialPushService.push(bizId, Arrays.asList(follower1, follower2, notFollowing, noWeChat, follower1),
                MsgContentEnum.RANKING_CONTENT_UP, Collections.singletonList(3), "pages/rank/index");

        List<SendOfficialMsgReq> sent = sent(bizId);
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).getUnionIds()).containsExactlyInAnyOrder(tag + "a", tag + "b");
        assertThat(sent.get(0).getMsgType()).isEqualTo(5);
        // The argument 3 fills the count in the ranking template.
        assertThat(sent.get(0).getContent()).isEqualTo("你的排名上升了3位，继续保持哦！");
        assertThat(sent.get(0).getAppId()).isEqualTo("wx" + tag);
        assertThat(sent.get(0).getPagePath()).isEqualTo("pages/rank/index");
    }

    @Test
    void pushWithoutMiniProgramOrFollowers() {
        long bizId = System.nanoTime();
        String tag = "q" + bizId;
        long follower = student(bizId, tag + "a");
        long notFollowing = student(bizId, tag + "b");
        officialStandIn.addFollowers(Collections.singletonList(tag + "a"));

        // no mini program: the message has no app and drops the page
        officialPushService.push(bizId, Arrays.asList(follower, notFollowing),
                MsgContentEnum.ASSIGNMENT_SUBMISSION_CONTENT, Collections.singletonList("2024-06-01 20:00"), "pages/x");
        List<SendOfficialMsgReq> sent = sent(bizId);
        assertThat(sent).hasSize(1);
        // The single text argument is placed after the deadline label of the template.
        assertThat(sent.get(0).getContent()).isEqualTo("交作业咯，截止：2024-06-01 20:00");
        assertThat(sent.get(0).getAppId()).isNull();
        assertThat(sent.get(0).getPagePath()).isNull();

        // nobody follows, or the students are unknown: nothing is sent
        officialPushService.push(bizId, Collections.singletonList(notFollowing),
                MsgContentEnum.TEACHER_FEEDBACK_CONTENT, Collections.emptyList(), null);
        officialPushService.push(bizId, Collections.singletonList(-1L),
                MsgContentEnum.TEACHER_FEEDBACK_CONTENT, Collections.emptyList(), null);
        // The two calls above reach no follower, so the count stays at the one message from the
        // first push.
        assertThat(sent(bizId)).hasSize(1);
    }

    /**
     * officialStandIn keeps the messages of every test, so only those of this business are
     * returned.
     */
    private List<SendOfficialMsgReq> sent(long bizId) {
        return officialStandIn.getSentMessages().stream().filter(m -> Objects.equals(m.getBizId(), bizId))
                .collect(Collectors.toList());
    }

    /**
     * Inserts a student with a unique mobile and returns its id as the largest id in the business,
     * which is the row just added because each test has its own business.
     */
    private long student(long bizId, String unionId) {
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("unionId", unionId)
                .addValue("mobile", String.valueOf(System.nanoTime()));
        jdbc.update("INSERT INTO trade_student (biz_id, mobile, union_id) VALUES (:bizId, :mobile, :unionId)", params);
        return jdbc.queryForObject("SELECT MAX(id) FROM trade_student WHERE biz_id = :bizId", params, Long.class);
    }
}
