/*
 * Boots a context with group GID_TEST and two listeners against RocketServer, the Apache RocketMQ
 * name server and broker run in this JVM, and sends through RocketTemplate. Each delivery is
 * recorded in the static received map by body, and await polls it, so every test uses its own
 * bodies. The runner field builds contexts from RocketConfiguration alone, with group GID_RUNNER
 * and no topic, for the lifecycle and missing-topic cases.
 */
package com.cyvonix.rocket;

import com.aliyun.openservices.ons.api.Admin;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.cyvonix.rocket.stubs.RocketServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(classes = RocketTest.Application.class, properties = "rocket.group-id=GID_TEST")
class RocketTest {
    private static final Map<String, Message> received = new ConcurrentHashMap<>();
    /**
     * Counts deliveries of the body retry; the first throws and the second is recorded, so the
     * retry test expects 2.
     */
    private static final AtomicInteger retryDeliveries = new AtomicInteger();

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RocketConfiguration.class))
            .withPropertyValues("rocket.name-addr=localhost:9876", "rocket.access-key=ak", "rocket.secret-key=sk", "rocket.group-id=GID_RUNNER");

    @Resource
    private RocketTemplate rocketTemplate;

    @BeforeAll
    static void startServer() throws Exception {
        // A new temporary directory per run, so the broker starts with an empty store.
        RocketServer.start(Files.createTempDirectory("rocketmq").toString());
    }

    @Test
    void producerAndConsumerStartAndShutDownWithTheContext() {
        // An array lets the lambda hand the clients out, so their closed state can be checked
        // after run has closed the context.
        Admin[] clients = new Admin[2];
        runner.run(context -> {
            clients[0] = context.getBean(Producer.class);
            clients[1] = context.getBean(Consumer.class);
            assertThat(clients[0].isStarted() && clients[1].isStarted()).isTrue();
            assertThat(context).hasSingleBean(RocketTemplate.class).hasSingleBean(RocketProcessor.class);
        });
        assertThat(clients[0].isClosed() && clients[1].isClosed()).isTrue();
    }

    @Test
    void sendUsesTheDefaultTopicAndKeepsOrAssignsTheKey() throws Exception {
        SendResult result = rocketTemplate.send(message("now"));
        assertThat(result.getMessageId()).isNotEmpty();
        Message now = await("now");
        // The message has no topic, so the template must supply the default; these tests expect
        // example.
        assertThat(now.getTopic()).isEqualTo("example");
        // With no key set, the template must generate 32 uppercase hex digits.
        assertThat(now.getKey()).matches("[0-9A-F]{32}");
        Message keyed = message("keyed");
        keyed.setKey("KEY-1");
        rocketTemplate.send(keyed);
        assertThat(await("keyed").getKey()).isEqualTo("KEY-1");
    }

    @Test
    void timedSendSetsTheStartDeliverTimeAndTakesAPastDateAsNow() throws Exception {
        long before = System.currentTimeMillis();
        // With before = t, the received later message must carry a start deliver time of at least
        // t + 60000, and the epoch date must be raised to at least t.
        rocketTemplate.send(message("later"), 60000L);
        rocketTemplate.send(message("past"), new Date(0));
        assertThat(await("later").getStartDeliverTime()).isGreaterThanOrEqualTo(before + 60000);
        assertThat(await("past").getStartDeliverTime()).isGreaterThanOrEqualTo(before);
    }

    @Test
    void sendOnewayDelivers() throws Exception {
        rocketTemplate.sendOneway(message("oneway"));
        await("oneway");
    }

    @Test
    void sendAsyncCallsOnSuccess() throws Exception {
        CompletableFuture<SendResult> done = new CompletableFuture<>();
        // onException completes the future exceptionally, so get throws with the cause instead of
        // waiting out the 10 s.
        rocketTemplate.sendAsync(message("async"), new SendCallback() {
            @Override
            public void onSuccess(final SendResult result) {
                done.complete(result);
            }

            @Override
            public void onException(final OnExceptionContext context) {
                done.completeExceptionally(context.getException());
            }
        });
        assertThat(done.get(10, TimeUnit.SECONDS).getMessageId()).isNotEmpty();
    }

    @Test
    void listenerGetsOnlyItsTopicAndTags() throws Exception {
        // The Message constructor takes topic, tag and body; the explicit topic orders overrides
        // the default, and only created and paid match OrderListener.
        rocketTemplate.send(new Message("orders", "other", "order-other".getBytes(StandardCharsets.UTF_8)));
        rocketTemplate.send(new Message("orders", "created", "order-created".getBytes(StandardCharsets.UTF_8)));
        rocketTemplate.send(new Message("orders", "paid", "order-paid".getBytes(StandardCharsets.UTF_8)));
        assertThat(await("order-created").getTag()).isEqualTo("created");
        await("order-paid");
        // Gives order-other a second to show up should the tag filter let it through.
        TimeUnit.SECONDS.sleep(1);
        assertThat(received).doesNotContainKey("order-other");
    }

    @Test
    void failingHandlerIsReconsumedLater() throws Exception {
        // The first delivery throws after incrementAndGet returns 1; the second returns 2 and is
        // recorded, so the received copy must show one reconsume and two deliveries in all.
        rocketTemplate.send(message("retry"));
        assertThat(await("retry").getReconsumeTimes()).isEqualTo(1);
        assertThat(retryDeliveries.get()).isEqualTo(2);
    }

    @Test
    void withoutAnyTopicSendAndStartupFail() {
        // Neither the runner nor message() sets a topic, so sending must throw; with a listener
        // lacking @RocketListener, startup must fail with the same message as its root cause.
        runner.run(context -> assertThatThrownBy(() -> context.getBean(RocketTemplate.class).send(message("no-topic")))
                .isInstanceOf(RuntimeException.class).hasMessage("Topic is null or empty."));
        runner.withBean(DefaultListener.class).run(context ->
                assertThat(context).getFailure().hasRootCauseInstanceOf(RuntimeException.class).hasRootCauseMessage("Topic is null or empty."));
    }

    /**
     * Tag test, UTF-8 body, topic left null.
     */
    private static Message message(final String body) {
        return new Message(null, "test", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Up to 600 polls of 100 ms, about 60 s, before asserting.
     */
    private static Message await(final String body) throws InterruptedException {
        for (int n = 0; n < 600 && !received.containsKey(body); ++n) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertThat(received).containsKey(body);
        return received.get(body);
    }

    @EnableAutoConfiguration
    @Import({DefaultListener.class, OrderListener.class})
    static class Application {
    }

    static class DefaultListener extends ConsumeListener {
        @Override
        protected void handle(final Message message, final ConsumeContext context) {
            String body = new String(message.getBody(), StandardCharsets.UTF_8);
            // The short-circuit keeps other bodies from touching the counter; only the first
            // delivery of retry throws.
            if ("retry".equals(body) && retryDeliveries.incrementAndGet() == 1) {
                throw new IllegalStateException("Handler failure");
            }
            received.put(body, message);
        }
    }

    /**
     * Same handling and map as DefaultListener, narrowed to topic orders and tags created and
     * paid.
     */
    @RocketListener(topic = "orders", tag = {"created", "paid"})
    static class OrderListener extends DefaultListener {
    }
}
