/*
 * MyBatis-Plus mapper for ta_applet_info that looks up a record by app id and an app id by
 * business id.
 */
package cn.mirevo.teach.assistant.dao.mapper;

import cn.mirevo.teach.assistant.dao.entity.AppletInfo;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface AppletInfoMapper extends BaseMapper<AppletInfo> {

    AppletInfo selectByAppId(@Param("appId") String appId);

    /**
     * Rows with is_deleted other than 0 are excluded. A String return yields null when no live row
     * matches, and MyBatis throws when more than one matches.
     */
    @Select("SELECT app_id FROM ta_applet_info WHERE biz_id = #{bizId} and is_deleted = 0")
    String selectAppIdByBizId(@Param("bizId") Long bizId);
}
