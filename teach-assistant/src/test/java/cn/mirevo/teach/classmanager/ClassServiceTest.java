/*
 * Integration tests for ClassService. They run in the Spring context from TeachTestBase and use
 * ClassExamFixture to create a business, a teacher, a class and its students. One test checks
 * which classes classList returns, how paging and the name filter narrow them, and that a
 * logged-in user is required. The rank-notice tests first rank students through UserRankService
 * and then call rankNotice. Notices arrive after rankNotice returns, so the tests poll the
 * messages recorded by the officialMessages bean, picking them out by business id and ranking
 * message type.
 */
package cn.mirevo.teach.classmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.classmanager.dto.RankUpdateReq;
import cn.mirevo.teach.assistant.classmanager.req.ClassListReqDto;
import cn.mirevo.teach.assistant.classmanager.req.RankNoticeReq;
import cn.mirevo.teach.assistant.classmanager.service.ClassService;
import cn.mirevo.teach.assistant.classmanager.service.UserRankService;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.enums.ClassExamType;
import cn.mirevo.teach.assistant.system.enums.MsgContentEnum;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.trade.dto.ClassListResp;

import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.dto.req.SendOfficialMsgReq;
import com.kuaike.scrm.common.service.stand.ScrmOfficialMsgServiceStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ClassServiceTest extends TeachTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ClassService classService;
    @Autowired
    private UserRankService userRankService;
    @Autowired
    private ScrmOfficialMsgServiceStandIn officialMessages;

    @Test
    void listsTheClassesOfTheTeacher() {
        ClassExamFixture f = ClassExamFixture.create(context, 0);
        // Derived from the fixture teacher's id so that it differs from it; used as a second
        // teacher id throughout.
        Long other = f.teacher.getId() + 1000;
        String supervised = "C" + ClassExamFixture.uid();
        String othersOnly = "C" + ClassExamFixture.uid();
        // supervised names the fixture teacher only as the third insertClass argument, and
        // othersOnly names it not at all. The default list must therefore include supervised
        // classes and leave othersOnly out.
        f.insertClass(supervised, other, f.teacher.getId());
        f.insertClass(othersOnly, other, other);

        // by default the classes the current teacher teaches or supervises
        ClassListReqDto req = new ClassListReqDto();
        // Order matters here: containsExactly expects supervised ahead of the fixture's own class.
        assertThat(classService.classList(req)).extracting(ClassListResp::getClassCode).containsExactly(supervised, f.classCode);

        // another teacher's classes, a page at a time
        req.setTeacherId(other);
        // Both inserted classes pass other as the second argument, so with an empty supervisor set
        // this query matches exactly those two.
        req.setSuperVisorIds(Collections.emptySet());
        req.setPageDto(new PageDto());
        // Page size 1 over two matching classes: the first page holds othersOnly alone, and
        // classList writes the total of 2 back into the request's PageDto.
        req.getPageDto().setPageSize(1);
        assertThat(classService.classList(req)).extracting(ClassListResp::getClassCode).containsExactly(othersOnly);
        assertThat(req.getPageDto().getCount()).isEqualTo(2);

        // Without a PageDto the result is unpaged, and the name filter alone narrows the two
        // classes of other down to supervised.
        req.setPageDto(null);
        req.setClassName(supervised);
        assertThat(classService.classList(req)).extracting(ClassListResp::getClassCode).containsExactly(supervised);

        // With no current user, classList rejects even an empty request, with a message saying the
        // current operating user must not be empty.
        LoginUtils.setCurrentUser(null);
        assertThatThrownBy(() -> classService.classList(new ClassListReqDto())).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("当前操作用户信息不能为空");
    }

    @Test
    void rankNoticeReachesTheStudentsThroughKafka() throws Exception {
        ClassExamFixture f = ClassExamFixture.create(context, 3);
        Exam long1 = f.addExam("three questions", "A", "B", "C");
        Exam short1 = f.addExam("two questions", "A", "B");
        f.addToClass(ClassExamType.MOCK_EXAM.getValue(), long1, short1);
        Long first = f.studentIds.get(0);
        Long second = f.studentIds.get(1);
        Long third = f.studentIds.get(2);
        // Finished counts are first 5, second 3 and third 2, whatever letters were picked, so the
        // first updateUserRank gives ranks 1, 2, 3.
        f.answer(long1, first, "A", "B", "C");
        f.answer(short1, first, "A", "B");
        f.answer(long1, second, "A", "A", "A");
        f.answer(short1, third, "B", "B");
        RankUpdateReq rankReq = new RankUpdateReq();
        rankReq.setBizId(f.bizId);
        rankReq.setUserIds(Sets.newHashSet(f.studentIds));
        userRankService.updateUserRank(rankReq);
        RankUpdateReq logReq = new RankUpdateReq();
        // refreshRankLogTask stores the current ranks of the business; rankNotice later compares
        // against this logged snapshot.
        logReq.setBizIds(Collections.singletonList(f.bizId));
        // ranks 1, 2, 3 logged
        userRankService.refreshRankLogTask(logReq);

        // the third student catches up with the first: ranks 1, 3, 1
        f.answer(long1, third, "A", "B", "C");
        // The third student now has 5 finished questions and ties the first. Tied students share
        // rank 1 and the second drops to 3. These ranks are not logged, so the notice compares
        // logged 1, 2, 3 with current 1, 3, 1.
        userRankService.updateUserRank(rankReq);

        // rankNotice runs as the logged-in fixture teacher, for this one class.
        f.login();
        RankNoticeReq req = new RankNoticeReq();
        req.setClassCodes(Collections.singletonList(f.classCode));
        classService.rankNotice(req);

        // Exactly three notices are expected; toMap below throws if a student gets a second
        // message, since keys are each message's first union id.
        List<SendOfficialMsgReq> notices = awaitRankNotices(f, 3);
        Map<String, SendOfficialMsgReq> byStudent = notices.stream()
                .collect(Collectors.toMap(msg -> msg.getUnionIds().iterator().next(), Function.identity()));
        // Change is logged rank minus current rank: 1-1=0 reads as risen by 0 places, 2-3=-1 as
        // fallen behind by 1 place, and 3-1=2 as risen by 2 places.
        assertThat(byStudent.get(f.unionIds.get(0)).getContent()).isEqualTo("你的排名上升了0位，继续保持哦！");
        assertThat(byStudent.get(f.unionIds.get(1)).getContent()).isEqualTo("你的排名落后了1位，要加油了！");
        assertThat(byStudent.get(f.unionIds.get(2)).getContent()).isEqualTo("你的排名上升了2位，继续保持哦！");
        // Every notice links to the rank page under the fixture's app id.
        assertThat(notices).allSatisfy(msg -> {
            assertThat(msg.getPagePath()).isEqualTo("pages/rank/index");
            assertThat(msg.getAppId()).isEqualTo(f.appId);
        });
    }

    @Test
    void rankNoticeRunsForTheCallingTeacherOnly() throws Exception {
        // a teacher whose class has no students, and who forgets to pick classes: nothing is sent
        ClassExamFixture empty = ClassExamFixture.create(context, 0);
        RankNoticeReq noClass = new RankNoticeReq();
        RankNoticeReq emptyClass = new RankNoticeReq();
        emptyClass.setClassCodes(Collections.singletonList(empty.classCode));
        // Ten calls as the teacher of a class with no students: noClass names no class and does
        // not set select-all, and emptyClass names the student-less class.
        for (int i = 0; i < 5; i++) {
            empty.login();
            classService.rankNotice(noClass);
            classService.rankNotice(emptyClass);
        }

        // the notice pool threads now all started under that teacher; the next one is another's
        ClassExamFixture f = ClassExamFixture.create(context, 2);
        // This login comes right before the call, so rankNotice must act for f's teacher and not
        // for the user the earlier notice threads ran under.
        f.login();
        RankNoticeReq all = new RankNoticeReq();
        // With isSelectAll set and no class codes, the notice covers the calling teacher's
        // classes, here f's one class of two students.
        all.setIsSelectAll(1);
        classService.rankNotice(all);

        List<SendOfficialMsgReq> notices = awaitRankNotices(f, 2);
        assertThat(notices).extracting(msg -> msg.getUnionIds().iterator().next())
                .containsExactlyInAnyOrderElementsOf(f.unionIds);
        // students never ranked are told they hold their place
        assertThat(notices).extracting(SendOfficialMsgReq::getContent).containsOnly("你的排名上升了0位，继续保持哦！");
        // The first teacher's business received no ranking message from its ten calls.
        assertThat(rankNotices(empty)).isEmpty();
    }

    /**
     * Polls the recorded messages every 200 ms for up to 60 s until the expected count arrives,
     * then waits 500 ms more and reads again, so late extra notices still reach the caller's
     * exact-count checks. On timeout it returns whatever arrived and the assertions fail.
     */
    private List<SendOfficialMsgReq> awaitRankNotices(ClassExamFixture f, int expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        List<SendOfficialMsgReq> notices = rankNotices(f);
        while (notices.size() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            notices = rankNotices(f);
        }
        Thread.sleep(500);
        return rankNotices(f);
    }

    private List<SendOfficialMsgReq> rankNotices(ClassExamFixture f) {
        // Filters by the fixture's business and by the message type of the rank-up content. The
        // fallen-behind notice in the first rank test is found through this same filter, so it
        // carries this type too.
        Integer type = MsgContentEnum.RANKING_CONTENT_UP.getMsgType().getValue();
        return officialMessages.getSentMessages().stream()
                .filter(msg -> f.bizId.equals(msg.getBizId()) && type.equals(msg.getMsgType()))
                .collect(Collectors.toList());
    }
}
