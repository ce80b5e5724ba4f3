package com.cyvonix.rocket.stubs;

import java.io.File;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.logging.InternalLoggerFactory;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Stand-in for Alibaba Cloud's RocketMQ (TCP) used by 002_rocket: it runs the real Apache RocketMQ
 * name server (port 9876) and broker (port 10911, advertising 127.0.0.1) in one JVM.
 * Topics are created on first use. Usage: java ... RocketServer [storeDir]
 */
public class RocketServer {
    public static void start(final String storeDir) throws Exception {
        // as BrokerStartup does, else the name server drops the broker's topics
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        // keeps the server's logs out of the application's
        InternalLoggerFactory.setCurrentLoggerType(InternalLoggerFactory.LOGGER_INNER);
        String root = new File(storeDir).getAbsolutePath();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(root + "/namesrv/kvConfig.json");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr("127.0.0.1:9876");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        // Alibaba Cloud rejects a topic that was not created beforehand; this broker creates it.
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(root);
        storeConfig.setStorePathCommitLog(root + "/commitlog");
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("Broker initialize failure: " + root);
        }
        broker.start();
    }

    public static void main(final String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "target/rocketmq-store");
        System.out.println("RocketMQ name server on localhost:9876, broker on 127.0.0.1:10911");
    }
}
