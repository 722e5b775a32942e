/*
 * Declares one operation that consumes an InputStream and returns a FixDataRespDto.
 */
package cn.mirevo.teach.assistant.system.service;

import cn.mirevo.teach.assistant.system.dto.FixDataRespDto;

import java.io.InputStream;

public interface FixDataService {
    FixDataRespDto fixData(InputStream inputStream);
}
