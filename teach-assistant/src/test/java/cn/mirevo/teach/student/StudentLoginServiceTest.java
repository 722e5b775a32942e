/*
 * Checks student login for the mini program. It covers WeChat code login, which finds the student
 * by union id or open id and keeps the session in Redis under a token, and SMS verify codes
 * guarded by a kaptcha. It also covers binding and unbinding a mobile, the fixed path for the
 * auditor's mobile, and binding the phone number that WeChat returns. Each test gets a new
 * business with its own applet row and starts with no current student. Codes are registered with
 * the WeChat API host before use, and SMS sends are read back from the SMS service bean. Tests
 * read Redis keys built from the configured prefix plus a token, stu_kaptcha: plus a token, or
 * smsVerifyCode: plus a mobile.
 */
package cn.mirevo.teach.student;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.mirevo.teach.TeachTestBase;
import cn.mirevo.teach.assistant.dao.entity.AppletInfo;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.mapper.AppletInfoMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.utils.StudentLoginUtils;
import cn.mirevo.teach.student.dto.StudentBindMobileReqDto;
import cn.mirevo.teach.student.dto.StudentLoginReqDto;
import cn.mirevo.teach.student.dto.StudentLoginRespDto;
import cn.mirevo.teach.student.dto.StudentWxMobileReqDto;
import cn.mirevo.teach.student.service.StudentLoginService;

import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.kuaike.scrm.common.service.stand.ScrmSmsServiceStandIn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import me.chanjar.weixin.common.error.WxErrorException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.web.client.RestTemplate;

class StudentLoginServiceTest extends TeachTestBase {

    /**
     * Shared for business ids and mobiles.
     */
    private static final Random RANDOM = new Random();

    @Autowired
    private StudentLoginService studentLoginService;
    @Autowired
    private AppletInfoMapper appletInfoMapper;
    @Autowired
    private ExamMapper examMapper;
    @Autowired
    private ExamUsageMapper examUsageMapper;
    @Autowired
    private ScrmSmsServiceStandIn smsStandIn;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    /**
     * Prefix of every Redis key the tests read or write: session by token, kaptcha by token, SMS
     * code by mobile.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    /**
     * Host where weChatCode registers codes, so the service can resolve them.
     */
    @Value("${wx.miniapp.apiHostUrl}")
    private String wxHost;
    /**
     * The mobile that skips the kaptcha and SMS and binds with a fixed code; mobile() never
     * returns it.
     */
    @Value("${mini.program. auditor.mobile}")
    private String auditorMobile;

    private long bizId;
    private String corpId;
    private String appId;

    @BeforeEach
    void business() {
        // The remainder is taken before abs, so the id is 1..1,000,000,000; for example,
        // -2000000005 gives 5 + 1 = 6.
        bizId = Math.abs(RANDOM.nextLong() % 1_000_000_000L) + 1;
        corpId = "corp" + bizId;
        appId = "wxapp" + bizId;
        AppletInfo applet = new AppletInfo();
        applet.setBizId(bizId);
        applet.setCorpId(corpId);
        applet.setAppId(appId);
        applet.setSecret("secret" + bizId);
        // The service looks the applet up by appId; login with any other app id fails.
        appletInfoMapper.insert(applet);
        // Each test starts logged out; login sets the current student that the later calls use.
        StudentLoginUtils.setCurrentStudent(null);
    }

    @Test
    void loginFindsTheStudentByUnionIdOrOpenIdAndKeepsHimByToken() {
        String unionId = "u" + System.nanoTime();
        String openId = "o" + System.nanoTime();
        // One student can be found only by union id, the other only by open id.
        long byUnion = tradeStudent(mobile(), null, unionId);
        long byOpen = tradeStudent(mobile(), openId, null);

        // The open id here matches nobody, so only the union id can find byUnion.
        StudentLoginRespDto resp = login(weChatCode(openId + "x", unionId, null));
        // The token is not the union id, and a second login with the same code gets a new token,
        // so each login opens its own session.
        assertThat(resp.getToken()).isNotEqualTo(unionId).isNotEqualTo(login(weChatCode(openId + "x", unionId, null)).getToken());
        assertThat(resp.getIsNeedBindMobile()).isZero();
        // The session is kept under prefix + token and holds the student's id, business, corp and
        // union id.
        CurrentStudentInfo kept = (CurrentStudentInfo) redisTemplate.opsForValue().get(redisKeyPrefix + resp.getToken());
        assertThat(kept.getId()).isEqualTo(byUnion);
        assertThat(kept.getBizId()).isEqualTo(bizId);
        assertThat(kept.getCorpId()).isEqualTo(corpId);
        assertThat(kept.getUnionId()).isEqualTo(unionId);
        assertThat(studentLoginService.getCurrentStudentInfo().getId()).isEqualTo(byUnion);

        // no union id: the open id finds the student
        resp = login(weChatCode(openId, null, null));
        assertThat(resp.getToken()).isNotEqualTo(openId);
        assertThat(resp.getIsNeedBindMobile()).isZero();
        assertThat(studentLoginService.getCurrentStudentInfo().getId()).isEqualTo(byOpen);
        assertThat(studentLoginService.getCurrentStudentInfo().getOpenId()).isEqualTo(openId);

        // a WeChat user no student is bound to has to bind a mobile
        resp = login(weChatCode("o" + System.nanoTime(), "u" + System.nanoTime(), null));
        assertThat(resp.getIsNeedBindMobile()).isOne();
        assertThat(studentLoginService.getCurrentStudentInfo().getId()).isNull();
    }

    @Test
    void loginRejectsUnknownAppCodeAndMissingParams() {
        StudentLoginReqDto req = new StudentLoginReqDto();
        // An app id with no applet row.
        req.setAppId("nosuchapp" + bizId);
        req.setCode(weChatCode("o" + System.nanoTime(), null, null));
        assertThatThrownBy(() -> studentLoginService.login(req)).isInstanceOf(BusinessException.class)
                .hasMessageContaining("未配置小程序信息");

        req.setAppId(appId);
        // A code never registered with the WeChat host.
        req.setCode("never-registered-" + System.nanoTime());
        assertThatThrownBy(() -> studentLoginService.login(req)).isInstanceOf(BusinessException.class)
                .hasMessageContaining("请退出小程序重新进入");

        // A blank code throws IllegalArgumentException.
        req.setCode(" ");
        assertThatThrownBy(() -> studentLoginService.login(req)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void verifyCodeIsSentBySmsAndBindsTheMobile() {
        String unionId = "u" + System.nanoTime();
        String token = login(weChatCode("o" + System.nanoTime(), unionId, null)).getToken();
        String mobile = mobile();
        // The kaptcha is stored under the token of the session just opened; getVerifyCode is given
        // no token.
        String kaptchaKey = redisKeyPrefix + "stu_kaptcha:" + token;

        redisTemplate.opsForValue().set(kaptchaKey, "k7Xq", 5, TimeUnit.MINUTES);
        studentLoginService.getVerifyCode(mobile, "k7Xq", null);

        List<ScrmSendSmsReqDto> sent = smsStandIn.getSentSms(mobile);
        assertThat(sent).hasSize(1);
        // The code sent is kept under smsVerifyCode: + mobile: six digits with no leading zero,
        // the same code that appears in the SMS text.
        String code = (String) redisTemplate.opsForValue().get(redisKeyPrefix + "smsVerifyCode:" + mobile);
        assertThat(code).matches("[1-9]\\d{5}");
        assertThat(sent.get(0).getContent()).isEqualTo("您的验证码是" + code + "，5分钟内有效");
        // The SMS carries the applet's business and corp.
        assertThat(sent.get(0).getBizId()).isEqualTo(bizId);
        assertThat(sent.get(0).getCorpId()).isEqualTo(corpId);
        // A matching kaptcha is deleted once used.
        assertThat(redisTemplate.hasKey(kaptchaKey)).isFalse();

        // the kaptcha is used up; with a new one the code already sent is not sent again
        assertThatThrownBy(() -> studentLoginService.getVerifyCode(mobile, "k7Xq", null))
                .isInstanceOf(BusinessException.class).hasMessageContaining("图形验证码不正确");
        // With a new kaptcha, a second request is still refused while the sent code is held, and
        // no second SMS goes out.
        redisTemplate.opsForValue().set(kaptchaKey, "m2Pz", 5, TimeUnit.MINUTES);
        assertThatThrownBy(() -> studentLoginService.getVerifyCode(mobile, "m2Pz", null))
                .isInstanceOf(BusinessException.class).hasMessageContaining("验证码已发送");
        assertThat(smsStandIn.getSentSms(mobile)).hasSize(1);

        StudentBindMobileReqDto bind = new StudentBindMobileReqDto();
        bind.setMobile(mobile);
        // Picks a code that differs from the real one.
        bind.setVerifyCode(code.equals("111111") ? "222222" : "111111");
        assertThatThrownBy(() -> studentLoginService.bindMobile(bind))
                .isInstanceOf(BusinessException.class).hasMessageContaining("短信验证码不正确");

        bind.setVerifyCode(code);
        // Binding writes this session's union id onto a student row with the mobile, and updates
        // both the current student and the session in Redis.
        studentLoginService.bindMobile(bind);
        CurrentStudentInfo current = studentLoginService.getCurrentStudentInfo();
        Map<String, Object> row = tradeStudentByMobile(mobile);
        assertThat(row.get("union_id")).isEqualTo(unionId);
        assertThat(current.getId()).isEqualTo(((Number) row.get("id")).longValue());
        assertThat(current.getMobile()).isEqualTo(mobile);
        CurrentStudentInfo kept = (CurrentStudentInfo) redisTemplate.opsForValue().get(redisKeyPrefix + token);
        assertThat(kept.getId()).isEqualTo(current.getId());
        assertThat(kept.getMobile()).isEqualTo(mobile);
        // the code is used up by the binding
        assertThatThrownBy(() -> studentLoginService.bindMobile(bind))
                .isInstanceOf(BusinessException.class).hasMessageContaining("已过期");
    }

    @Test
    void aVerifyCodeIsVoidAfterFiveMistakes() {
        // A login with no union id.
        String token = login(weChatCode("o" + System.nanoTime(), null, null)).getToken();
        String mobile = mobile();
        redisTemplate.opsForValue().set(redisKeyPrefix + "stu_kaptcha:" + token, "abcd", 5, TimeUnit.MINUTES);
        studentLoginService.getVerifyCode(mobile, "abcd", null);
        String code = (String) redisTemplate.opsForValue().get(redisKeyPrefix + "smsVerifyCode:" + mobile);
        StudentBindMobileReqDto bind = new StudentBindMobileReqDto();
        bind.setMobile(mobile);
        bind.setVerifyCode(code.equals("111111") ? "222222" : "111111");
        // Five wrong codes in a row void the code: the right code is then refused.
        for (int i = 0; i < 5; i++) {
            assertThatThrownBy(() -> studentLoginService.bindMobile(bind)).hasMessageContaining("短信验证码不正确");
        }
        bind.setVerifyCode(code);
        assertThatThrownBy(() -> studentLoginService.bindMobile(bind)).hasMessageContaining("已过期");
    }

    @Test
    void verifyCodeRules() {
        String token = login(weChatCode("o" + System.nanoTime(), null, null)).getToken();
        String mobile = mobile();
        redisTemplate.opsForValue().set(redisKeyPrefix + "stu_kaptcha:" + token, "abcd", 5, TimeUnit.MINUTES);

        // 2345 is not a valid mobile.
        assertThatThrownBy(() -> studentLoginService.getVerifyCode("2345", "abcd", null))
                .isInstanceOf(BusinessException.class).hasMessageContaining("手机号格式不正确");
        // the auditor's mobile needs no kaptcha and gets no SMS
        studentLoginService.getVerifyCode(auditorMobile, null, null);
        assertThat(smsStandIn.getSentSms(auditorMobile)).isEmpty();
        assertThatThrownBy(() -> studentLoginService.getVerifyCode(mobile, "", null))
                .isInstanceOf(BusinessException.class).hasMessageContaining("图形验证码不能为空");

        // With SMS closed for this business the request fails even with a valid kaptcha, and
        // nothing is sent.
        smsStandIn.setSmsOpen(bizId, false);
        assertThatThrownBy(() -> studentLoginService.getVerifyCode(mobile, "abcd", null))
                .isInstanceOf(BusinessException.class).hasMessageContaining("未开通短信服务");
        assertThat(smsStandIn.getSentSms(mobile)).isEmpty();
    }

    @Test
    void auditorBindsWithFixedCodeAndExamNumGivesTheUsage() {
        String openId = "o" + System.nanoTime();
        // The session's open id is written onto the auditor's student row below.
        login(weChatCode(openId, null, null));
        String usageNum = "usage" + System.nanoTime();
        String examNum = "exam" + System.nanoTime();
        exam(examNum, usageNum);

        StudentBindMobileReqDto bind = new StudentBindMobileReqDto();
        bind.setMobile(auditorMobile);
        // For the auditor, 123456 is refused and 666666 is accepted without any SMS.
        bind.setVerifyCode("123456");
        assertThatThrownBy(() -> studentLoginService.bindMobile(bind))
                .isInstanceOf(BusinessException.class).hasMessageContaining("已过期");

        bind.setVerifyCode("666666");
        // examNum makes the new student row take the usage num of that exam's usage.
        bind.setExamNum(examNum);
        studentLoginService.bindMobile(bind);
        Map<String, Object> row = tradeStudentByMobile(auditorMobile);
        assertThat(row.get("open_id")).isEqualTo(openId);
        assertThat(row.get("usage_num")).isEqualTo(usageNum);
        assertThat(studentLoginService.getCurrentStudentInfo().getMobile()).isEqualTo(auditorMobile);

        // A malformed mobile on binding throws IllegalArgumentException.
        bind.setMobile("1234");
        assertThatThrownBy(() -> studentLoginService.bindMobile(bind)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void unbindFreesTheWeChatUser() {
        String unionId = "u" + System.nanoTime();
        String mobile = mobile();
        // A student already holding this union id, so login needs no binding.
        tradeStudent(mobile, null, unionId);
        String code = weChatCode("o" + System.nanoTime(), unionId, null);
        assertThat(login(code).getIsNeedBindMobile()).isZero();

        // Unbind clears the union id on the student row, so the same code then needs a binding
        // again.
        studentLoginService.unbind();
        assertThat(tradeStudentByMobile(mobile).get("union_id")).isNull();
        assertThat(login(code).getIsNeedBindMobile()).isOne();
    }

    @Test
    void wxMobileBindsThePhoneWeChatGives() throws Exception {
        String unionId = "u" + System.nanoTime();
        String phone = mobile();
        login(weChatCode("o" + System.nanoTime(), unionId, null));
        // A code registered with a phone; getWxMobile resolves it to that phone.
        String phoneCode = weChatCode("o" + System.nanoTime(), null, phone);

        StudentWxMobileReqDto req = new StudentWxMobileReqDto();
        req.setCode(phoneCode);
        // Returns WeChat's phone number and binds it as binding a mobile does: a row with this
        // session's union id and the new current student.
        WxMaPhoneNumberInfo info = studentLoginService.getWxMobile(req);
        assertThat(info.getPhoneNumber()).isEqualTo(phone);
        Map<String, Object> row = tradeStudentByMobile(phone);
        assertThat(row.get("union_id")).isEqualTo(unionId);
        assertThat(studentLoginService.getCurrentStudentInfo().getId()).isEqualTo(((Number) row.get("id")).longValue());
        assertThat(studentLoginService.getCurrentStudentInfo().getMobile()).isEqualTo(phone);

        // An unregistered code fails with WeChat's own error; an empty code throws
        // IllegalArgumentException.
        req.setCode("never-registered-" + System.nanoTime());
        assertThatThrownBy(() -> studentLoginService.getWxMobile(req)).isInstanceOf(WxErrorException.class);
        req.setCode("");
        assertThatThrownBy(() -> studentLoginService.getWxMobile(req)).isInstanceOf(IllegalArgumentException.class);
    }

    private StudentLoginRespDto login(String code) {
        StudentLoginReqDto req = new StudentLoginReqDto();
        req.setAppId(appId);
        req.setCode(code);
        return studentLoginService.login(req);
    }

    /** registers a wx.login (or phone number) code with the WeChat stand-in */
    private String weChatCode(String openId, String unionId, String phone) {
        // The clock makes each code unique; null union ids and phones are sent as null.
        String code = "code" + System.nanoTime();
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("openid", openId);
        body.put("unionid", unionId);
        body.put("phone", phone);
        new RestTemplate().postForObject(wxHost + "/standin/code", body, String.class);
        return code;
    }

    /**
     * Writes the row straight to the table under this business and corp, named stu plus the
     * mobile.
     */
    private long tradeStudent(String mobile, String openId, String unionId) {
        MapSqlParameterSource params = new MapSqlParameterSource("bizId", bizId).addValue("corpId", corpId)
                .addValue("mobile", mobile).addValue("openId", openId).addValue("unionId", unionId)
                .addValue("name", "stu" + mobile);
        jdbc.update("INSERT INTO trade_student (biz_id, corp_id, name, mobile, open_id, union_id) "
                + "VALUES (:bizId, :corpId, :name, :mobile, :openId, :unionId)", params);
        // The id is read back by mobile, so the mobile must be unique within the business.
        return ((Number) tradeStudentByMobile(mobile).get("id")).longValue();
    }

    private Map<String, Object> tradeStudentByMobile(String mobile) {
        // queryForMap needs exactly one matching row and throws otherwise.
        return jdbc.queryForMap("SELECT * FROM trade_student WHERE biz_id = :bizId AND mobile = :mobile",
                new MapSqlParameterSource("bizId", bizId).addValue("mobile", mobile));
    }

    private void exam(String examNum, String usageNum) {
        ExamUsage usage = new ExamUsage();
        usage.setBizId(bizId);
        usage.setNum(usageNum);
        usage.setName("usage");
        // The usage is inserted first, because the exam takes its id.
        examUsageMapper.insert(usage);
        Exam exam = new Exam();
        exam.setBizId(bizId);
        exam.setNum(examNum);
        exam.setExamName("exam");
        exam.setUsageId(usage.getId());
        examMapper.insert(exam);
    }

    private String mobile() {
        String mobile;
        do {
            // 13 followed by nine zero-padded digits makes 11 digits; for example, 42 gives
            // 13000000042. The loop skips the auditor's mobile, so random mobiles never fall under
            // the auditor rules.
            mobile = "13" + String.format("%09d", RANDOM.nextInt(1_000_000_000));
        } while (mobile.equals(auditorMobile));
        return mobile;
    }
}
