/*
 * Publishes messages to the single topic named in the properties, either synchronously or with a
 * callback, and either immediately, after a delay or at a given time. Each send first gives the
 * message a random key if it has none. Timed sends then set its start-deliver time in epoch
 * milliseconds before the message goes to the producer.
 */
package com.cyvonix.rocket;

import com.aliyun.mq.http.MQClient;
import com.aliyun.mq.http.MQProducer;
import com.aliyun.mq.http.common.Constants;
import com.aliyun.mq.http.model.AsyncCallback;
import com.aliyun.mq.http.model.AsyncResult;
import com.aliyun.mq.http.model.TopicMessage;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.UUID;

import org.springframework.util.StringUtils;

public class RocketTemplate {

    private final MQProducer producer;

    /**
     * Fails fast when the topic is blank, because the producer is bound to that one topic for the
     * template's lifetime.
     */
    public RocketTemplate(RocketProperties properties, MQClient client) {
        if(!StringUtils.hasText(properties.getTopic())) {
            throw new IllegalStateException("Topic is null or empty.");
        }
        this.producer = client.getProducer(properties.getTopic());
    }

    // Assigns a random message key when none is set
    private void transferMessage(TopicMessage message) {
        // The generated key is a UUID with its dashes removed and its letters uppercased, giving
        // 32 hex characters. An existing non-blank key is kept.
        if(!StringUtils.hasText(message.getProperties().get(Constants.MESSAGE_PROPERTIES_MSG_KEY))) {
            message.setMessageKey(UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
        }
    }

    public TopicMessage send(TopicMessage message) {
        transferMessage(message);
        return producer.publishMessage(message);
    }

    /**
     * delay is in milliseconds and is added to the current time, so a delay of 5000 schedules
     * delivery about five seconds after the call.
     */
    public TopicMessage send(TopicMessage message, long delay) {
        transferMessage(message);
        message.setStartDeliverTime(System.currentTimeMillis() + delay);
        return producer.publishMessage(message);
    }

    public TopicMessage send(TopicMessage message, Date date) {
        long longTime = date.getTime();
        // A time already in the past is clamped to now, so the message is scheduled for immediate
        // delivery rather than given a past start time.
        if(longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        return producer.publishMessage(message);
    }

    public TopicMessage send(TopicMessage message, LocalDateTime date) {
        // The local date-time is read in the JVM's default zone, so the same value maps to
        // different instants on hosts set to different zones.
        ZoneId zoneId = ZoneId.systemDefault();
        long longTime = date.atZone(zoneId).toInstant().toEpochMilli();
        if(longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        return producer.publishMessage(message);
    }

    /**
     * The async overloads follow the matching send overloads step for step, but they return the
     * producer's AsyncResult and report completion through callback.
     */
    public AsyncResult<TopicMessage> sendAsync(TopicMessage message, AsyncCallback<TopicMessage> callback) {
        transferMessage(message);
        return producer.asyncPublishMessage(message, callback);
    }

    public AsyncResult<TopicMessage> sendAsync(TopicMessage message, long delay, AsyncCallback<TopicMessage> callback) {
        transferMessage(message);
        message.setStartDeliverTime(System.currentTimeMillis() + delay);
        return producer.asyncPublishMessage(message, callback);
    }

    public AsyncResult<TopicMessage> sendAsync(TopicMessage message, Date date, AsyncCallback<TopicMessage> callback) {
        long longTime = date.getTime();
        if(longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        return producer.asyncPublishMessage(message, callback);
    }

    public AsyncResult<TopicMessage> sendAsync(TopicMessage message, LocalDateTime date, AsyncCallback<TopicMessage> callback) {
        ZoneId zoneId = ZoneId.systemDefault();
        long longTime = date.atZone(zoneId).toInstant().toEpochMilli();
        if(longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        return producer.asyncPublishMessage(message, callback);
    }

}
