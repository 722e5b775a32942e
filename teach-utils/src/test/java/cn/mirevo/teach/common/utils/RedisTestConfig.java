package cn.mirevo.teach.common.utils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * The RedisTemplate the program uses: Lettuce on the local Redis, String keys, JDK-serialized
 * values (so cached objects come back with their type). The native connection is not shared:
 * RedisDistributedLock selects its database on the connection it takes, which Lettuce refuses
 * on a shared connection.
 */
@Configuration
public class RedisTestConfig {

    @Bean
    public LettuceConnectionFactory redisConnectionFactory() {
        // The address and port are fixed, so the tests fail without a Redis listening there.
        LettuceConnectionFactory factory = new LettuceConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
        factory.setShareNativeConnection(false);
        return factory;
    }

    @Bean
    public RedisTemplate<String, Object> redisTemplate(LettuceConnectionFactory factory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        // Values keep RedisTemplate's default JDK serializer. Spring calls afterPropertiesSet on
        // this bean, which sets that default.
        template.setKeySerializer(new StringRedisSerializer());
        return template;
    }
}
