/*
 * Builds the messaging beans from the bound properties: one producer and one consumer, both
 * created from the same name server address, access key, secret key and group id, and each started
 * and shut down by the container. A template wrapping the producer is registered for sending, and
 * a processor wrapping the consumer is registered to subscribe listener beans.
 */
package com.cyvonix.rocket;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;

import java.util.Properties;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This is Auto-Config for rocket.
 */
@Configuration
@EnableConfigurationProperties(RocketProperties.class)
public class RocketConfiguration {
    @Resource
    private RocketProperties rocketProperties;

    /**
     * producer
     *
     * @return producer
     */
    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public Producer producer() {
        Properties props = new Properties();
        // Same four keys as the consumer below, so producer and consumer share one group id.
        props.setProperty("NAMESRV_ADDR", rocketProperties.getNameAddr());
        props.setProperty("AccessKey", rocketProperties.getAccessKey());
        props.setProperty("SecretKey", rocketProperties.getSecretKey());
        props.setProperty("GROUP_ID", rocketProperties.getGroupId());

        return ONSFactory.createProducer(props);
    }

    /**
     * Created only when a producer bean exists, which the method above supplies.
     */
    @Bean
    @ConditionalOnBean(Producer.class)
    public RocketTemplate rocketTemplate(final Producer producer) {
        return new RocketTemplate(rocketProperties, producer);
    }

    /**
     * consumer
     *
     * @return consumer
     */
    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public Consumer consumer() {
        Properties props = new Properties();
        props.setProperty("NAMESRV_ADDR", rocketProperties.getNameAddr());
        props.setProperty("AccessKey", rocketProperties.getAccessKey());
        props.setProperty("SecretKey", rocketProperties.getSecretKey());
        props.setProperty("GROUP_ID", rocketProperties.getGroupId());

        return ONSFactory.createConsumer(props);
    }

    /**
     * The processor hands every listener bean to this one consumer, so all subscriptions share its
     * group.
     */
    @Bean
    @ConditionalOnBean(Consumer.class)
    public RocketProcessor rocketProcessor(final Consumer consumer) {
        return new RocketProcessor(rocketProperties, consumer);
    }
}
