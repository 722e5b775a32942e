/*
 * Contract for login checks: reading the kaptcha failure count, authenticating a user by name and
 * password, and checking a kaptcha answer given that count.
 */
package cn.mirevo.teach.uc.service;

import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.uc.service.impl.UserSessionServiceImpl;

public interface UserSessionService {
    int fetchKaptchaFailTimes();

    /*认证用户*/
    User authenticationUser(String username, String password);

    /*认证kaptcha*/
    UserSessionServiceImpl.KaptchaState authenticationKaptcha(int kaptchaFailTime, String kaptha);
}
