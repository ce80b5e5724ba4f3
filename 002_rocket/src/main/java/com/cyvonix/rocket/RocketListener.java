/*
 * Marks a listener class with the topic and tags it subscribes to; an empty topic means the
 * configured default topic is used.
 */
package com.cyvonix.rocket;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * rocket consumer listener
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RocketListener {
    public String topic() default "";

    public String[] tag() default "*";
}
