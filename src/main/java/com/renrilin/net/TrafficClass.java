package com.renrilin.net;

/**
 * IP type-of-service classes for sockets (see java.net.Socket.setTrafficClass).
 */
public enum TrafficClass {
    NORMAL(0x00), LOWCOST(0x02), RELIABILITY(0x04), THROUGHPUT(0x08), LOWDELAY(0x10);

    private final int value;

    TrafficClass(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
