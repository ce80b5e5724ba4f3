/*
 * Boots a context with auto-configuration and two listeners against MqHttpServer on
 * localhost:18080, then sends through RocketTemplate or the MQClient bean. Each delivery lands in
 * the static received map keyed by body, which await polls, so each test uses bodies no other test
 * sends. The runner field builds separate contexts from RocketConfiguration alone for the shutdown
 * and missing-topic cases.
 */
package com.cyvonix.rocket;

import com.aliyun.mq.http.MQClient;
import com.aliyun.mq.http.model.AsyncCallback;
import com.aliyun.mq.http.model.Message;
import com.aliyun.mq.http.model.TopicMessage;
import com.cyvonix.rocket.stubs.MqHttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(classes = RocketTest.Application.class, properties = {"rocket.name-addr=http://localhost:18080", "rocket.threads=1"})
class RocketTest {

    // Static and concurrent: listener threads write it while the test thread reads it, and entries
    // persist across tests.
    private static final Map<String, Message> received = new ConcurrentHashMap<>();
    private static final AtomicInteger failures = new AtomicInteger();

    // Each run builds a fresh context from RocketConfiguration plus that run's properties and
    // beans, and closes it when the callback returns.
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RocketConfiguration.class))
            .withPropertyValues("rocket.name-addr=http://localhost:18080", "rocket.access-key=ak", "rocket.secret-key=sk");

    @Resource
    private ApplicationContext context;

    @Resource
    private RocketTemplate rocketTemplate;

    // A static @BeforeAll runs before Spring loads the context for the first test instance, so the
    // server listens before any consumer polls.
    @BeforeAll
    static void startServer() throws IOException {
        MqHttpServer.start(18080);
    }

    @Test
    void autoConfiguresFromPropertiesAlone() {
        assertThat(context.getBean(MQClient.class)).isNotNull();
        assertThat(context.getBean(RocketProcessor.class)).isNotNull();
        assertThat(rocketTemplate).isNotNull();
    }

    @Test
    void sendAssignsARandomKeyAndKeepsASetOne() throws Exception {
        // No key is set, so the received key must be one the template generated: 32 uppercase hex
        // digits.
        TopicMessage sent = rocketTemplate.send(message("no-key", null));
        assertThat(sent.getMessageId()).isNotEmpty();
        assertThat(await("no-key").getMessageKey()).matches("[0-9A-F]{32}");
        TopicMessage keyed = message("keyed", null);
        keyed.setMessageKey("KEY-1");
        rocketTemplate.send(keyed);
        assertThat(await("keyed").getMessageKey()).isEqualTo("KEY-1");
    }

    @Test
    void timedSendIsNotDeliveredBeforeItsTime() throws Exception {
        long sentAt = System.currentTimeMillis();
        // MqHttpServer hands a message out only once its deliver time has passed and stamps
        // FirstConsumeTime at that moment, so a 2000 ms delay from sentAt = t must give at least t
        // + 2000.
        rocketTemplate.send(message("delayed", null), 2000L);
        assertThat(await("delayed").getFirstConsumeTime()).isGreaterThanOrEqualTo(sentAt + 2000);
    }

    @Test
    void timedSendTakesAPastDateAsNow() throws Exception {
        long before = System.currentTimeMillis();
        // Date(0) is the epoch; the start deliver time read back must still be no earlier than the
        // send, so a past date counts as now.
        rocketTemplate.send(message("past", null), new Date(0));
        assertThat(await("past").getStartDeliverTime()).isGreaterThanOrEqualTo(before);
    }

    @Test
    void sendAsyncCallsOnSuccessWithThePublishedMessage() throws Exception {
        CompletableFuture<TopicMessage> done = new CompletableFuture<>();
        // onFail completes the future exceptionally, so get throws at once instead of waiting out
        // the 10 s timeout.
        rocketTemplate.sendAsync(message("async", null), new AsyncCallback<TopicMessage>() {
            @Override
            public void onSuccess(TopicMessage result) {
                done.complete(result);
            }

            @Override
            public void onFail(Exception ex) {
                done.completeExceptionally(ex);
            }
        });
        assertThat(done.get(10, TimeUnit.SECONDS).getMessageId()).isNotEmpty();
        await("async");
    }

    @Test
    void listenerGetsOnlyItsTopicAndTags() throws Exception {
        MQClient client = context.getBean(MQClient.class);
        // Publishes straight through the SDK producer, bypassing RocketTemplate; OrderListener
        // subscribes to topic orders with tags created and paid only.
        client.getProducer("orders").publishMessage(message("order-other", "other"));
        client.getProducer("orders").publishMessage(message("order-created", "created"));
        client.getProducer("orders").publishMessage(message("order-paid", "paid"));
        assertThat(await("order-created").getMessageTag()).isEqualTo("created");
        await("order-paid");
        assertThat(received).doesNotContainKey("order-other");
    }

    @Test
    void failingHandlerIsLoggedNotRedeliveredAndTheNextMessagesStillArrive() throws Exception {
        // DefaultListener counts and throws on fail; after-fail must still arrive, and the extra
        // second gives any redelivery of fail time to raise the count to 2.
        rocketTemplate.send(message("fail", null));
        rocketTemplate.send(message("after-fail", null));
        await("after-fail");
        TimeUnit.SECONDS.sleep(1);
        assertThat(failures.get()).isEqualTo(1);
    }

    @Test
    void closingTheContextStopsThePollingThreads() throws Exception {
        CompletableFuture<Thread> poller = new CompletableFuture<>();
        // A throwaway context with its own group and one thread; the listener captures the thread
        // that handles the message, which must end once run closes the context.
        runner.withPropertyValues("rocket.topic=example", "rocket.group-id=GID_SHUTDOWN", "rocket.threads=1")
                .withBean(ConsumeListener.class, () -> new ConsumeListener() {
                    @Override
                    protected void handle(Message message) {
                        poller.complete(Thread.currentThread());
                    }
                })
                .run(context -> context.getBean(RocketTemplate.class).send(message("shutdown", null)));
        Thread thread = poller.get(10, TimeUnit.SECONDS);
        thread.join(10000);
        assertThat(thread.isAlive()).isFalse();
    }

    @Test
    void startupWithoutTopicFails() {
        // Without rocket.topic and with a listener lacking @RocketListener, startup must fail; the
        // root cause is checked by type and exact message.
        runner.withPropertyValues("rocket.group-id=GID_NO_TOPIC").withBean(DefaultListener.class).run(context ->
                assertThat(context).getFailure().hasRootCauseInstanceOf(IllegalStateException.class).hasRootCauseMessage("Topic is null or empty."));
    }

    private static TopicMessage message(String body, String tag) {
        return new TopicMessage(body.getBytes(StandardCharsets.UTF_8), tag);
    }

    // Polls every 100 ms up to 100 times, about 10 s, then asserts so a missing body fails the
    // test instead of returning null.
    private static Message await(String body) throws InterruptedException {
        for(int n = 0 ; n < 100 && !received.containsKey(body) ; ++n) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(received).containsKey(body);
        return received.get(body);
    }

    @EnableAutoConfiguration
    @Import({DefaultListener.class, OrderListener.class})
    static class Application {
    }

    // Records each message by body; fail is counted and thrown instead, so it is never recorded.
    static class DefaultListener extends ConsumeListener {

        @Override
        protected void handle(Message message) {
            if("fail".equals(message.getMessageBodyString())) {
                failures.incrementAndGet();
                throw new IllegalStateException("Handler failure");
            }
            received.put(message.getMessageBodyString(), message);
        }

    }

    // Shares DefaultListener's handling and map, but the annotation narrows it to topic orders and
    // tags created and paid.
    @RocketListener(topic = "orders", tag = {"created", "paid"})
    static class OrderListener extends DefaultListener {
    }

}
