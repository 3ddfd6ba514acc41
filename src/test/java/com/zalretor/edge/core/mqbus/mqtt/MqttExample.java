/*
 * Subscribes one receiver to a topic, then publishes each text argument there twice: once as plain
 * text and once wrapped in an EdgeMessage that travels as JSON. It prints each send result and
 * each arrival. A latch counts the expected arrivals, so main waits up to 5 seconds for them
 * before ending the JVM.
 */
package com.zalretor.edge.core.mqbus.mqtt;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.zalretor.edge.core.mqbus.base.EdgeMessage;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Example: receives on a topic, then sends each text there once as a String and once as an
 * EdgeMessage. Arguments: serverUri topic text [text ...]
 */
public class MqttExample {
    public static void main(String[] args) throws Exception {
        String serverUri = args[0];
        String topic = args[1];
        MqttConnectConfig connectConfig = new MqttConnectConfig("example", "");
        // Two arrivals are expected per text; for arguments "srv t a b" that is 2 * (4 - 2) = 4.
        CountDownLatch arrivals = new CountDownLatch(2 * (args.length - 2));

        MqttCallbackExtended callback = new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String arrivedTopic, MqttMessage message) {
                System.out.println("received on " + arrivedTopic + ": " + new String(message.getPayload()));
                // Counts down on the client's callback thread, releasing the await in main.
                arrivals.countDown();
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        };
        MqttReceiveHandler receiver = new MqttReceiveHandler(
                new MqttClientConfig(serverUri, "example-receiver"), connectConfig,
                new MqttSubscribesConfig(new String[] {topic}, new int[] {1}), callback);
        // Prints 0 or -1, the results the tests treat as success and failure.
        System.out.println("call() returned " + receiver.call());

        MqttSender sender = new MqttSender(new MqttClientConfig(serverUri, "example-sender"), connectConfig);
        for (int i = 2; i < args.length; i++) {
            System.out.println("sent \"" + args[i] + "\": " + sender.sendToMqtt(args[i], topic));
            // Ids start at 1: args[2] gets id "1".
            EdgeMessage edgeMessage = new EdgeMessage(String.valueOf(i - 1), args[i]);
            System.out.println("sent EdgeMessage " + edgeMessage.getId() + ": " + sender.sendToMqtt(edgeMessage, topic));
        }
        // Returns after 5 seconds even if fewer messages arrived; the result is not checked.
        arrivals.await(5, TimeUnit.SECONDS);
        // Neither class disconnects its client, so the JVM is ended here.
        System.exit(0);
    }
}
