/*
 * After each bean initializes, starts consuming for any bean that is a ConsumeListener. It
 * resolves the topic, tag filter and worker count from the listener's annotation and the shared
 * properties, gets a consumer for the configured group, and calls startup.
 */
package com.cyvonix.rocket;

import com.aliyun.mq.http.MQClient;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

public class RocketProcessor implements BeanPostProcessor {

    private final RocketProperties properties;
    private final MQClient client;

    public RocketProcessor(RocketProperties properties, MQClient client) {
        this.properties = properties;
        this.client = client;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Reads the annotation from the target class so that it is still found when the bean is a
        // proxy.
        Class<?> clazz = AopUtils.getTargetClass(bean);
        if(bean instanceof ConsumeListener) {
            ConsumeListener listener = (ConsumeListener)bean;
            RocketListener annotation = AnnotationUtils.getAnnotation(clazz, RocketListener.class);
            String topic = properties.getTopic();
            if(null != annotation && StringUtils.hasText(annotation.topic())) {
                topic = annotation.topic();
            }
            if(!StringUtils.hasText(topic)) {
                throw new IllegalStateException("Topic is null or empty.");
            }
            // Tags are joined with "||", so tags {"A", "B"} give "A||B". With no annotation or an
            // empty tag array the result is "", which falls back to "*".
            String subExpression = "";
            if(null != annotation) {
                subExpression = StringUtils.arrayToDelimitedString(annotation.tag(), "||");
            }
            if(!StringUtils.hasText(subExpression)) {
                subExpression = "*";
            }
            // A missing or non-positive thread count is replaced by the processor count and
            // written back into the shared properties, so later listeners reuse that value.
            if(null == properties.getThreads() || properties.getThreads() < 1) {
                properties.setThreads(Runtime.getRuntime().availableProcessors());
            }
            listener.startup(client.getConsumer(topic, properties.getGroupId(), subExpression), properties.getThreads());
        }
        return bean;
    }

}
