package com.cyvonix.rocket;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.UUID;

import org.springframework.util.StringUtils;

/**
 * rocket template
 */
public class RocketTemplate {
    private RocketProperties rocketProperties;
    private Producer producer;

    public RocketTemplate(RocketProperties rocketProperties, Producer producer) {
        this.rocketProperties = rocketProperties;
        this.producer = producer;
    }

    /**
     * Modifies the caller's message in place: it fills in the default topic, rejects a missing
     * topic and adds a key when none is set.
     */
    private void transferMessage(Message message) {
        if (StringUtils.isEmpty(message.getTopic())) {
            message.setTopic(rocketProperties.getTopic());
        }

        if (StringUtils.isEmpty(message.getTopic())) {
            throw new RuntimeException("Topic is null or empty.");
        }

        if (StringUtils.isEmpty(message.getKey())) {
            // The key is a random UUID with the dashes removed and upper-cased, so it is 32 hex
            // characters.
            message.setKey(UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
        }
    }

    /**
     * send msg
     *
     * @param message msg
     * @return send result
     */
    public SendResult send(final Message message) {
        transferMessage(message);
        return producer.send(message);
    }

    /**
     * delay send msg
     *
     * @param message msg
     * @param delay   delay time(milliseconds) to send msg
     * @return send result
     */
    public SendResult send(final Message message, final long delay) {
        transferMessage(message);
        // Deliver time is absolute epoch milliseconds, measured from the time of the call; for
        // example, a delay of 5000 means five seconds later.
        message.setStartDeliverTime(System.currentTimeMillis() + delay);
        return producer.send(message);
    }

    /**
     * delay send msg
     *
     * @param message msg
     * @param date    Delay send date
     * @return send result
     */
    public SendResult send(final Message message, final Date date) {
        long longTime = date.getTime();
        // Dates in the past are clamped to now, so the message is delivered at once.
        if (longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        return producer.send(message);
    }

    /**
     * delay send msg
     *
     * @param message msg
     * @param date    Delay send date
     * @return send result
     */
    public SendResult send(final Message message, final LocalDateTime date) {
        // A LocalDateTime has no zone, so it is read in the JVM default zone. The same value can
        // mean different instants on hosts set to different zones.
        ZoneId zoneId = ZoneId.systemDefault();
        long longTime = date.atZone(zoneId).toInstant().toEpochMilli();
        if (longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        return producer.send(message);
    }

    /**
     * one-way send msg, without waiting for a result
     *
     * @param message msg
     */
    public void sendOneway(final Message message) {
        transferMessage(message);
        // No result is returned, so the caller never sees whether the send succeeded.
        producer.sendOneway(message);
    }

    /**
     * asyn send msg
     *
     * @param message msg
     */
    public void sendAsync(final Message message, final SendCallback sendCallback) {
        transferMessage(message);
        // The outcome goes to sendCallback instead of being returned.
        producer.sendAsync(message, sendCallback);
    }

    /**
     * delay asyn send msg
     *
     * @param message msg
     * @param delay   delay time(milliseconds) to send msg
     */
    public void sendAsync(final Message message, final long delay, final SendCallback sendCallback) {
        transferMessage(message);
        message.setStartDeliverTime(System.currentTimeMillis() + delay);
        producer.sendAsync(message, sendCallback);
    }

    /**
     * delay asyn send msg
     *
     * @param message      msg
     * @param date         Delay send date
     * @param sendCallback callback
     */
    public void sendAsync(final Message message, final Date date, final SendCallback sendCallback) {
        long longTime = date.getTime();
        if (longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        producer.sendAsync(message, sendCallback);
    }

    /**
     * delay asyn send msg
     *
     * @param message      msg
     * @param date         Delay send date
     * @param sendCallback callback
     */
    public void sendAsync(final Message message, final LocalDateTime date, final SendCallback sendCallback) {
        ZoneId zoneId = ZoneId.systemDefault();
        long longTime = date.atZone(zoneId).toInstant().toEpochMilli();
        if (longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        producer.sendAsync(message, sendCallback);
    }
}
