/*
 * Turns the imageSearch properties into one image-search Client bean: Spring injects the four
 * values into the fields, then the bean method copies them into an SDK Config and builds the
 * client from it.
 */
package cn.mirevo.teach.assistant.config;

import com.aliyun.imagesearch20201214.Client;
import com.aliyun.teaopenapi.models.Config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 阿里云以图搜图配置
 */
@Configuration
public class AliyunPic2PicConfig {

    /**
     * 阿里云账号RAM用户AccessKey ID
     */
    @Value("${imageSearch.aliyunAccessKeyId:}")
    private String aliyunAccessKeyId;

    /**
     * 阿里云账号RAM用户AccessKey Secret
     */
    @Value("${imageSearch.aliyunAccessKeySecret}")
    private String aliyunAccessKeySecret;

    /**
     * 地域ID
     */
    @Value("${imageSearch.aliyunRegionId:cn-beijing}")
    private String aliyunRegionId;

    /**
     * Defaults to the Beijing host, matching the default region ID.
     */
    @Value("${imageSearch.aliyunEndpoint:imagesearch.cn-beijing.aliyuncs.com}")
    private String aliyunEndpoint;


    @Bean
    public Client getImageSearchClient() {
        Config config = new Config();
        config.accessKeyId = this.aliyunAccessKeyId;
        config.accessKeySecret = this.aliyunAccessKeySecret;
        // Selects AccessKey authentication, which uses the ID and secret set above.
        config.type = "access_key";
        config.regionId = this.aliyunRegionId;
        config.endpoint = this.aliyunEndpoint;
        try {
            return new Client(config);
        } catch (Exception e) {
            // The constructor declares a checked Exception, so it is rethrown unchecked and bean
            // creation fails.
            throw new RuntimeException(e);
        }
    }
}
