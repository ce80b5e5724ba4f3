/*
 * Subscribes each bean that is a message listener to the shared consumer after the bean is
 * initialised, leaving other beans unchanged. The topic comes from the annotation when it names
 * one, otherwise from the configured default, and a missing topic fails bean creation. Tags from
 * the annotation are joined into a subscription expression, defaulting to all tags.
 */
package com.cyvonix.rocket;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.MessageListener;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

/**
 * Rocket processor
 */
public class RocketProcessor implements BeanPostProcessor {
    private RocketProperties rocketProperties;
    private Consumer consumer;

    public RocketProcessor(RocketProperties rocketProperties, Consumer consumer) {
        this.rocketProperties = rocketProperties;
        this.consumer = consumer;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Resolves the class behind a proxy so an annotation on the real class is still found.
        Class<?> clazz = AopUtils.getTargetClass(bean);
        if (bean instanceof MessageListener) {
            MessageListener listener = (MessageListener) bean;
            RocketListener annotation = AnnotationUtils.getAnnotation(clazz, RocketListener.class);

            String topic = rocketProperties.getTopic();
            String subExpression = "";

            if (null != annotation && !StringUtils.isEmpty(annotation.topic())) {
                topic = annotation.topic();
            }

            if (StringUtils.isEmpty(topic)) {
                throw new RuntimeException("Topic is null or empty.");
            }

            if (null != annotation) {
                // Tags {"A","B"} give "A||B"; an empty tag array gives an empty string, which
                // becomes "*" below.
                subExpression = StringUtils.arrayToDelimitedString(annotation.tag(), "||");
            }

            if (StringUtils.isEmpty(subExpression)) {
                subExpression = "*";
            }

            consumer.subscribe(topic, subExpression, listener);
        }
        return bean;
    }
}
