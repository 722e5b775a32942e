/*
 * Uploads files or streams to an Aliyun OSS bucket and returns a download URL. Spring creates the
 * bean and injects the five aliyun.oss settings through instance setters into static fields, so
 * the static methods see those values only after the bean exists. uploadFile opens a local file
 * under a generated object name and hands the stream to upload. upload builds a client, puts the
 * object, forms the URL with encodePath, and shuts the client down.
 */
package cn.mirevo.teach.common.utils;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringJoiner;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云 OSS 上传。配置在启动时写入静态字段，上传可在任何地方静态调用。
 * 返回的地址为 aliyun.oss.urlPrefix + "/" + 对象名（按路径段做 URL 编码），可直接下载。
 */
@Component
public class AliyunOssUtils {
    private static final Logger log = LoggerFactory.getLogger(AliyunOssUtils.class);

    private static final String FILE_DIR = "teach/file";

    private static String endpoint;
    private static String accessKeyId;
    private static String accessKeySecret;
    private static String bucketName;
    private static String urlPrefix;

    @Value("${aliyun.oss.endpoint}")
    public void setEndpoint(String value) {
        endpoint = value;
    }

    @Value("${aliyun.oss.accessKeyId}")
    public void setAccessKeyId(String value) {
        accessKeyId = value;
    }

    @Value("${aliyun.oss.accessKeySecret}")
    public void setAccessKeySecret(String value) {
        accessKeySecret = value;
    }

    @Value("${aliyun.oss.bucketName}")
    public void setBucketName(String value) {
        bucketName = value;
    }

    @Value("${aliyun.oss.urlPrefix}")
    public void setUrlPrefix(String value) {
        // Stripping a final slash means a prefix given with or without one yields the same URLs,
        // with exactly one slash before the object name.
        urlPrefix = StringUtils.removeEnd(value, "/");
    }

    /**
     * 上传本地文件，对象名为 teach/file/随机目录/原文件名，返回文件地址
     */
    public static String uploadFile(File file) throws IOException {
        // A UUID without dashes gives a 32-hex-character directory, so two uploads of files with
        // the same name land on different objects.
        String objectName = FILE_DIR + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + file.getName();
        try (InputStream in = new FileInputStream(file)) {
            return upload(in, objectName);
        }
    }

    /**
     * 把流上传为 bucket 中的 objectName，返回文件地址；流由调用方关闭
     */
    public static String upload(InputStream in, String objectName) {
        // A new client is built per call and shut down in finally, even when putObject throws.
        OSS client = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        try {
            client.putObject(bucketName, objectName, in);
            String url = urlPrefix + "/" + encodePath(objectName);
            log.info("oss upload success, objectName:{}, url:{}", objectName, url);
            return url;
        } finally {
            client.shutdown();
        }
    }

    private static String encodePath(String objectName) {
        StringJoiner path = new StringJoiner("/");
        // The limit -1 keeps empty segments, so every slash in the object name survives into the
        // URL.
        for (String segment : objectName.split("/", -1)) {
            try {
                // URLEncoder form-encodes a space as '+', and %20 is the path form. A literal '+'
                // was already encoded as %2B, so only spaces change: "my file.pdf" becomes
                // "my%20file.pdf".
                path.add(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                // Every JVM must support UTF-8, so this only satisfies the checked signature.
                throw new IllegalStateException(e);
            }
        }
        return path.toString();
    }
}
