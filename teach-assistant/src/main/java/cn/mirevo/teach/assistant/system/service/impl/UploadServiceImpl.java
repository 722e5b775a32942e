/*
 * Stores a multipart upload in Aliyun OSS by first copying it to a temporary file under ./tmp.
 * That file is named with a random UUID plus the original extension. The file, the new name and
 * the original name are handed to the OSS helper, and its result is returned. The temporary file
 * is removed whether the upload succeeds or fails, and any IOException becomes a BusinessException
 * with SYSTEM_ERROR.
 */
package cn.mirevo.teach.assistant.system.service.impl;

import cn.mirevo.teach.assistant.config.AliyunOss;
import cn.mirevo.teach.assistant.system.service.UploadService;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UploadServiceImpl implements UploadService {
    private static final Logger log = LoggerFactory.getLogger(UploadServiceImpl.class);

    private static final String TEMP_DIR = "./tmp";

    @Autowired
    private AliyunOss aliyunOss;

    @Override
    public String uploadFile(MultipartFile file) {
        String fileName = file.getOriginalFilename();
        // ./tmp is relative to the process working directory and is created on first use.
        File fileDir = new File(TEMP_DIR);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        fileName = buildNewFileName(fileName);
        File tmpFile = new File(TEMP_DIR + File.separator + fileName);
        try (FileOutputStream out = new FileOutputStream(tmpFile); InputStream in = file.getInputStream()) {
            if (!tmpFile.exists()) {
                tmpFile.createNewFile();
            }
            IOUtils.copy(in, out);
            return aliyunOss.uploadFileWithOriginFileName(
                    "outsideUpload", tmpFile, fileName, file.getOriginalFilename());
        } catch (IOException e) {
            log.error("upload file error: ", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, e.getMessage());
        } finally {
            if (tmpFile.exists()){
                tmpFile.delete();
            }
        }
    }

    /**
     * 生成UUID的文件名
     * @param fileName
     * @return
     */
    private String buildNewFileName(final String fileName) {
        // For example, report.pdf gives <uuid>.pdf and archive.tar.gz keeps only gz. A name
        // without an extension, or a null name, gives the bare UUID.
        String extension = FilenameUtils.getExtension(fileName);
        if (StringUtils.isNotBlank(extension)){
            return UUID.randomUUID().toString() + "." + extension;
        }else {
            return UUID.randomUUID().toString();
        }
    }
}
