package cn.mirevo.teach;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * 启动类: the user centre and the teaching assistant in one service.
 */
@SpringBootApplication(scanBasePackages = {"cn.mirevo", "com.kuaike"})
@MapperScan("cn.mirevo.teach.assistant.dao.mapper")
@EnableCaching
@EnableAsync
@EnableTransactionManagement
public class TeachApplication {

    public static void main(String[] args) {
        SpringApplication.run(TeachApplication.class, args);
    }
}
