/*
 * Request type with no fields, for now only a serializable marker.
 */
package cn.mirevo.teach.common.req;

import lombok.Data;

import java.io.Serializable;

@Data
public class UserSimpleInfoReq implements Serializable {
}
