/*
 * Holds the broker URI and client id a client is built with, both fixed at construction; toString
 * puts the two into one readable line.
 */
package com.zalretor.edge.core.mqbus.mqtt;

/**
 * Where a client connects and under which client id.
 */
public class MqttClientConfig {
    private final String serverUri;
    private final String clientId;

    public MqttClientConfig(String serverUri, String clientId) {
        this.serverUri = serverUri;
        this.clientId = clientId;
    }

    public String getServerUri() {
        return serverUri;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return "MqttClientConfig [ serverUri : " + serverUri + ", clientId : " + clientId + " ]";
    }
}
