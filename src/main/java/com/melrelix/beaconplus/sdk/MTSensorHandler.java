/*
 * Builds history and PIR commands for a connected sensor beacon and sends them through a single
 * write callback. Each request method runs only when no operation is in flight. It sets the
 * operating flag, stores the caller's callback, then passes one or more frames built by
 * Tools.getWriteData to writeCallback. The flag is never cleared in this class, so
 * setOperate(false) must be called before another request is accepted. The stored callback is
 * exposed through getOnSensorOperateCallback.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.ReadHistoricalDataListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;

import java.util.HashMap;
import java.util.Map;

public class MTSensorHandler {

    /**
     * setSensorMap replaces the map wholesale, and the getter returns the held reference itself.
     */
    private Map<String, MTSensorModel> sensorMap;
    /**
     * Single-operation guard: while it is true, every request method returns without writing
     * anything.
     */
    private boolean operating;
    private MTCOperationCallback operationCallback;
    private MTSensorOperateCallback operateCallback;
    private ReadHistoricalDataListener historicalListener;
    private MTWriteOperateCallback writeCallback;

    /**
     * A null writeCallback is allowed; requests then write nothing but still set operating.
     */
    public MTSensorHandler(MTWriteOperateCallback writeCallback) {
        this.writeCallback = writeCallback;
        this.sensorMap = new HashMap<>();
        operating = false;
    }

    public Map<String, MTSensorModel> getSensorMap() {
        return sensorMap;
    }

    public void setSensorMap(Map<String, MTSensorModel> sensorMap) {
        this.sensorMap = sensorMap;
    }

    @Deprecated
    public void readSensorHistory(byte[] time, ReadHistoricalDataListener callback) {
        // Deprecated variant: it stores the callback in historicalListener instead of
        // operateCallback, but sends the same bytes as the overload below.
        if (!operating) {
            operating = true;
            sendStartCommand((byte) 0x1A);
            sendStopCommand((byte) 0x19);
            this.historicalListener = callback;
            byte[] frameBytes = Tools.getWriteData((byte) 0x0C, time);
            if (writeCallback != null) {
                writeCallback.onWrite(frameBytes);
            }
        }
    }

    public void readSensorHistory(byte[] time, MTSensorOperateCallback callback) {
        if (!operating) {
            operating = true;
            // Each history read writes three frames in this order: the start command, then the
            // stop command, then the request carrying the time bytes.
            sendStartCommand((byte) 0x1A);
            sendStopCommand((byte) 0x19);
            this.operateCallback = callback;
            byte[] frameBytes = Tools.getWriteData((byte) 0x0C, time);
            if (writeCallback != null) {
                writeCallback.onWrite(frameBytes);
            }
        }
    }

    public void readTempSensorHistory(byte[] time, MTSensorOperateCallback callback) {
        if (!operating) {
            operating = true;
            // For the sensor-specific reads, the codes run request n, stop n+1, start n+2:
            // 0x33/0x34/0x35 here, 0x2A/0x2B/0x2C for LSM, 0x2D/0x2E/0x2F for LIS and
            // 0x30/0x31/0x32 for DPS.
            sendStartCommand((byte) 0x35);
            sendStopCommand((byte) 0x34);
            this.operateCallback = callback;
            byte[] frameBytes = Tools.getWriteData((byte) 0x33, time);
            if (writeCallback != null) {
                writeCallback.onWrite(frameBytes);
            }
        }
    }

    public void readLSMHistory(byte[] time, MTSensorOperateCallback callback) {
        if (!operating) {
            operating = true;
            sendStartCommand((byte) 0x2C);
            sendStopCommand((byte) 0x2B);
            this.operateCallback = callback;
            byte[] frameBytes = Tools.getWriteData((byte) 0x2A, time);
            if (writeCallback != null) {
                writeCallback.onWrite(frameBytes);
            }
        }
    }

    public void readLISHistory(byte[] time, MTSensorOperateCallback callback) {
        if (!operating) {
            operating = true;
            sendStartCommand((byte) 0x2F);
            sendStopCommand((byte) 0x2E);
            this.operateCallback = callback;
            byte[] frameBytes = Tools.getWriteData((byte) 0x2D, time);
            if (writeCallback != null) {
                writeCallback.onWrite(frameBytes);
            }
        }
    }

    public void readDPSHistory(byte[] time, MTSensorOperateCallback callback) {
        if (!operating) {
            operating = true;
            sendStartCommand((byte) 0x32);
            sendStopCommand((byte) 0x31);
            this.operateCallback = callback;
            byte[] frameBytes = Tools.getWriteData((byte) 0x30, time);
            if (writeCallback != null) {
                writeCallback.onWrite(frameBytes);
            }
        }
    }

    /**
     * Start and stop frames are built the same way, with a single zero byte as payload; only the
     * command byte differs.
     */
    private void sendStartCommand(byte command) {
        byte[] frameBytes = Tools.getWriteData(command, new byte[]{0x00});
        if (writeCallback != null) {
            writeCallback.onWrite(frameBytes);
        }
    }

    private void sendStopCommand(byte command) {
        byte[] frameBytes = Tools.getWriteData(command, new byte[]{0x00});
        if (writeCallback != null) {
            writeCallback.onWrite(frameBytes);
        }
    }


    public void readPIRData(byte[] time, MTSensorOperateCallback callback) {
        // PIR reads and saves send one frame, with no start or stop frames before it.
        if (!operating) {
            operating = true;
            this.operateCallback = callback;
            byte[] frameBytes = Tools.getWriteData((byte) 0x22, time);
            if (writeCallback != null) {
                writeCallback.onWrite(frameBytes);
            }
        }
    }


    public void savePIRData(byte[] bytes, MTSensorOperateCallback callback) {
        if (!operating) {
            operating = true;
            this.operateCallback = callback;
            // The caller's bytes are sent unchanged as the payload of command 0x21.
            byte[] frameBytes = Tools.getWriteData((byte) 0x21, bytes);
            if (writeCallback != null) {
                writeCallback.onWrite(frameBytes);
            }
        }
    }

    public MTSensorOperateCallback getOnSensorOperateCallback() {
        return operateCallback;
    }


    public MTCOperationCallback getMtcOperationCallback() {
        return operationCallback;
    }

    public boolean isOperate() {
        return operating;
    }

    /**
     * The only way to clear the guard. If it is never called after an operation finishes, every
     * later request is skipped without any write or callback.
     */
    public void setOperate(boolean operate) {
        this.operating = operate;
    }
}
