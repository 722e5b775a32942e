/*
 * Request carrying mobile numbers for a whitelist. validate() throws IllegalArgumentException if
 * the list is null or empty, or if any entry fails a check.
 */
package cn.mirevo.teach.assistant.system.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 手机号白名单请求类
 **/
@Data
public class WhiteListReq {

    private List<String> mobiles;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(mobiles),"mobiles is null");

        for (String mobile : mobiles) {
            Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "mobiles item is null or empty");

            // The limit is strict, so a 30-character entry fails, and the message names that
            // number.
            Preconditions.checkArgument(StringUtils.length(mobile) < 30, "手机号过长，请检查：" + mobile);
        }

    }
}
