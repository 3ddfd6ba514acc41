/*
 * Publishes payloads to an MQTT broker over one client that the constructor creates and connects,
 * and that all sends share. Every sendToMqtt overload funnels into the byte-array form.
 * EdgeMessage becomes a string through JsonConvertUtils, strings become bytes, and the
 * two-argument forms use QoS 1. The byte-array form publishes without retain and blocks until
 * delivery completes or the wait runs out. It reports the outcome as a boolean instead of throwing
 * MqttException.
 */
package com.zalretor.edge.core.mqbus.mqtt;

import com.zalretor.edge.core.common.util.convert.JsonConvertUtils;
import com.zalretor.edge.core.mqbus.base.EdgeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttSender {
    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());
    /**
     * In milliseconds; used both as the client's time-to-wait, including connect, and as the
     * per-message wait in sendToMqtt.
     */
    private static final long DEFAULT_CLIENT_WAIT_TIMEOUT = 10000L;

    private final MqttClientConfig mqttClientConfig;
    private final MqttConnectConfig mqttConnectConfig;

    private final MqttClient mqttClient;

    public MqttSender(MqttClientConfig mqttClientConfig,
                      MqttConnectConfig mqttConnectConfig) throws MqttException {
        this.mqttClientConfig = mqttClientConfig;
        this.mqttConnectConfig = mqttConnectConfig;
        this.mqttClient = new MqttClient(mqttClientConfig.getServerUri(), mqttClientConfig.getClientId(), new MemoryPersistence());
        // A failed connect is logged and starts Paho's reconnect, so the sender is still built and
        // later sends return false until it connects.
        this.connectBroker();
    }

    /**
     * QoS 1 is at-least-once, so the broker may receive a duplicate.
     */
    public boolean sendToMqtt(byte[] message, String topic) {
        return this.sendToMqtt(message, topic, 1);
    }

    public boolean sendToMqtt(byte[] message, String topic, int qos) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" >>>>>> start sendToMqtt >>>>>> ");
            // The payload is decoded with the platform default charset only for this log line.
            LOGGER.debug(" [ message : " + new String(message) + ", topic : " + topic + ", qos : " + qos + " ] ");
        }
        try {
            MqttTopic mqttTopic = this.mqttClient.getTopic(topic);
            MqttDeliveryToken token = mqttTopic.publish(message, qos, false);
            // Blocks the calling thread for up to 10000 ms; at QoS 1, completion means the broker
            // acknowledged the publish.
            token.waitForCompletion(DEFAULT_CLIENT_WAIT_TIMEOUT);
            if (token.isComplete()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" >>>>>> completion    : " + token.isComplete() + " >>>>>> ");
                }
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" <<<<<<< end sendToMqtt <<<<<<< ");
            }
            // True only if delivery finished within the wait. A publish while disconnected throws
            // MqttException, which yields false.
            return token.isComplete();
        } catch (MqttException e) {
            LOGGER.error(e.getMessage(), e.fillInStackTrace());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" <<<<<<< end sendToMqtt <<<<<<< ");
            }
            return false;
        }
    }

    public boolean sendToMqtt(String message, String topic) {
        return this.sendToMqtt(message, topic, 1);
    }

    public boolean sendToMqtt(String message, String topic, int qos) {
        // getBytes uses the platform default charset, so receivers must decode with the same
        // charset.
        return this.sendToMqtt(message.getBytes(), topic, qos);
    }

    public boolean sendToMqtt(EdgeMessage edgeMessage, String topic) {
        return this.sendToMqtt(edgeMessage, topic, 1);
    }

    public boolean sendToMqtt(EdgeMessage edgeMessage, String topic, int qos) {
        return this.sendToMqtt(JsonConvertUtils.convertToString(edgeMessage), topic, qos);
    }

    private void connectBroker() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(false);
        // The connect config and its password must be non-null, or the constructor throws
        // NullPointerException.
        options.setUserName(this.mqttConnectConfig.getUsername());
        options.setPassword(this.mqttConnectConfig.getPassword().toCharArray());
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(30);
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" >>>>>> connectBroker >>>>>> ");
            }
            // Set before connect so the first connect also waits at most 10000 ms.
            mqttClient.setTimeToWait(DEFAULT_CLIENT_WAIT_TIMEOUT);
            mqttClient.connect(options);
        } catch (MqttException e) {
            LOGGER.error(e.getMessage(), e.fillInStackTrace());
            // Automatic reconnect starts only on a lost connection, so a failed first connect starts
            // it here.
            try {
                mqttClient.reconnect();
            } catch (MqttException reconnectException) {
                LOGGER.error(reconnectException.getMessage(), reconnectException.fillInStackTrace());
            }
        }
    }
}
