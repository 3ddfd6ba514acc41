/*
 * Integration tests that drive a receiver and a sender against an MQTT broker and check what
 * subscribers get. The receive() helper subscribes a Collector at QoS 1 and expects call() to
 * return 0, sender() builds a sender, and published payloads come back through the Collector's
 * queue. The run prefix in every client id and topic keeps one test's sessions and messages apart
 * from another's. Failure cases expect call() to give -1 and sendToMqtt to give false. The
 * persistent-session test relies on receive() always using the client id "r-" + run.
 */
package com.zalretor.edge.core.mqbus.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.zalretor.edge.core.mqbus.base.EdgeMessage;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

/**
 * Runs against the MQTT broker on localhost:1883; each test uses client ids and topics of its own.
 */
public class MqttBusTest {
    private static final String BROKER = "tcp://localhost:1883";
    /**
     * Port 1 serves as an address where no broker listens, for the connection failure cases.
     */
    private static final String NO_BROKER = "tcp://localhost:1";
    private static final MqttConnectConfig CONNECT = new MqttConnectConfig("test", "");

    /**
     * Eight characters of a random UUID, such as 1a2b3c4d; JUnit makes a new instance for each
     * test method, so each test gets its own prefix.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /** Collects the payloads of arriving messages as text. */
    private static class Collector implements MqttCallbackExtended {
        final BlockingQueue<String> payloads = new LinkedBlockingQueue<>();

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Decodes with the platform default charset; the tests send only ASCII, so the text
            // comes back unchanged.
            payloads.add(new String(message.getPayload()));
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        String next() throws InterruptedException {
            // Waits at most 5 seconds and gives null if nothing came, so a lost message fails the
            // assertion instead of hanging the test.
            return payloads.poll(5, TimeUnit.SECONDS);
        }
    }

    private Collector receive(String topic) throws Exception {
        Collector collector = new Collector();
        MqttReceiveHandler receiver = new MqttReceiveHandler(new MqttClientConfig(BROKER, "r-" + run), CONNECT,
                new MqttSubscribesConfig(new String[] {topic}, new int[] {1}), collector);
        // The receiver is subscribed before any sender publishes; otherwise the broker would have
        // no subscriber to deliver to.
        assertEquals(Integer.valueOf(0), receiver.call());
        return collector;
    }

    private MqttSender sender(String serverUri) throws Exception {
        // The "s-" prefix keeps the sender's id apart from the receiver's "r-" id; under MQTT, a
        // broker drops an existing connection when another client connects with the same id.
        return new MqttSender(new MqttClientConfig(serverUri, "s-" + run), CONNECT);
    }

    @Test
    public void sentTextAndBytesArrive() throws Exception {
        String topic = "test/" + run + "/plain";
        Collector collector = receive(topic);
        MqttSender sender = sender(BROKER);

        assertTrue(sender.sendToMqtt("some text", topic));
        // Uses the byte-array overload with an explicit QoS of 0.
        assertTrue(sender.sendToMqtt(new byte[] {'b', 'y', 't', 'e', 's'}, topic, 0));
        // Both messages come from one client on one topic, and the test expects them in send
        // order.
        assertEquals("some text", collector.next());
        assertEquals("bytes", collector.next());
    }

    @Test
    public void edgeMessageArrivesAsJson() throws Exception {
        String topic = "test/" + run + "/edge";
        Collector collector = receive(topic);

        assertTrue(sender(BROKER).sendToMqtt(new EdgeMessage("42", "content"), topic));
        // The expected text follows the field order id, payload that Gson writes for EdgeMessage.
        assertEquals("{\"id\":\"42\",\"payload\":\"content\"}", collector.next());
    }

    @Test
    public void failuresGiveMinusOneOrFalse() throws Exception {
        MqttSubscribesConfig subscribes = new MqttSubscribesConfig(new String[] {"test/" + run}, new int[] {1});
        // A null connection config must make call() return -1.
        assertEquals(Integer.valueOf(-1), new MqttReceiveHandler(new MqttClientConfig(BROKER, "n-" + run),
                null, subscribes, new Collector()).call());
        // An address with no broker must also give -1.
        assertEquals(Integer.valueOf(-1), new MqttReceiveHandler(new MqttClientConfig(NO_BROKER, "u-" + run),
                CONNECT, subscribes, new Collector()).call());
        assertFalse(sender(NO_BROKER).sendToMqtt("lost", "test/" + run));

        // Topics and QoS levels of different lengths: connected, but nothing is subscribed.
        String topic = "test/" + run + "/unpaired";
        Collector collector = new Collector();
        // With one topic but two QoS levels, call() still reports 0.
        assertEquals(Integer.valueOf(0), new MqttReceiveHandler(new MqttClientConfig(BROKER, "p-" + run), CONNECT,
                new MqttSubscribesConfig(new String[] {topic}, new int[] {1, 1}), collector).call());
        assertTrue(sender(BROKER).sendToMqtt("unheard", topic));
        // Only a one-second wait here, since the test expects nothing to arrive.
        assertNull(collector.payloads.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void senderBuiltWhileTheBrokerIsDownSendsOnceItIsUp() throws Exception {
        int port;
        // Binding port 0 borrows a free port, which is closed again so that nothing listens there
        // yet.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String later = "tcp://localhost:" + port;
        MqttSender sender = sender(later);
        // Nothing listens on the port yet, so the send must fail.
        assertFalse(sender.sendToMqtt("early", "test/" + run));

        // Starts a mosquitto broker on the borrowed port.
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port)).start();
        try {
            boolean sent = false;
            // Tries up to 20 times, one second apart, giving the broker about 20 seconds to start
            // and the sender time to reach it.
            for (int i = 0; i < 20 && !sent; i++) {
                Thread.sleep(1000);
                sent = sender.sendToMqtt("later", "test/" + run);
            }
            assertTrue(sent);
        } finally {
            // Kept in finally so the broker process is stopped even when the assertion fails.
            broker.destroy();
        }
    }

    @Test
    public void messagesQueuedForThePersistentSessionArrive() throws Exception {
        String topic = "test/" + run + "/queued";
        MqttConnectOptions options = new MqttConnectOptions();
        // Without a clean session, the broker keeps the subscription and queues QoS 1 messages for
        // this client id while it is offline.
        options.setCleanSession(false);
        // Uses the same id as receive(), so the broker hands the queued message to the receiver
        // built later.
        MqttClient earlier = new MqttClient(BROKER, "r-" + run, new MemoryPersistence());
        earlier.connect(options);
        earlier.subscribe(topic, 1);
        earlier.disconnect();
        earlier.close();

        assertTrue(sender(BROKER).sendToMqtt("queued", topic));
        // Passes only if the receiver resumes the stored session rather than starting clean.
        assertEquals("queued", receive(topic).next());
    }
}
