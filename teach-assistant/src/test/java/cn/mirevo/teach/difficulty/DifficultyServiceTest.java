/*
 * Checks the per-business difficulty settings. With no stored row, the service reports an answer
 * count of 30 and right-rate bounds of 30 and 70, and splits 0–100 into three typed ranges that
 * map a rate to a label and back. After mod, the stored values replace these defaults. The second
 * case also shows that getLatestAnswerCount and listRange keep the values from the last mod, while
 * query and getDifficultyDegree read the row as it is.
 */
package cn.mirevo.teach.difficulty;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.DifficultyDegree;
import cn.mirevo.teach.assistant.dao.mapper.DifficultyDegreeMapper;
import cn.mirevo.teach.assistant.difficulty.dto.RangeDto;
import cn.mirevo.teach.assistant.difficulty.req.DifficultyModReq;
import cn.mirevo.teach.assistant.difficulty.rsp.DifficultyQueryRsp;
import cn.mirevo.teach.assistant.difficulty.service.DifficultyService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DifficultyServiceTest extends TeachTestBase {

    @Autowired
    private DifficultyService difficultyService;
    @Autowired
    private DifficultyDegreeMapper difficultyDegreeMapper;

    private Long bizId;

    /**
     * Runs before each case, so each one starts with a new business that has no difficulty row;
     * user id 9 is the id that mod later records as creator.
     */
    @BeforeEach
    void login() {
        bizId = newBusinessInForce("难度测试商户");
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(9L);
        user.setBizId(bizId);
        LoginUtils.setCurrentUser(user);
        LoginUtils.setCurrentUserBusinessCustomerId(bizId);
    }

    /**
     * Joins ranges with spaces as "type:symbol left,symbol right", so a whole split compares as
     * one string, e.g. "3:>=0,<30 2:>=30,<=70 1:>70,<=100".
     */
    private static String ranges(List<RangeDto> list) {
        return list.stream().map(DifficultyServiceTest::range).collect(Collectors.joining(" "));
    }

    private static String range(RangeDto r) {
        return r.getDifficultyType() + ":" + r.getLeftSymbol().getSymbol() + r.getLeft() + "," + r.getRightSymbol().getSymbol() + r.getRight();
    }

    /**
     * Fills only the answer count and the two right-count bounds; any validation exception from
     * mod reaches the caller unchanged.
     */
    private void mod(Integer answerCount, Integer min, Integer max) {
        DifficultyModReq req = new DifficultyModReq();
        req.setAnswerCount(answerCount);
        req.setMinRightCount(min);
        req.setMaxRightCount(max);
        difficultyService.mod(req);
    }

    @Test
    void aBusinessWithoutSettingsUsesTheDefaultRanges() {
        DifficultyQueryRsp rsp = difficultyService.query();
        assertThat(rsp.getAnswerCount()).isEqualTo(30);
        assertThat(rsp.getMinRightCount()).isEqualTo(30);
        assertThat(rsp.getMaxRightCount()).isEqualTo(70);
        // A null id shows that, without a row, getDifficultyDegree returns an unsaved default
        // object rather than null.
        assertThat(difficultyService.getDifficultyDegree(bizId).getId()).isNull();
        assertThat(difficultyService.getLatestAnswerCount(bizId)).isEqualTo(30);
        assertThat(ranges(difficultyService.listRange(bizId))).isEqualTo("3:>=0,<30 2:>=30,<=70 1:>70,<=100");

        // Traced against the default bounds 30 and 70: 29.9 is in [0,30), 30 and 70 are both
        // inside the closed middle range, and 70.1 is in (70,100].
        assertThat(difficultyService.numberToString(bizId, new BigDecimal("29.9"))).isEqualTo("难");
        assertThat(difficultyService.numberToString(bizId, new BigDecimal("30"))).isEqualTo("中");
        assertThat(difficultyService.numberToString(bizId, new BigDecimal("70"))).isEqualTo("中");
        assertThat(difficultyService.numberToString(bizId, new BigDecimal("70.1"))).isEqualTo("易");
        assertThat(range(difficultyService.StringToNumber(bizId, "难"))).isEqualTo("3:>=0,<30");
        assertThat(range(difficultyService.StringToNumber(bizId, "中"))).isEqualTo("2:>=30,<=70");
        assertThat(range(difficultyService.StringToNumber(bizId, "易"))).isEqualTo("1:>70,<=100");
        // A label that is not one of the three gives null, not an exception.
        assertThat(difficultyService.StringToNumber(bizId, "很难")).isNull();
    }

    @Test
    void modStoresTheRangesAndEvictsTheCachedOnes() {
        assertThat(ranges(difficultyService.listRange(bizId))).isEqualTo("3:>=0,<30 2:>=30,<=70 1:>70,<=100");
        assertThat(difficultyService.getLatestAnswerCount(bizId)).isEqualTo(30);

        // Bounds 40 and 80 move both inner edges, so 35 now falls in the type 3 range.
        mod(20, 40, 80);
        DifficultyDegree stored = difficultyService.getDifficultyDegree(bizId);
        assertThat(stored.getId()).isNotNull();
        assertThat(stored.getCreateBy()).isEqualTo(9L);
        assertThat(difficultyService.getLatestAnswerCount(bizId)).isEqualTo(20);
        assertThat(ranges(difficultyService.listRange(bizId))).isEqualTo("3:>=0,<40 2:>=40,<=80 1:>80,<=100");
        assertThat(difficultyService.numberToString(bizId, new BigDecimal("35"))).isEqualTo("难");

        // the cached forms stay until mod evicts them; the plain reads see the row at once
        difficultyDegreeMapper.updateDegree(stored.getId(), 10, 50, 60, 9L);
        // The mapper wrote answer count 10 and bounds 50 and 60, yet the count still reads 20 and
        // the ranges still start at 40.
        assertThat(difficultyService.getLatestAnswerCount(bizId)).isEqualTo(20);
        assertThat(ranges(difficultyService.listRange(bizId))).startsWith("3:>=0,<40 ");
        assertThat(difficultyService.query().getMinRightCount()).isEqualTo(50);

        // The second mod rewrites the same row, since the id stays the same, instead of inserting
        // a new one.
        mod(25, 45, 85);
        assertThat(difficultyService.getDifficultyDegree(bizId).getId()).isEqualTo(stored.getId());
        assertThat(difficultyService.getLatestAnswerCount(bizId)).isEqualTo(25);
        assertThat(ranges(difficultyService.listRange(bizId))).isEqualTo("3:>=0,<45 2:>=45,<=85 1:>85,<=100");

        // A left bound above the right bound and an answer count of 0 both fail with
        // IllegalArgumentException, and the cached count stays at 25 afterwards.
        assertThatThrownBy(() -> mod(25, 85, 45)).isInstanceOf(IllegalArgumentException.class).hasMessage("正确率左位必须小于右位");
        assertThatThrownBy(() -> mod(0, 40, 80)).isInstanceOf(IllegalArgumentException.class).hasMessage("答题次数必须大于0");
        assertThat(difficultyService.getLatestAnswerCount(bizId)).isEqualTo(25);
    }
}
