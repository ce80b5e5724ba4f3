/*
 * Holds connection and consumer settings that Spring Boot binds from properties under the rocket
 * prefix, with relaxed names so rocket.access-key fills accessKey. Unset properties leave their
 * fields null.
 */
package com.cyvonix.rocket;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * rocket properties
 */
@ConfigurationProperties(prefix = "rocket")
public class RocketProperties {
    /**
     * The tests give it as host and port without a scheme, such as localhost:9876.
     */
    private String nameAddr;
    private String accessKey;
    private String secretKey;
    private String groupId;
    /**
     * Default topic; the tests expect sending and startup to fail when neither it nor the message
     * or listener names one.
     */
    private String topic;

    public String getNameAddr() {
        return nameAddr;
    }

    public void setNameAddr(String nameAddr) {
        this.nameAddr = nameAddr;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
