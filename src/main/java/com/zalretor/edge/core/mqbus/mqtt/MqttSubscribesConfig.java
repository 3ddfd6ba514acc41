package com.zalretor.edge.core.mqbus.mqtt;

import java.util.Arrays;

/**
 * The topics a receiver subscribes, each paired by index with its QoS level.
 */
public class MqttSubscribesConfig {
    private final String[] topics;
    private final int[] qoss;

    public MqttSubscribesConfig(String[] topics, int[] qoss) {
        this.topics = topics;
        this.qoss = qoss;
    }

    public String[] getTopics() {
        return topics;
    }

    public int[] getQoss() {
        return qoss;
    }

    @Override
    public String toString() {
        return "MqttSubscribesConfig [ topics : " + Arrays.toString(topics) + ", qoss : " + Arrays.toString(qoss) + " ]";
    }
}
