/*
 * Runs one subscriber connection as a Callable task. The constructor builds the Paho client, and
 * call() logs the configs and delegates to connectBroker. connectBroker connects, then subscribes
 * all configured topics in one request. After that, messages arrive on Paho's threads through the
 * callback, so the task returns as soon as setup ends.
 */
package com.zalretor.edge.core.mqbus.mqtt;

import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the callback, connects and subscribes when run. call() yields 0 on success, and -1 if the
 * connect config is missing or a Paho call fails.
 */
public class MqttReceiveHandler implements Callable<Integer> {
    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    /**
     * In milliseconds; set after connect as the longest time later blocking client calls wait.
     */
    private static final long DEFAULT_CLIENT_WAIT_TIMEOUT = 3000L;

    private final MqttClientConfig mqttClientConfig;
    private final MqttConnectConfig mqttConnectConfig;
    private final MqttSubscribesConfig mqttSubscribesConfig;
    private final MqttCallbackExtended mqttCallbackExtended;

    private final MqttClient mqttClient;

    public MqttReceiveHandler(MqttClientConfig mqttClientConfig,
                              MqttConnectConfig mqttConnectConfig,
                              MqttSubscribesConfig mqttSubscribesConfig,
                              MqttCallbackExtended mqttCallbackExtended) throws MqttException {
        this.mqttClientConfig = mqttClientConfig;
        this.mqttConnectConfig = mqttConnectConfig;
        this.mqttSubscribesConfig = mqttSubscribesConfig;
        this.mqttCallbackExtended = mqttCallbackExtended;

        // Because the client is built here, an invalid server URI or client id fails construction
        // with MqttException before the task ever runs.
        this.mqttClient = new MqttClient(mqttClientConfig.getServerUri(), mqttClientConfig.getClientId(), new MemoryPersistence());
    }

    @Override
    public Integer call() throws Exception {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(" >>>>>>> start call >>>>>>> ");
            LOGGER.info(" MqttClientConfig      : " + (mqttClientConfig != null ? mqttClientConfig.toString() : null));
            LOGGER.info(" MqttSubscribesConfig  : " + (mqttSubscribesConfig != null ? mqttSubscribesConfig.toString() : null));
        }
        return this.connectBroker();
    }

    private Integer connectBroker() {
        if (this.mqttConnectConfig != null) {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            // With clean session off, the broker keeps this client id's subscriptions and queued
            // QoS 1/2 messages across reconnects.
            options.setCleanSession(false);
            options.setUserName(this.mqttConnectConfig.getUsername());
            // The password must be non-null: a NullPointerException from toCharArray is not caught
            // by the MqttException handler and escapes call().
            options.setPassword(this.mqttConnectConfig.getPassword().toCharArray());
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(30);
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" >>>>>> connectBroker >>>>>> ");
                }
                // Set before connect, so messages the broker queued for this session reach the callback.
                if (this.mqttCallbackExtended != null) {
                    mqttClient.setCallback(this.mqttCallbackExtended);
                }
                this.mqttClient.connect(options);
                // Topics and QoS values pair by index. For example, topics {"a","b"} with QoS {1}
                // gives lengths 2 != 1, so the subscribe is skipped and 0 is still returned.
                if (this.mqttSubscribesConfig != null
                        && this.mqttSubscribesConfig.getTopics() != null
                        && this.mqttSubscribesConfig.getQoss() != null
                        && this.mqttSubscribesConfig.getTopics().length == this.mqttSubscribesConfig.getQoss().length) {
                    this.mqttClient.subscribe(this.mqttSubscribesConfig.getTopics(), this.mqttSubscribesConfig.getQoss());
                }
                // With manual acks off, Paho acknowledges each QoS 1/2 message once the callback's
                // messageArrived returns.
                mqttClient.setManualAcks(false);
                this.mqttClient.setTimeToWait(DEFAULT_CLIENT_WAIT_TIMEOUT);
            } catch (MqttException e) {
                LOGGER.error(e.getMessage(), e.fillInStackTrace());
                return -1;
            }
        } else {
            return -1;
        }
        return 0;
    }
}
