/*
 * Holds the username and password a client connects with, both fixed at construction; with no
 * toString override, the default Object text shows neither value.
 */
package com.zalretor.edge.core.mqbus.mqtt;

/**
 * The credentials a client connects with.
 */
public class MqttConnectConfig {
    private final String username;
    private final String password;

    public MqttConnectConfig(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
