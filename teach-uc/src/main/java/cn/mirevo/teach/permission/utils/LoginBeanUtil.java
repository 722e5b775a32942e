/*
 * Converts login account data between DTO shapes: a LocalAccountDto into a permission AccountDto,
 * and a User entity into a LocalAccountDto. Both methods copy the same six account fields: id,
 * name, mobile, avatar, sex and bizId.
 */
package cn.mirevo.teach.permission.utils;

import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.common.dto.LocalAccountDto;
import cn.mirevo.teach.permission.dto.AccountDto;

import java.util.Objects;

public class LoginBeanUtil {

    /**
     * Returns null for a null input; otherwise it returns a new AccountDto with the six fields
     * copied across.
     */
    public static AccountDto convert2AccountDto(LocalAccountDto localAccountDto){
        AccountDto accountDto = null;
        if(Objects.nonNull(localAccountDto)){
            accountDto = new AccountDto();
            accountDto.setId(localAccountDto.getId());
            accountDto.setName(localAccountDto.getName());
            accountDto.setMobile(localAccountDto.getMobile());
            accountDto.setAvatar(localAccountDto.getAvatar());
            accountDto.setSex(localAccountDto.getSex());
            accountDto.setBizId(localAccountDto.getBizId());
        }
        return accountDto;
    }

    /**
     * Never returns null. Any input that is not a User, null included, yields an empty
     * LocalAccountDto. Sex is copied only when it is non-null, so the DTO's own default sex stays
     * in place otherwise.
     */
    public static LocalAccountDto user2LocalAccountDto(Object result) {
        LocalAccountDto accountDto = new LocalAccountDto();
        if (result instanceof User) {
            User user = (User) result;
            accountDto.setId(user.getId());
            accountDto.setName(user.getName());
            accountDto.setMobile(user.getMobile());
            if(Objects.nonNull(user.getSex())){
                accountDto.setSex(user.getSex());
            }
            accountDto.setAvatar(user.getAvatar());
            accountDto.setBizId(user.getBizId());
        }
        return accountDto;
    }
}
