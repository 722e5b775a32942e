/*
 * Response type with no fields, for now only a serializable marker.
 */
package cn.mirevo.teach.common.resp;

import lombok.Data;

import java.io.Serializable;

@Data
public class UserSimpleInfoResp implements Serializable {
}
