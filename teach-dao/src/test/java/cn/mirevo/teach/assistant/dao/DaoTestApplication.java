package cn.mirevo.teach.assistant.dao;

import cn.mirevo.teach.assistant.dao.interceptor.MapResultInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Minimal context for the data-layer tests: data source, schema, MyBatis-Plus, the mappers and the
 * map-building interceptor.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@MapperScan("cn.mirevo.teach.assistant.dao.mapper")
@Import(MapResultInterceptor.class)
public class DaoTestApplication {
}
