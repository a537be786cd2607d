/*
 * Keeps the latest decoded advertising state for one scanned beacon. handleAdvData decodes a raw
 * advertisement into JSON, reads its service data and, by frame type, builds a frame object. UID,
 * URL and iBeacon frames go into a de-duplicated list. Each sensor or TLM frame replaces the
 * previous frame of its type in a map, and a device-info frame only updates the name and battery.
 * getAdvFrames merges both collections for callers, while RSSI, MAC, connectability and
 * last-update time are set from outside through setters.
 */
package com.melrelix.beaconplus.sdk;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTFrameHandler {


    /**
     * Shown until a device-info frame is decoded; every such frame overwrites it.
     */
    private String deviceName = "Unnamed";


    private boolean connectable;

    /**
     * Written both by device-info frames and by iBeacon frames in the F1FF case, so whichever of
     * the two arrived last wins.
     */
    private int battery;

    private int rssi;
    private String mac;
    private long lastUpdate;
    private int status;
    /**
     * Identity frames (UID, URL, iBeacon) in arrival order. A frame is appended only when no entry
     * reports isaSameFrame, and nothing in this class removes or replaces entries.
     */
    private ArrayList<MinewFrame> multiFrames = new ArrayList<>();
    /**
     * Latest frame per type, keyed by FrameType.getValue(), so a new frame of the same type
     * overwrites the previous one.
     */
    private HashMap<Integer, MinewFrame> sensorFrames = new HashMap();
    /**
     * Reused output buffer: every getAdvFrames caller receives this same list instance, which is
     * cleared and refilled on the next call.
     */
    private ArrayList<MinewFrame> frameList = new ArrayList<>();


    /**
     * Returns false only for a UID frame whose service data is empty or shorter than 40
     * characters. Every other path returns true, including duplicates and frame types with no
     * case.
     */
    protected synchronized boolean handleAdvData(byte[] adv_data) {
        FrameType frameType = FrameUtils.getFrameType(adv_data);
        JSONObject root = Tools.decodeAdvData(adv_data);
        // Both strings stay null when the decoded JSON lacks the key, because the JSONException
        // thrown by getString is swallowed.
        String rawData = null;
        String manufacturerData = null;
        try {
            rawData = root.getString("serviceData");
            LogUtils.e("", "serviceData " + rawData);
        } catch (JSONException e) {
        }
        try {
            manufacturerData = root.getString("manufacturerData");
        } catch (JSONException e) {
        }
        LogUtils.e("MTFrameHandler", "serviceData " + rawData);
        LogUtils.e("MTFrameHandler", "manufacturerData " + manufacturerData);

        // True only when the service UUID list contains F1FF and the service data is exactly 44
        // characters long. It gates iBeacon handling and guarantees that the battery substring
        // below has exactly two characters.
        boolean otaFlag = false;
        try {
            JSONArray jsonArray = root.getJSONArray("serviceUUIDs");
            for (int i = 0; i < jsonArray.length(); i++) {
                if ("F1FF".equals(jsonArray.getString(i))) {
                    if (rawData != null && rawData.length() == 44) {
                        otaFlag = true;
                    }
                }
            }
        } catch (JSONException e) {
        }
        switch (frameType) {
            case FrameUID:
                // This length check is the only validation before parsing, so shorter UID data is
                // rejected rather than passed to UidFrame.
                if (TextUtils.isEmpty(rawData) || rawData.length() < 40) {
                    return false;
                }
                // The duplicate scan and the append run under the multiFrames lock as one step. A
                // match returns true immediately, and the freshly parsed frame is discarded.
                synchronized (multiFrames) {
                    UidFrame frame = new UidFrame();
                    frame.updateValueWithData(rawData);
                    for (MinewFrame f : multiFrames) {
                        if (f.isaSameFrame(frame)) {
                            return true;
                        }
                    }
                    multiFrames.add(frame);
                }

                break;
            case FrameTLM:
                TlmFrame frame_tlm = new TlmFrame();
                frame_tlm.updateValueWithData(rawData);
                // Stored under its type value, so only the newest TLM frame is kept.
                sensorFrames.put(frameType.getValue(), frame_tlm);

                break;
            case FrameURL:
                synchronized (multiFrames) {
                    UrlFrame frame_url = new UrlFrame();
                    frame_url.updateValueWithData(rawData);
                    for (MinewFrame f : multiFrames) {
                        if (f.isaSameFrame(frame_url)) {
                            return true;
                        }
                    }
                    multiFrames.add(frame_url);
                }
                break;
            case FrameiBeacon:
                synchronized (multiFrames) {
                    IBeaconFrame frame_ibeacon = new IBeaconFrame();
                    // Without the F1FF flag, an iBeacon advertisement is ignored entirely: nothing
                    // is parsed or added.
                    if (otaFlag) {
                        // With exactly 44 characters, substring(42) is the last two hex
                        // characters, one byte, read in base 16. For example, a trailing 5A gives
                        // a battery of 90.
                        battery = Integer.parseInt(rawData.substring(42), 16);
                        frame_ibeacon.updateValueWithData(rawData);
                        for (MinewFrame f : multiFrames) {
                            if (f.isaSameFrame(frame_ibeacon)) {
                                return true;
                            }
                        }
                        multiFrames.add(frame_ibeacon);
                    }
                }
                break;
            case FrameDeviceInfo:
                DeviceInfoFrame dataFrame = new DeviceInfoFrame();
                dataFrame.updateValueWithData(rawData);
                // Device info is not kept as a frame; it only refreshes the name and battery.
                deviceName = dataFrame.name;
                battery = dataFrame.battery;
                break;
            case FrameLineBeacon:
                LineBeaconFrame frame_lineBeacon = new LineBeaconFrame();
                frame_lineBeacon.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_lineBeacon);
                break;
            // Each sensor case follows the same pattern: parse with the type's own frame class,
            // then replace the map entry for that type.
            case FrameTempSensor:
                TemperatureFrame frame_temp = new TemperatureFrame();
                frame_temp.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_temp);
                break;
            case FrameHTSensor:
                HTFrame frame_ht = new HTFrame();
                frame_ht.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_ht);
                break;
            case FrameLightSensor:
                LightFrame frame_light = new LightFrame();
                frame_light.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_light);
                break;
            case FrameAccSensor:
                AccFrame frame_acc = new AccFrame();
                frame_acc.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_acc);
                break;
            case FrameForceSensor:
                ForceFrame frame_force = new ForceFrame();
                frame_force.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_force);
                break;
            case FrameTVOCSensor:
                TvocFrame frame_tvoc = new TvocFrame();
                frame_tvoc.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_tvoc);
                break;
            case FramePIRSensor:
                PIRFrame frame_pir = new PIRFrame();
                frame_pir.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_pir);
                break;
            case FrameSixAxis:
                SixAxisFrame frame_sixx = new SixAxisFrame();
                frame_sixx.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_sixx);
                break;
            case FrameMAG:
                MAGFrame frame_mag = new MAGFrame();
                frame_mag.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_mag);
                break;
            case FrameAP:
                APFrame frame_ap = new APFrame();
                frame_ap.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_ap);
                break;
            case FrameVibration:
                VibrationFrame frame_vib = new VibrationFrame();
                frame_vib.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_vib);
                break;
            case FramePhotoresistance:
                PhotosensitiveFrame frame_photo = new PhotosensitiveFrame();
                frame_photo.updateValueWithData(rawData);
                sensorFrames.put(frameType.getValue(), frame_photo);
                break;
        }
        // Frame types matched by no case reach here and are reported as handled without anything
        // being stored.
        return true;
    }


    /**
     * Lists identity frames first, in arrival order, then sensor frames in HashMap iteration
     * order, which follows neither arrival nor type. Being synchronized on the instance, it cannot
     * interleave with handleAdvData.
     */
    public synchronized ArrayList<MinewFrame> getAdvFrames() {
        frameList.clear();
        frameList.addAll(multiFrames);
        frameList.addAll(sensorFrames.values());
        return frameList;
    }

    public String getName() {
        return deviceName;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * handleAdvData never writes RSSI, MAC, connectability or last-update time; these come only
     * through the setters.
     */
    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }


    public int getBattery() {
        return battery;
    }


    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isConnectable() {
        return connectable;
    }

    protected void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    protected void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    protected void setStatus(int status) {
        this.status = status;
    }


}
