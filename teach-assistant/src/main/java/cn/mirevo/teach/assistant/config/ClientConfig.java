/*
 * Builds the external clients as Spring beans from configuration properties. Both Elasticsearch
 * clients use the same host name but separate HTTP and transport ports. The configured WeChat host
 * feeds both the mini-program service and the RestTemplate URI rewrite, so WeChat calls from
 * either go to one place. Beans holding connections declare close as their destroy method, so
 * Spring releases them at shutdown.
 */
package cn.mirevo.teach.assistant.config;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.api.impl.WxMaServiceImpl;
import cn.binarywang.wx.miniapp.config.impl.WxMaDefaultConfigImpl;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.web.client.RestTemplate;

/**
 * The clients the services inject: Elasticsearch, Redis, HTTP, WeChat mini-program, Kafka
 * producer and the OSS uploader.
 */
@Configuration
public class ClientConfig {

    /** WeChat API host the code names; calls to it go to wx.miniapp.apiHostUrl. */
    private static final String WX_API_HOST = "https://api.weixin.qq.com";

    @Value("${teach.elasticsearch.host}")
    private String esHost;

    @Value("${teach.elasticsearch.httpPort}")
    private int esHttpPort;

    @Value("${teach.elasticsearch.transportPort}")
    private int esTransportPort;

    @Value("${teach.elasticsearch.clusterName}")
    private String esClusterName;

    /**
     * Target host for WeChat calls, shared by restTemplate and wxMaService.
     */
    @Value("${wx.miniapp.apiHostUrl}")
    private String wxApiHostUrl;

    @Bean(destroyMethod = "close")
    public RestHighLevelClient restHighLevelClient() {
        // REST client on the HTTP port; closing it at shutdown also closes its low-level client.
        return new RestHighLevelClient(RestClient.builder(new HttpHost(esHost, esHttpPort)));
    }

    @Bean(destroyMethod = "close")
    public TransportClient transportClient() throws UnknownHostException {
        // cluster.name must match the cluster at esHost, since the transport client by default
        // ignores nodes reporting another cluster name.
        Settings settings = Settings.builder().put("cluster.name", esClusterName).build();
        // InetAddress.getByName resolves the host when the bean is created, so an unknown host
        // fails startup with UnknownHostException.
        return new PreBuiltTransportClient(settings)
                .addTransportAddress(new TransportAddress(InetAddress.getByName(esHost), esTransportPort));
    }

    @Bean
    public RedisTemplate<String, Object> redisTemplate(LettuceConnectionFactory factory) {
        // RedisDistributedLock selects its database on the connection, which a shared one refuses
        factory.setShareNativeConnection(false);
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        // Keys and hash keys are stored as plain strings; values keep the template's default JDK
        // serialization, so stored objects must be Serializable.
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        return template;
    }

    @Bean
    public RestTemplate restTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        // Every request passes through this interceptor, which swaps only the URI before execution
        // and leaves body and headers as they are.
        restTemplate.getInterceptors().add((request, body, execution) -> execution.execute(new HttpRequestWrapper(request) {
            @Override
            public URI getURI() {
                // Plain text replacement of WX_API_HOST anywhere in the URI: a WeChat URL keeps
                // its path and query under wxApiHostUrl, and a URL without that text is unchanged.
                return URI.create(super.getURI().toString().replace(WX_API_HOST, wxApiHostUrl));
            }
        }, body));
        return restTemplate;
    }

    @Bean
    public WxMaService wxMaService(@Value("${wx.miniapp.appid}") String appid,
            @Value("${wx.miniapp.secret}") String secret) {
        WxMaDefaultConfigImpl config = new WxMaDefaultConfigImpl();
        config.setAppid(appid);
        config.setSecret(secret);
        // Points the SDK's own HTTP calls at the same configured host as the RestTemplate rewrite.
        config.setApiHostUrl(wxApiHostUrl);
        WxMaService service = new WxMaServiceImpl();
        service.setWxMaConfig(config);
        return service;
    }

    @Bean
    public AliyunOss aliyunOss() {
        return new AliyunOss();
    }

    @Bean(destroyMethod = "close")
    public Producer<String, String> kafkaProducer(@Value("${spring.kafka.bootstrap-servers}") String servers) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        return new KafkaProducer<>(props);
    }
}
