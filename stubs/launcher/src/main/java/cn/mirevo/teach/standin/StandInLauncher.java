package cn.mirevo.teach.standin;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.common.xcontent.XContentType;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Starts what the program talks to and this machine does not run: Elasticsearch 6.8 (HTTP 9200,
 * transport 9300, cluster "teach"), a Kafka broker (9092) and the HTTP stand-ins of the WeChat
 * API, the OSS bucket and the document convert and export services (9600). The start command
 * runs it as a program; tests start it in their own process.
 */
public final class StandInLauncher {
    public static final int ES_HTTP_PORT = 9200;
    public static final int ES_TRANSPORT_PORT = 9300;
    public static final int KAFKA_PORT = 9092;
    public static final int HTTP_PORT = 9600;

    private static boolean started;

    private StandInLauncher() {
    }

    public static synchronized void start() throws Exception {
        start(ES_HTTP_PORT, ES_TRANSPORT_PORT, KAFKA_PORT, HTTP_PORT);
    }

    /** Tests give free ports, so that several test runs can share this machine. */
    public static synchronized void start(int esHttpPort, int esTransportPort, int kafkaPort, int httpPort)
            throws Exception {
        if (started) {
            return;
        }
        // Elasticsearch sets index log levels through log4j-core, which fails when log4j is bridged to SLF4J
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.core.impl.Log4jContextFactory");
        File esHome = Files.createTempDirectory("teach-es").toFile();
        ElasticsearchClusterRunner es = new ElasticsearchClusterRunner();
        es.setMaxHttpPort(esHttpPort);
        es.setMaxTransportPort(esTransportPort);
        // Disk watermarks are off here, so shards are allocated however full the disk is, unlike a
        // default Elasticsearch node.
        es.onBuild((number, settings) -> settings.put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false));
        es.build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).clusterName("teach")
                .baseHttpPort(esHttpPort - 1).baseTransportPort(esTransportPort - 1).basePath(esHome.getAbsolutePath())
                .disableESLogger());
        es.ensureYellow();
        // The question and answer indices (one per business) are created on first write. Their
        // decimals (a question's difficulty, an answer's score) are written as a plain 0 at first
        // or for a wrong answer, so their type is fixed here instead of being guessed from
        // whichever comes first.
        es.client().admin().indices().preparePutTemplate("teach_question").setPatterns(Arrays.asList("*_questions_*"))
                .addMapping("doc", "{\"doc\":{\"properties\":{\"difficulty\":{\"type\":\"double\"}}}}", XContentType.JSON)
                .get();
        es.client().admin().indices().preparePutTemplate("teach_answer").setPatterns(Arrays.asList("*_answer_*"))
                .addMapping("doc", "{\"doc\":{\"properties\":{\"score\":{\"type\":\"double\"}}}}", XContentType.JSON)
                .get();

        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, 1).kafkaPorts(kafkaPort);
        kafka.afterPropertiesSet();

        HttpStandIns.start(httpPort);
        started = true;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                kafka.destroy();
                es.close();
                es.clean();
            } catch (Exception e) {
                // the process is ending
            }
        }));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins started: elasticsearch " + ES_HTTP_PORT + ", kafka " + KAFKA_PORT
                + ", http stand-ins " + HTTP_PORT);
        Thread.currentThread().join();
    }
}
