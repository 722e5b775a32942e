/*
 * Stateless helper built as a bean in ClientConfig; its one method opens the local file, uploads
 * it under a name made of directory, today's date and file name, and logs the client's original
 * name beside the URL.
 */
package cn.mirevo.teach.assistant.config;

import cn.mirevo.teach.common.utils.AliyunOssUtils;
import cn.mirevo.teach.common.utils.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云 OSS 文件上传：文件存为 目录/上传日期(yyyyMMdd)/文件名，返回文件地址。
 * 上传本身交给 AliyunOssUtils。
 */
public class AliyunOss {
    private static final Logger log = LoggerFactory.getLogger(AliyunOss.class);

    /**
     * @param dir            存放目录，如 outsideUpload
     * @param file           本地文件
     * @param fileName       存放的文件名
     * @param originFileName 客户端原文件名
     * @return 文件地址
     */
    public String uploadFileWithOriginFileName(String dir, File file, String fileName, String originFileName) throws IOException {
        // dir outsideUpload and fileName a.xlsx give outsideUpload/yyyyMMdd/a.xlsx, with today's
        // date in the middle.
        String objectName = dir + "/" + DateUtil.dateToDateString(new Date(), "yyyyMMdd") + "/" + fileName;
        // try-with-resources closes the file stream even when the upload throws.
        try (InputStream in = new FileInputStream(file)) {
            String url = AliyunOssUtils.upload(in, objectName);
            log.info("upload file, originFileName:{}, url:{}", originFileName, url);
            return url;
        }
    }
}
