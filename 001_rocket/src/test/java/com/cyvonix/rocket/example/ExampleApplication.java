/*
 * Spring Boot calls run with the command-line arguments once the context is up; each is published
 * as a UTF-8 body tagged example and its message id logged. ExampleListener is picked up by
 * component scanning and logs the body, tag and key of each message it receives.
 */
package com.cyvonix.rocket.example;

import com.aliyun.mq.http.model.Message;
import com.aliyun.mq.http.model.TopicMessage;
import com.cyvonix.rocket.ConsumeListener;
import com.cyvonix.rocket.RocketListener;
import com.cyvonix.rocket.RocketTemplate;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

// Example: sends each command-line argument through RocketTemplate and logs each message received
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Resource
    private RocketTemplate rocketTemplate;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(String... args) {
        for(String arg : args) {
            // No key or topic is set here; the tag matches ExampleListener's filter.
            TopicMessage sent = rocketTemplate.send(new TopicMessage(arg.getBytes(StandardCharsets.UTF_8), "example"));
            log.info("Sent {}: {}", arg, sent.getMessageId());
        }
    }

    @Component
    @RocketListener(tag = "example")
    public static class ExampleListener extends ConsumeListener {

        @Override
        protected void handle(Message message) {
            log.info("Received body={} tag={} key={}", message.getMessageBodyString(), message.getMessageTag(), message.getMessageKey());
        }

    }

}
