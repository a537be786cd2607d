package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Listener of the deprecated MTSensorHandler.readSensorHistory. That call only keeps it: the
 * records it asks for reach the MTSensorOperateCallback of the other readSensorHistory.
 */
public interface ReadHistoricalDataListener {
}
