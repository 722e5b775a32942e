package cn.mirevo.teach;

import cn.mirevo.teach.standin.StandInLauncher;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Starts the program's context on the real MariaDB and Redis (a database of the tests' own) and
 * on Elasticsearch, Kafka and the HTTP stand-ins, started in this process.
 */
@SpringBootTest(classes = TeachApplication.class, properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/teach_test?createDatabaseIfNotExist=true",
        "spring.redis.key.prefix=teach_test:"})
public abstract class TeachTestBase {
    static {
        try {
            StandInLauncher.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
