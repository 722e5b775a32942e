/*
 * Serializable request object with no fields of its own beyond the serial version id.
 */
package cn.mirevo.teach.uc.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 更新商户某个系统的菜单请求
 */
@Data
public class UpdateBizMenuCodeDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
