/*
 * Supports login by checking a mobile and password against stored users and by reading a
 * per-session count of failed logins that decides whether a captcha is checked. The fail count and
 * the expected captcha text are read from the HttpSession under "user_login_fail_time" and
 * "kaptchaText"; this code never writes them.
 */
package cn.mirevo.teach.uc.service.impl;

import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.common.utils.PasswordSaltUtil;
import cn.mirevo.teach.common.utils.SessionUtil;
import cn.mirevo.teach.uc.service.UserSessionService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSessionServiceImpl implements UserSessionService {

    @Autowired
    private UserMapper userMapper;

    @Override
    public User authenticationUser(String mobile, String password) {
        // The password is hashed with the mobile as salt and matched inside the query; deleted and
        // system users never match, and null comes back when no row matches.
        QueryWrapper<User> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("mobile", mobile);
        queryWrapper.eq("password", PasswordSaltUtil.encryPassword(mobile, password));
        queryWrapper.eq("is_del", NumberUtils.INTEGER_ZERO);
        queryWrapper.eq("is_system", NumberUtils.INTEGER_ZERO);
        return userMapper.selectOne(queryWrapper);
    }

    @Override
    public int fetchKaptchaFailTimes() {
        HttpSession httpSession = SessionUtil.getSession();
        // A missing attribute counts as zero failures.
        return ObjectUtils.defaultIfNull((Integer) httpSession.getAttribute("user_login_fail_time"), 0);
    }

    @Override
    public KaptchaState authenticationKaptcha(int failTime, String kaptcha) {
        KaptchaState kaptchaState = KaptchaState.OK;
        HttpSession httpSession = SessionUtil.getSession();
        // The captcha is checked only once failTime exceeds 3, i.e. from the fourth failure; below
        // that OK is returned whatever was entered.
        if (failTime > 3) {
            String kaptchaText = (String) httpSession.getAttribute("kaptchaText");
            // A blank expected or given text yields MISS, and a case-insensitive mismatch yields
            // ERROR; ON is never returned by this method.
            if (StringUtils.isAnyBlank(kaptchaText, kaptcha)) {
                return KaptchaState.MISS;
            }
            if (!StringUtils.equalsAnyIgnoreCase(kaptchaText, kaptcha)) {
                return KaptchaState.ERROR;
            }
        }
        return kaptchaState;
    }

    public enum KaptchaState {
        ON("请输入验证码"),
        MISS("验证码为空"),
        ERROR("验证码错误"),
        OK("验证码正确");

        String desc;

        KaptchaState(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
