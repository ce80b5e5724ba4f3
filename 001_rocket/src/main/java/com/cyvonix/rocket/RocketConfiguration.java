/*
 * Registers an MQ client built from the bound properties, plus the sending template and the
 * post-processor that starts listeners, both of which take that client.
 */
package com.cyvonix.rocket;

import com.aliyun.mq.http.MQClient;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(RocketProperties.class)
public class RocketConfiguration {

    @Resource
    private RocketProperties rocketProperties;

    @Bean
    public MQClient mqClient() {
        return new MQClient(rocketProperties.getNameAddr(), rocketProperties.getAccessKey(), rocketProperties.getSecretKey());
    }

    /**
     * Both dependent beans are created only when an MQClient bean exists. The template also fails
     * at construction unless the properties hold a non-blank topic.
     */
    @Bean
    @ConditionalOnBean(MQClient.class)
    public RocketTemplate rocketTemplate(MQClient mqClient) {
        return new RocketTemplate(rocketProperties, mqClient);
    }

    @Bean
    @ConditionalOnBean(MQClient.class)
    public RocketProcessor rocketProcessor(MQClient mqClient) {
        return new RocketProcessor(rocketProperties, mqClient);
    }

}
