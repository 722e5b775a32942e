/*
 * Thin adapter from the shared MiniAppService interface to the injected WeChat mini-program SDK,
 * which ClientConfig sets up with the app credentials and API host.
 */
package cn.mirevo.teach.assistant.exampaper.service.impl;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.urllink.GenerateUrlLinkRequest;
import cn.mirevo.teach.common.service.MiniAppService;

import me.chanjar.weixin.common.error.WxErrorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 小程序接口, 经由微信小程序服务调用
 */
@Service
public class MiniAppServiceImpl implements MiniAppService {

    private static final Logger log = LoggerFactory.getLogger(MiniAppServiceImpl.class);

    @Autowired
    private WxMaService wxMaService;

    @Override
    public String generateUrlLink(GenerateUrlLinkRequest request) throws WxErrorException {
        log.info("generateUrlLink with path={}, query={}", request.getPath(), request.getQuery());
        // Logs path and query, then delegates to the SDK's link service; a WeChat error reaches
        // the caller as WxErrorException.
        return wxMaService.getLinkService().generateUrlLink(request);
    }
}
