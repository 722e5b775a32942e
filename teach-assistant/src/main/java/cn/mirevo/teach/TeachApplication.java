package cn.mirevo.teach;

import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.LoginUtils;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.TaskDecorator;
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

    /**
     * An @Async method (ClassService.rankNotice) runs on a pooled thread that reads the current
     * user: hand the caller's user on to it.
     */
    @Bean
    public TaskDecorator currentUserTaskDecorator() {
        // This outer lambda runs on the thread that submits the task, so the caller's user is read
        // there. The inner one runs later on the pooled thread.
        return task -> {
            CurrentUserInfo user = LoginUtils.getCurrentUser();
            return () -> {
                // Keep the pooled thread's own user, and put it back afterwards even if the task
                // throws, so the next task on that thread does not run as this caller.
                CurrentUserInfo before = LoginUtils.getCurrentUser();
                LoginUtils.setCurrentUser(user);
                try {
                    task.run();
                } finally {
                    LoginUtils.setCurrentUser(before);
                }
            };
        };
    }
}
