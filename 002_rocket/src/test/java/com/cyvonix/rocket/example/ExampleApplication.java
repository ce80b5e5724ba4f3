/*
 * Spring Boot calls run with the command-line arguments once the context is up; each is sent
 * synchronously as a UTF-8 body tagged example with no topic, and the SendResult is logged.
 * ExampleListener is picked up by component scanning and logs the body, tag and key of each
 * message it receives.
 */
package com.cyvonix.rocket.example;

import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendResult;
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

/**
 * Example: sends each command-line argument through RocketTemplate and logs each message received.
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {
    private final static Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Resource
    private RocketTemplate rocketTemplate;

    public static void main(final String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(final String... args) {
        for (String arg : args) {
            // A null topic leaves the template to supply the configured one; the tests show send
            // throwing when there is none.
            SendResult result = rocketTemplate.send(new Message(null, "example", arg.getBytes(StandardCharsets.UTF_8)));
            // Logs the whole SendResult through its toString, not only the id.
            log.info("Sent {}: {}", arg, result);
        }
    }

    @Component
    @RocketListener(tag = "example")
    public static class ExampleListener extends ConsumeListener {
        @Override
        protected void handle(final Message message, final ConsumeContext context) {
            log.info("Received body={} tag={} key={}", new String(message.getBody(), StandardCharsets.UTF_8), message.getTag(), message.getKey());
        }
    }
}
