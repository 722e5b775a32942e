/*
 * Sends string messages to Kafka through an injected Producer and blocks until the broker
 * acknowledges each one. Interrupts, send errors and waits beyond ten seconds are logged and
 * turned into a BusinessException with the system-error code. Callers see either success or that
 * exception.
 */
package cn.mirevo.teach.common.utils;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Kafka 消息发送。发送是同步的：返回时消息已被 broker 确认，失败时抛出业务异常，
 * 调用方据此认为消息已送出（如答题提交返回的编号、导入成绩的学员）。
 */
@Component
public class KafkaClientUtils {
    private static final Logger log = LoggerFactory.getLogger(KafkaClientUtils.class);

    private static final long SEND_TIMEOUT_SECONDS = 10L;

    private final Producer<String, String> producer;

    @Autowired
    public KafkaClientUtils(Producer<String, String> producer) {
        this.producer = producer;
    }

    public void sendMessage(String topic, String key, String json) {
        try {
            // send is asynchronous; get on its Future waits up to SEND_TIMEOUT_SECONDS, and the
            // returned metadata gives the partition and offset.
            RecordMetadata metadata = producer.send(new ProducerRecord<>(topic, key, json))
                    .get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            log.debug("kafka sent, topic:{}, key:{}, partition:{}, offset:{}", topic, key,
                    metadata.partition(), metadata.offset());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so the
            // calling thread still sees it.
            Thread.currentThread().interrupt();
            log.error("kafka send interrupted, topic:{}, key:{}", topic, key, e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "消息发送失败");
        } catch (ExecutionException | TimeoutException e) {
            log.error("kafka send failed, topic:{}, key:{}", topic, key, e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "消息发送失败");
        }
    }
}
