/*
 * Implements the student login flow for a WeChat mini program, keeping each student's session as a
 * CurrentStudentInfo stored through StudentLoginUtils under a random token. login resolves the
 * applet by appId, exchanges the js code at WeChat's jscode2session endpoint, finds the student by
 * unionId or openId and stores the session. getVerifyCode checks an image captcha and sends a
 * six-digit SMS code that is cached ten minutes. bindMobile consumes that code, while getWxMobile
 * takes the number from WeChat instead. Both binding paths and unbind read the session through
 * StudentLoginUtils.getCurrentStudent and write the changed session back under the same token.
 */
package cn.mirevo.teach.student.service.impl;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.WxMaPhoneNumberInfo;
import cn.mirevo.teach.assistant.dao.entity.AppletInfo;
import cn.mirevo.teach.assistant.dao.entity.Exam;
import cn.mirevo.teach.assistant.dao.entity.ExamUsage;
import cn.mirevo.teach.assistant.dao.mapper.AppletInfoMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamUsageMapper;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.teach.common.utils.MobileUtils;
import cn.mirevo.teach.common.utils.StudentLoginUtils;
import cn.mirevo.teach.student.dto.Code2SessionRespDto;
import cn.mirevo.teach.student.dto.StudentBindMobileReqDto;
import cn.mirevo.teach.student.dto.StudentLoginReqDto;
import cn.mirevo.teach.student.dto.StudentLoginRespDto;
import cn.mirevo.teach.student.dto.StudentWxMobileReqDto;
import cn.mirevo.teach.student.service.StudentLoginService;
import cn.mirevo.trade.dto.StudentInfoReqDto;
import cn.mirevo.trade.dto.StudentInfoRespDto;
import cn.mirevo.trade.service.TradeStudentService;

import com.alibaba.fastjson.JSON;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.common.error.WxErrorException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class StudentLoginServiceImpl implements StudentLoginService {

    private static final Logger log = LoggerFactory.getLogger(StudentLoginServiceImpl.class);

    @Autowired
    private RestTemplate restTemplate;

    @Resource
    private AppletInfoMapper appletInfoMapper;

    @Resource
    private TradeStudentService tradeStudentService;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Resource
    private ScrmSmsService scrmSmsService;

    /**
     * Prepended to every Redis key built here (captcha, SMS code, error counter) and passed to
     * StudentLoginUtils for session keys.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * getVerifyCode returns early for this number without checking the captcha or sending an SMS.
     * bindMobile skips SMS verification when this number comes with the fixed code.
     */
    @Value("${mini.program. auditor.mobile}")
    private String auditorMobile;

    /**
     * MessageFormat pattern whose {0} receives the six-digit SMS code.
     */
    @Value("${mini.program.login.content}")
    private String verifySmsContent;

    /**
     * MessageFormat placeholders {0}, {1} and {2} are filled with appId, secret and js code by
     * getCode2SessionResp.
     */
    private static final String CODE2SESSION_URL = "https://api.weixin.qq.com/sns/jscode2session?" +
            "appid={0}&secret={1}&grant_type=authorization_code&js_code={2}";

    /**
     * When the wrong-attempt counter reaches this value, the SMS code and the counter are both
     * deleted.
     */
    private static final int MAX_VERIFY_CODE_ERROR_TIMES = 5;

    /**
     * Index-to-digit table used by getVerifyCode(), so random index j appends digit j.
     */
    private static final int[] digit = new int[]{0, 1, 2, 3 ,4 ,5 , 6, 7, 8, 9};
    private final Random random = new SecureRandom();

    @Autowired
    private WxMaService wxMaService;

    @Autowired
    private ExamMapper examMapper;

    @Autowired
    private ExamUsageMapper examUsageMapper;

    /**
     * A new UUID token is issued on every login, whether or not the student exists yet. The
     * returned flag tells the client whether a mobile must be bound.
     */
    @Override
    public StudentLoginRespDto login(StudentLoginReqDto req) {
        log.info("Student login,req:{}", req);
        //1.参数验证
        req.validateParams();
        //2.根据appId获取小程序信息
        AppletInfo appletInfo = appletInfoMapper.selectByAppId(req.getAppId());
        if(appletInfo == null){
            log.info("根据appId:{}未查询到小程序信息", req.getAppId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置小程序信息");
        }
        //3.获取unionId或openId
        StudentLoginRespDto studentLoginRespDto = new StudentLoginRespDto();
        // bizId and corpId come from the applet record and are later used for SMS sending and
        // student binding.
        CurrentStudentInfo currentStudentInfo = new CurrentStudentInfo();
        currentStudentInfo.setBizId(appletInfo.getBizId());
        currentStudentInfo.setCorpId(appletInfo.getCorpId());
        Code2SessionRespDto code2SessionResp = getCode2SessionResp(req.getCode(), appletInfo);
        //4.如果用户不为空，返回token，与是否需要绑定手机号
        StudentInfoRespDto studentInfoRespDto;
        // unionId takes precedence; only one of unionId or openId is put into the session, and the
        // other stays unset.
        if(StringUtils.isNotBlank(code2SessionResp.getUnionId())){
            studentInfoRespDto = tradeStudentService.getStudentInfoByUnionId(appletInfo.getBizId(), code2SessionResp.getUnionId());
            studentLoginRespDto.setToken(UUID.randomUUID().toString());
            currentStudentInfo.setUnionId(code2SessionResp.getUnionId());
        }else{
            studentInfoRespDto = tradeStudentService.getStudentInfoByOpenId(appletInfo.getBizId(),
                    code2SessionResp.getOpenId());
            studentLoginRespDto.setToken(UUID.randomUUID().toString());
            currentStudentInfo.setOpenId(code2SessionResp.getOpenId());
        }
        // No student record means isNeedBindMobile = 1 and no id or mobile in the session; a found
        // student gives 0 and fills both.
        if(studentInfoRespDto == null){
            studentLoginRespDto.setIsNeedBindMobile(NumberUtils.INTEGER_ONE);
        }else{
            currentStudentInfo.setId(studentInfoRespDto.getId());
            studentLoginRespDto.setIsNeedBindMobile(NumberUtils.INTEGER_ZERO);
            currentStudentInfo.setMobile(studentInfoRespDto.getMobile());
        }
        // Stores the session under the new token; the later methods read it back through
        // StudentLoginUtils.getCurrentStudent.
        StudentLoginUtils.initCurrentStudent(redisTemplate, redisKeyPrefix, studentLoginRespDto.getToken(), currentStudentInfo);
        return studentLoginRespDto;
    }

    @Override
    public void getVerifyCode(String mobile, String kaptcha, HttpServletRequest request) {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("getVerifyCode,currentStudentInfo:{},mobile:{}", studentInfo, mobile);
        //1.验证手机号格式是否正确
        boolean isMobile = MobileUtils.isMobile(mobile);
        if (!isMobile) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手机号格式不正确");
        }
        //2.审核号直接返回
        if (auditorMobile.equals(mobile)) {
            return;
        }
        //3.判断验证码是否正确
        if (StringUtils.isBlank(kaptcha)) {
            log.info("kaptcha is blank");
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "图形验证码不能为空");
        }
        // The captcha is read from Redis under the session token. A missing value leaves
        // kaptchaText null, so any input fails the equality check.
        String kaptchaText = null;
        String kaptchaRedisKey = redisKeyPrefix + "stu_kaptcha:" +  studentInfo.getToken();
        Object redisVal = redisTemplate.opsForValue().get(kaptchaRedisKey);
        if (Objects.nonNull(redisVal)) {
            kaptchaText = (String) redisVal;
        }
        if (!kaptcha.equals(kaptchaText)) {
            log.info("kaptcha:{},kaptchaText:{}不一致", kaptcha, kaptchaText);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "图形验证码不正确");
        }
        //3.校验是否开通短信服务
        Boolean isOpenSms = scrmSmsService.isOpenSms(studentInfo.getBizId());
        if (!isOpenSms) {
            log.info("商户bizId:{}未开通短信服务", studentInfo.getBizId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未开通短信服务");
        }
        //验证手机号是否已发送过验证码
        String verifyCodeRedisKey = redisKeyPrefix + "smsVerifyCode:" + mobile;
        Object existsVerifyCode = redisTemplate.opsForValue().get(verifyCodeRedisKey);
        if (existsVerifyCode != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码已发送请稍后尝试");
        }
        //获取随机验证码并发送短信
        String verifyCode = getVerifyCode();
        ScrmSendSmsReqDto scrmSendSmsReqDto = new ScrmSendSmsReqDto();
        scrmSendSmsReqDto.setBizId(studentInfo.getBizId());
        scrmSendSmsReqDto.setCorpId(studentInfo.getCorpId());
        scrmSendSmsReqDto.setContent(MessageFormat.format(verifySmsContent, verifyCode));
        scrmSendSmsReqDto.setUserId(NumberUtils.LONG_MINUS_ONE);
        scrmSendSmsReqDto.setMobile(mobile);
        log.info("发送短信验证码,mobile:{}", mobile);
        try {
            scrmSmsService.sendNoticeSms(scrmSendSmsReqDto);
            //验证码缓存10分钟
            redisTemplate.opsForValue().set(verifyCodeRedisKey, verifyCode, 10L,  TimeUnit.MINUTES);
        } catch (Exception e) {
            log.info("发送短信验证码 req:{}发生异常：", scrmSendSmsReqDto, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码发送失败,请稍后重试");
        }
        //发送短信后删除图形验证码
        redisTemplate.delete(kaptchaRedisKey);
    }

    /**
     * Unbinds by corpId and the session mobile, then clears id and mobile so later calls see an
     * unbound student under the same token.
     */
    @Override
    public void unbind() {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("unbind,userInfo:{}", studentInfo);
        tradeStudentService.unbindByMobile(studentInfo.getCorpId(), studentInfo.getMobile());
        //解绑后更新内存用户信息
        studentInfo.setId(null);
        studentInfo.setMobile(null);
        StudentLoginUtils.initCurrentStudent(redisTemplate, redisKeyPrefix, studentInfo.getToken(), studentInfo);
    }

    @Override
    public CurrentStudentInfo getCurrentStudentInfo() {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("get student info userInfo:{}", studentInfo);
        return studentInfo;
    }

    /**
     * Verifies the SMS code issued by getVerifyCode, then creates or updates the student record
     * with this mobile and refreshes the session.
     */
    @Override
    public void bindMobile(StudentBindMobileReqDto req) {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("bindMobile,req:{},userInfo:{}", req, studentInfo);
        //1.参数校验
        req.validateParams();
        //2.验证码校验
        if(!auditorMobile.equals(req.getMobile()) || !"666666".equals(req.getVerifyCode())){
            String verifyCodeRedisKey = redisKeyPrefix + "smsVerifyCode:" + req.getMobile();
            Object existsVerifyCode = redisTemplate.opsForValue().get(verifyCodeRedisKey);
            if (existsVerifyCode == null) {
                log.info("根据redisKey:{}未查询到验证码", verifyCodeRedisKey);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信验证码已过期，请重新获取");
            }
            // The counter key is derived from the code key, so each mobile has its own counter.
            String errorTimesRedisKey = verifyCodeRedisKey + ":errorTimes";
            if (!existsVerifyCode.equals(req.getVerifyCode())) {
                log.info("reqVerifyCode:{}不想等", req.getVerifyCode());
                //输错次数过多时验证码作废，需重新获取
                Long errorTimes = redisTemplate.opsForValue().increment(errorTimesRedisKey);
                redisTemplate.expire(errorTimesRedisKey, 10L, TimeUnit.MINUTES);
                if (errorTimes != null && errorTimes >= MAX_VERIFY_CODE_ERROR_TIMES) {
                    redisTemplate.delete(Arrays.asList(verifyCodeRedisKey, errorTimesRedisKey));
                }
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信验证码不正确");
            }
            //验证码只能使用一次
            redisTemplate.delete(Arrays.asList(verifyCodeRedisKey, errorTimesRedisKey));
        }
        //3.绑定手机号
        StudentInfoReqDto studentInfoReqDto = new StudentInfoReqDto();
        studentInfoReqDto.setBizId(studentInfo.getBizId());
        studentInfoReqDto.setCorpId(studentInfo.getCorpId());
        studentInfoReqDto.setMobile(req.getMobile());
        studentInfoReqDto.setOpenId(studentInfo.getOpenId());
        studentInfoReqDto.setUnionId(studentInfo.getUnionId());
        // Optional exam lookup: exam by number, then its usage, whose num becomes usageNum. If any
        // step finds nothing, usageNum stays unset and binding still proceeds.
        if(StringUtils.isNotBlank(req.getExamNum())){
            Exam exam = examMapper.queryByNum(req.getExamNum());
            if(exam != null && exam.getUsageId() != null){
                ExamUsage examUsage = examUsageMapper.selectById(exam.getUsageId());
                if (examUsage != null) {
                    studentInfoReqDto.setUsageNum(examUsage.getNum());
                }
            }
        }
        // The response's id and usageNum are copied into the session below, so the session mirrors
        // the stored record.
        StudentInfoRespDto studentInfoRespDto = tradeStudentService.insertOrUpdateStudentInfo(studentInfoReqDto);
        //4.绑定后更新内存用户信息
        studentInfo.setId(studentInfoRespDto.getId());
        // Updating and re-saving the same session object under its token makes the bound mobile
        // visible to later calls.
        studentInfo.setMobile(req.getMobile());
        studentInfo.setUsageNum(studentInfoRespDto.getUsageNum());
        StudentLoginUtils.initCurrentStudent(redisTemplate, redisKeyPrefix, studentInfo.getToken(), studentInfo);
    }

    @Override
    public WxMaPhoneNumberInfo getWxMobile(StudentWxMobileReqDto reqDto) throws WxErrorException {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        //1.参数校验
        reqDto.validateParams();
        log.info("getWxMobile req code: {}, userInfo: {}", reqDto.getCode(), studentInfo);
        //2.调用微信接口获取手机号
        WxMaPhoneNumberInfo phoneNoInfo = wxMaService.getUserService().getPhoneNoInfo(reqDto.getCode());
        log.info("getWxMobile response: {}", JSON.toJSONString(phoneNoInfo));
        //3.绑定手机号
        StudentInfoReqDto studentInfoReqDto = new StudentInfoReqDto();
        studentInfoReqDto.setBizId(studentInfo.getBizId());
        studentInfoReqDto.setCorpId(studentInfo.getCorpId());
        studentInfoReqDto.setMobile(phoneNoInfo.getPhoneNumber());
        studentInfoReqDto.setOpenId(studentInfo.getOpenId());
        studentInfoReqDto.setUnionId(studentInfo.getUnionId());
        // Same exam-to-usageNum lookup as bindMobile; missing data only leaves usageNum unset.
        if(StringUtils.isNotBlank(reqDto.getExamNum())){
            Exam exam = examMapper.queryByNum(reqDto.getExamNum());
            if(exam != null && exam.getUsageId() != null){
                ExamUsage examUsage = examUsageMapper.selectById(exam.getUsageId());
                if (examUsage != null) {
                    studentInfoReqDto.setUsageNum(examUsage.getNum());
                }
            }
        }
        // Binds using the number WeChat returned, then writes id, mobile and usageNum into the
        // session as bindMobile does.
        StudentInfoRespDto studentInfoRespDto = tradeStudentService.insertOrUpdateStudentInfo(studentInfoReqDto);
        //4.绑定后更新内存用户信息
        studentInfo.setId(studentInfoRespDto.getId());
        studentInfo.setMobile(phoneNoInfo.getPhoneNumber());
        studentInfo.setUsageNum(studentInfoRespDto.getUsageNum());
        StudentLoginUtils.initCurrentStudent(redisTemplate, redisKeyPrefix, studentInfo.getToken(), studentInfo);
        return phoneNoInfo;
    }

    private Code2SessionRespDto getCode2SessionResp(String jsCode, AppletInfo appletInfo) {
        // MessageFormat inserts the three String arguments verbatim into the URL.
        String url = MessageFormat.format(CODE2SESSION_URL, appletInfo.getAppId(), appletInfo.getSecret(), jsCode);
        ResponseEntity<Code2SessionRespDto> forEntity = restTemplate.getForEntity(url, Code2SessionRespDto.class);
        Code2SessionRespDto result = forEntity.getBody();
        log.info("getUnionId,jsCode:{},result:{}", jsCode, result);
        // A null body or any non-blank errcode from WeChat aborts the login with a
        // BusinessException, so the caller only sees successful sessions.
        if (Objects.isNull(result) || StringUtils.isNotBlank(result.getErrcode())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请退出小程序重新进入");
        }
        return result;
    }

    /**
     * Builds six digits from SecureRandom, giving values from 100000 to 999999.
     */
    private String getVerifyCode(){
        StringBuilder stringBuilder = new StringBuilder();
        // Each pass draws 0–9; for example, draws 0,4,7,2,9,5 become "147295".
        for(int i=0; i<6; i++){
            int j = random.nextInt(10);
            //保证第一个数不为0
            if (i == 0 && j == 0) {
                // A leading 0 is replaced by 1, so the code always has six significant digits.
                j = 1;
            }
            // Appends the digit for index j via the table.
            stringBuilder.append(digit[j]);
        }
        return stringBuilder.toString();
    }
}
