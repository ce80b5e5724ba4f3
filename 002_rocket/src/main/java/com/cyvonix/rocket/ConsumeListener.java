/*
 * Adapts the message listener contract so subclasses only implement handle: a normal return
 * commits the message, while a thrown exception is logged and answered with a request to redeliver
 * later.
 */
package com.cyvonix.rocket;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rocket consumer listener
 *
 * Note: The class is only used for consumer processing message.
 */
public abstract class ConsumeListener implements MessageListener {
    private final static Logger log = LoggerFactory.getLogger(ConsumeListener.class);

    protected abstract void handle(final Message message, final ConsumeContext context);

    @Override
    public Action consume(final Message message, final ConsumeContext context) {
        try {
            handle(message, context);
            return Action.CommitMessage;
        } catch (final Exception ex) {
            // Only Exception is caught, so an Error thrown by handle still propagates out of
            // consume.
            log.error(ex.getMessage(), ex);
            return Action.ReconsumeLater;
        }
    }
}
