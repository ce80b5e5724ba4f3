package com.cyvonix.rocket.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Alibaba Cloud's MQ HTTP endpoint used by 001_rocket: an in-memory server on localhost that answers
 * publish, consume and acknowledge as shared/mq-http-protocol.md describes. Each consumer group gets each message
 * of a topic once, with tag filter, start deliver time and long poll. Usage: java ... MqHttpServer [port]
 */
public class MqHttpServer {
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String NS = " xmlns=\"http://mq.aliyuncs.com/doc/v1\">";

    private final List<Stored> messages = new ArrayList<>();
    // "topic group" -> ids of the messages handed to that group
    private final Map<String, Set<String>> handedOut = new HashMap<>();

    private static class Stored {
        String id, topic, body, tag, properties;
        long publishTime, deliverTime;
    }

    public static void start(final int port) throws IOException {
        MqHttpServer stub = new MqHttpServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/topics/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        });
        // long polls wait on their own threads
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Requests are answered without checking their signature or access key, unlike the MQ HTTP
     * service, which rejects a request whose Authorization header does not verify.
     */
    private void handle(final HttpExchange exchange) throws Exception {
        // Any topic in the path is accepted and created on first publish, unlike the MQ HTTP
        // service, which answers an unknown topic with an error.
        String topic = exchange.getRequestURI().getPath().split("/")[2];
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            Stored m = publish(topic, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()));
            reply(exchange, 201, "<Message" + NS + element("MessageId", m.id) + element("MessageBodyMD5", md5(m.body)) + "</Message>");
        } else if ("GET".equals(exchange.getRequestMethod())) {
            List<Stored> ready = consume(topic, query.get("consumer"), query.get("tag"), Integer.parseInt(query.get("numOfMessages")),
                    1000L * Integer.parseInt(query.getOrDefault("waitseconds", "0")));
            if (ready.isEmpty()) {
                reply(exchange, 404, "<Error" + NS + element("Code", "MessageNotExist") + element("Message", "Message not exist.")
                        + element("RequestId", UUID.randomUUID().toString()) + element("HostId", "localhost") + "</Error>");
                return;
            }
            StringBuilder xml = new StringBuilder("<Messages" + NS);
            for (Stored m : ready) {
                long now = System.currentTimeMillis();
                xml.append("<Message>").append(element("MessageId", m.id)).append(element("ReceiptHandle", m.id))
                        .append(element("MessageBody", m.body)).append(element("MessageBodyMD5", md5(m.body)))
                        .append(element("PublishTime", m.publishTime)).append(element("FirstConsumeTime", now))
                        .append(element("NextConsumeTime", now + 300000)).append(element("ConsumedTimes", 1))
                        .append(element("MessageTag", m.tag)).append(element("Properties", m.properties)).append("</Message>");
            }
            reply(exchange, 200, xml.append("</Messages>").toString());
        } else {
            // DELETE: acknowledge; a message handed out is never handed to its group again
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        }
    }

    private synchronized Stored publish(final String topic, final Document request) {
        Stored m = new Stored();
        m.id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        m.topic = topic;
        m.body = text(request, "MessageBody");
        m.tag = text(request, "MessageTag");
        m.properties = text(request, "Properties");
        m.publishTime = System.currentTimeMillis();
        m.deliverTime = m.publishTime;
        for (String property : m.properties.split("\\|")) {
            if (property.startsWith("__STARTDELIVERTIME:")) {
                m.deliverTime = Long.parseLong(property.substring("__STARTDELIVERTIME:".length()));
            }
        }
        messages.add(m);
        notifyAll();
        return m;
    }

    private synchronized List<Stored> consume(final String topic, final String group, final String tag, final int num, final long waitMillis)
            throws InterruptedException {
        Set<String> handed = handedOut.computeIfAbsent(topic + " " + group, key -> new HashSet<>());
        List<String> tags = null == tag || "*".equals(tag) ? null : Arrays.asList(tag.split("\\|\\|"));
        long deadline = System.currentTimeMillis() + waitMillis;
        List<Stored> ready = new ArrayList<>();
        while (true) {
            long now = System.currentTimeMillis();
            for (Stored m : messages) {
                if (ready.size() < num && m.topic.equals(topic) && m.deliverTime <= now && !handed.contains(m.id)
                        && (null == tags || tags.contains(m.tag))) {
                    handed.add(m.id);
                    ready.add(m);
                }
            }
            if (!ready.isEmpty() || now >= deadline) {
                return ready;
            }
            // wakes on publish, and at least every 100 ms for timed messages
            wait(Math.min(100, deadline - now));
        }
    }

    private static String text(final Document document, final String name) {
        NodeList nodes = document.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    private static String element(final String name, final Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    private static String md5(final String body) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, digest));
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        byte[] bytes = (XML + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(final String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("MQ HTTP stand-in on http://localhost:" + port);
    }
}
