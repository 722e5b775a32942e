package cn.mirevo.teach.common.service;

import cn.binarywang.wx.miniapp.bean.urllink.GenerateUrlLinkRequest;

import me.chanjar.weixin.common.error.WxErrorException;

/**
 * 小程序接口
 */
public interface MiniAppService {

    /**
     * 生成小程序 URL Link
     */
    String generateUrlLink(GenerateUrlLinkRequest request) throws WxErrorException;
}
