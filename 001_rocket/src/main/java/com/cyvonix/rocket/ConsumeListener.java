/*
 * Runs one polling loop per worker thread that pulls messages from a consumer, acknowledges each
 * one and then passes it to the subclass's handle method. startup creates the workers and keeps
 * their executors in a shared list. destroy is called when the container disposes the bean; it
 * shuts those executors down, which ends each loop at its next check.
 */
package com.cyvonix.rocket;

import com.aliyun.mq.http.MQConsumer;
import com.aliyun.mq.http.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

public abstract class ConsumeListener implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ConsumeListener.class);

    private final List<ExecutorService> services = new ArrayList<>();

    /**
     * Starts `threads` workers that all poll the same consumer. threads must be non-null, and zero
     * or a negative count starts none.
     */
    public void startup(MQConsumer consumer, Integer threads) {
        for(int n = 0 ; n < threads ; ++n) {
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(() -> {
                // Shutdown is checked only between polls, so after destroy a worker still finishes
                // its current poll and that batch before it exits.
                while(!service.isShutdown()) {
                    List<Message> messages = null;
                    try {
                        messages = consumer.consumeMessage(1, 3);
                    } catch(Exception ex) {
                        // A failure seen after shutdown is not logged. Otherwise the worker waits
                        // two seconds before polling again, and messages stays null, so nothing is
                        // processed this round.
                        if(!service.isShutdown()) {
                            log.warn("Consume message failure: {}", ex.getMessage());
                            try {
                                TimeUnit.SECONDS.sleep(2);
                            } catch(InterruptedException ignore) { }
                        }
                    }
                    if(null != messages && !messages.isEmpty()) {
                        for(Message message : messages) {
                            // Acknowledge before handling, so a failing handler does not cause redelivery
                            if(StringUtils.hasText(message.getReceiptHandle())) {
                                try {
                                    consumer.ackMessage(Collections.singletonList(message.getReceiptHandle()));
                                } catch(Exception ex) {
                                    log.warn("Acknowledge message failure: {} {}", message.getMessageId(), ex.getMessage());
                                }
                            }
                            // A handler exception is logged for that message only and stops
                            // neither the loop nor the rest of the batch.
                            try {
                                handle(message);
                            } catch(Exception ex) {
                                log.error(String.format("Consume message failure: %s", message.getMessageId()), ex);
                            }
                        }
                    }
                }
            });
            services.add(service);
        }
    }

    @Override
    public void destroy() throws Exception {
        for(ExecutorService service : services) {
            service.shutdown();
        }
    }

    /**
     * Called on a worker thread once per received message. With several workers, calls can run
     * concurrently.
     */
    protected abstract void handle(Message message);

}
