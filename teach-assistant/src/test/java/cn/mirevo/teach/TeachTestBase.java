package cn.mirevo.teach;

import cn.mirevo.teach.standin.StandInLauncher;
import java.io.IOException;
import java.net.ServerSocket;

import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Starts the program's context on the real MariaDB and Redis, in a database (system property
 * test.db, default teach_test) and under a Redis prefix of the tests' own, and on Elasticsearch,
 * Kafka and the HTTP stand-ins, started in this process on free ports.
 */
@SpringBootTest(classes = TeachApplication.class)
public abstract class TeachTestBase {
    static {
        try {
            int esHttp = freePort();
            int esTransport = freePort();
            int kafka = freePort();
            int http = freePort();
            StandInLauncher.start(esHttp, esTransport, kafka, http);
            String db = System.getProperty("test.db", "teach_test");
            String stubs = "http://127.0.0.1:" + http;
            System.setProperty("spring.datasource.url", "jdbc:mariadb://127.0.0.1:3306/" + db + "?createDatabaseIfNotExist=true");
            // a run of its own in Redis, which outlives a dropped database
            String run = db + ":" + System.currentTimeMillis() + ":";
            System.setProperty("spring.redis.key.prefix", run);
            System.setProperty("spring.cache.redis.key-prefix", run + "cache:");
            System.setProperty("teach.elasticsearch.httpPort", String.valueOf(esHttp));
            System.setProperty("teach.elasticsearch.transportPort", String.valueOf(esTransport));
            System.setProperty("spring.kafka.bootstrap-servers", "127.0.0.1:" + kafka);
            System.setProperty("wx.miniapp.apiHostUrl", stubs + "/wx");
            System.setProperty("aliyun.oss.endpoint", stubs);
            System.setProperty("aliyun.oss.urlPrefix", stubs + "/teach");
            System.setProperty("teach.questionConvertUrl", stubs + "/convert/import");
            System.setProperty("teach.answerConvertUrl", stubs + "/convert/importanswer");
            System.setProperty("teach.exportQuestionUrl", stubs + "/export/question");
            System.setProperty("teach.exportExamUrl", stubs + "/export/exam");
            System.setProperty("teach.exportAnswerUrl", stubs + "/export/answer");
            System.setProperty("teach.exportExamAnswerUrl", stubs + "/export/examanswer");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    /** A business of the test's own, in force for a year; its id. */
    protected Long newBusinessInForce(String name) {
        BusinessCustomer business = new BusinessCustomer();
        business.setNum("b" + System.nanoTime());
        business.setName(name);
        business.setStatus(1);
        business.setIsDel(0);
        business.setExpiryDate(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        businessCustomerMapper.insert(business);
        return business.getId();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
