/*
 * Talks to a connected beacon over BLE. Command packets are encrypted with a 16-byte AES key and
 * written to one system characteristic, while advertising-slot settings go to separate slot
 * characteristics. Notifications of at least 16 bytes are decoded in receiveListener. A request
 * that expects a reply queues its callback in operationCallbacks or alarmCallbacks, or stores it
 * in sensorCallback, and usually posts a timeout Runnable on the Handler. The reply branch picked
 * by bytes[2] takes the oldest queued callback and cancels the timeout, so replies are matched
 * first in, first out. setBluetoothGatt, setConnectState and the key setters must run before any
 * command, or writeCharacteristic drops it.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.SlotConstants;
import com.melrelix.beaconplus.sdk.constants.SystemConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorAPModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorMAGModel;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.SensorSixAxisModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.SensorTimeModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.VibrationSensorModel;
import com.melrelix.beaconplus.sdk.model.VibrationStatusModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MTConnectionHandler {
    /**
     * writeCharacteristic sends only while this equals ConnectionStateConnected. Until
     * setConnectState is called it is null, and every command is dropped.
     */
    private ConnectState connectState;
    /**
     * Its device address picks the target of every BaseBleManager write in this class, both
     * command and slot writes.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Holds the password flag, connectable state, firmware version, supported slot types, slot
     * count and trigger support. Most methods dereference it, so it must be assigned before they
     * are called.
     */
    public MTConnectionFeature mTConnectionFeature;
    /**
     * The array is final, so setAesKey and setAesKeyTail copy into it rather than replace it.
     * Every command sent through writeCharacteristic is encrypted with its current contents.
     */
    private final byte[] aesKey = new byte[16];
    public Map<String, String> systeminfos = new HashMap<>();//系统信息
    /**
     * Indexed by slot number. writeSlotFrame replaces the entry at the slot it writes.
     * updateConnectable reads indexes 0 to 5, so at least six entries must be present before a
     * connectable update runs.
     */
    public List<MinewFrame> allFrames = new ArrayList<>();//用于存储所有slot的信息(顺序按照产品中slot的顺序)
    public List<Integer> allBroadcastRates=new ArrayList<>();//所有slot中的广播率集合
    public Map<String, MinewFrame> connFrames=new HashMap<>();
    /**
     * Indexed by slot, like allFrames. setTriggerCondition replaces the entry at the trigger's
     * slot. updateConnectable reads entries by index when the version is 4 or more and triggers
     * are supported.
     */
    public LinkedList<Trigger> triggers=new LinkedList<>();//所有触发条件
    /**
     * First-in, first-out queue. Request methods append; reply branches, operationTimeout,
     * takeOperationCallback and the factory-reset lambda remove from the front.
     * LinkedList.removeFirst throws NoSuchElementException on an empty list, so every removal
     * needs a queued entry.
     */
    private final LinkedList<MTCOperationCallback> operationCallbacks = new LinkedList<>();//回调队列
    /**
     * Kept apart from operationCallbacks so the three alarm-window replies and alarmTimeout never
     * consume a general callback.
     */
    private final LinkedList<MTCOperationCallback> alarmCallbacks = new LinkedList<>();//回调队列-报警
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this class must
     * be created on a thread with a Looper. All timeouts run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Single slot: each inquire call overwrites it. The vibration replies, the alarm-window
     * replies and sensorTimeout report to whichever callback was stored last.
     */
    private MTSensorOperateCallback sensorCallback;

    public int broadCastRate;

    /**
     * Set by startOta and cleared by otaTimeout.
     */
    protected boolean otaInProgress;
    private WriteOTAListener otaListener;

    private SetTriggerListener setTriggerListener;

    /**
     * While either flag is set, takeOperationCallback also cancels operationTimeout. Both flags
     * are cleared when the timeout fires.
     */
    private boolean passwordModifying;
    private boolean resettingFactory;

    /**
     * One Runnable instance is posted by every request. A single
     * handler.removeCallbacks(operationTimeout) therefore cancels all pending posts of it at once,
     * not only the one for the answered request.
     */
    private final Runnable operationTimeout = () -> {
        passwordModifying = false;
        resettingFactory = false;
        // Fails the oldest queued callback with code 62008. The null check covers only a null
        // element, not an empty queue.
        MTCOperationCallback callback = operationCallbacks.removeFirst();

        MTException mtException = new MTException(62008, "Timeout");
        if (callback != null) callback.onOperation(false, mtException);
    };
    /**
     * Reports a model with success false to the stored sensor callback. Nothing happens if no
     * callback was stored.
     */
    private final Runnable sensorTimeout = () -> {
        if (sensorCallback != null){
            MTSensorModel sensorModel = new MTSensorModel();
            sensorModel.setSuccess(false);
            sensorCallback.onResult(sensorModel);
        }
    };
    /** Clears otaInProgress and reports failure to the OTA listener. */
    private final Runnable otaTimeout = () -> {
        otaInProgress = false;
        otaListener.onWriteOTA(false);
    };
    /**
     * Only the oldest alarm callback is told about the timeout. Any other queued alarm callbacks
     * are discarded by clear() without being called.
     */
    private final Runnable alarmTimeout = () -> {
        MTCOperationCallback callback = alarmCallbacks.removeFirst();
        alarmCallbacks.clear();

        MTException mtException = new MTException(62008, "Timeout");
        if (callback != null) callback.onOperation(false, mtException);
    };

    /**
     * Lets MTSensorHandler send its commands through the same encrypted, state-checked write path
     * as this class.
     */
    MTWriteOperateCallback writeOperateCallback = this::writeCharacteristic;

    private final MTSensorHandler mtSensorHandler;
    public MTSensorHandler getMtSensorHandler() {
        return mtSensorHandler;
    }

    private final MTSlotHandler mtSlotHandler;

    public MTSlotHandler getMtSlotHandler() {
        return mtSlotHandler;
    }

    /**
     * Field initializers run before the constructor body, so writeOperateCallback is already set
     * when it is passed to the sensor handler.
     */
    public MTConnectionHandler() {
        mtSensorHandler = new MTSensorHandler(writeOperateCallback);
        mtSlotHandler = new MTSlotHandler();
    }

    /**
     * 得到密码状态
     *
     *
     * @return 密码
     */
    public PasswordState getPasswordState() {
        // Reads only the locally cached feature flag; nothing is read from the device.
        return mTConnectionFeature.isPasswordRequired() ? PasswordState.PASSWORD_REQUIRE : PasswordState.PASSWORD_NO;
    }

    /**
     * 设置密码
     *
     *
     * @param passwordState 密码状态
     *
     */
    public void setPasswordState(PasswordState passwordState) {
        // Changes only the cached flag in mTConnectionFeature; no command is written. A null
        // argument throws NullPointerException at the switch.
        switch (passwordState) {
            case PASSWORD_NO:
                mTConnectionFeature.setPasswordRequired(false);
                break;
            case PASSWORD_REQUIRE:
                mTConnectionFeature.setPasswordRequired(true);
                break;
            default:
                break;
        }
    }

    /**
     * Reset factory setting.
     *
     *
     * @param mtcOperationCallback  callback
     */
    public void resetFactorySetting(MTCOperationCallback mtcOperationCallback) {
        resettingFactory = true;
        sendPasswordCommand(SystemConstants.FACTORY_RESET_PASSWORD, (result, mtException) -> {
            if (result)
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.FACTORY_RESET_UUID, new byte[]{0x0b});
            else {
                // Clears the flag and cancels the timeout before failing the caller's callback, so
                // the caller is not told twice.
                resettingFactory = false;
                handler.removeCallbacks(operationTimeout);
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                callback.onOperation(false, new MTException(62009, "Reset Factory Setting: Failed!"));
            }
        });
        // Must be queued after the password lambda, so the password reply takes the lambda and
        // this callback stays for the reset result.
        operationCallbacks.add(mtcOperationCallback);
        // A single 5000 ms timeout covers both the password step and the reset step.
        handler.postDelayed(operationTimeout, 5000);
    }





    /**
     * 回调
     *
     */
    protected WriteOTAListener getOtaListener() {
        // Returns the wrapper built in startOta, not the listener passed in.
        return otaListener;
    }


    /**
     * Start OTA.
     *
     *
     * @param context  Context
     * @param listener Write OTA Listener
     */
    protected void startOta(Context context, WriteOTAListener listener) {
        // Any answer cancels the timeout, so a beacon that enters update mode in time is not
        // reported as failed afterwards.
        otaListener = success -> {
            handler.removeCallbacks(otaTimeout);
            listener.onWriteOTA(success);
        };
        // otaTimeout calls otaListener, which is the wrapper, so a timeout also runs
        // removeCallbacks on itself before reporting false to the caller's listener.
        otaInProgress = true;
        // The beacon has 25000 ms to answer before the update is reported as failed.
        handler.postDelayed(otaTimeout, 25000);
        // Twelve random bytes are appended to OTA_HEADER. The packet is then encrypted and written
        // like any other command.
        byte[] pData = Tools.randomBytes(12);
        byte[] bytes = Tools.byteMerger(SystemConstants.OTA_HEADER, pData);
        writeCharacteristic(bytes);
    }

    /**
     * Cancels operationTimeout only when a password change or factory reset is pending, clearing
     * both flags. It always removes the oldest queued callback, which throws if the queue is
     * empty.
     */
    protected MTCOperationCallback takeOperationCallback() {
        if (passwordModifying || resettingFactory) {
            passwordModifying = false;
            resettingFactory = false;
            handler.removeCallbacks(operationTimeout);
        }
        return operationCallbacks.removeFirst();
    }

    /**
     * No timeout is posted. The 0x41 reply branch removes the callback without cancelling
     * anything. Byte.valueOf(hex, 16) accepts only 0 to 127: rate 10 gives "a" and then 10, while
     * rate 200 gives "c8", which is out of byte range and throws NumberFormatException.
     */
    public void setBroadcastRate(int rate, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        // Command code 65 is 0x41, the code the matching reply branch tests in bytes[2].
        writeCharacteristic(Tools.getWriteData((byte) 65, new byte[]{Byte.valueOf(Integer.toHexString(rate), 16)}));
    }

    /**
     * Decodes every notification. bytes[2] selects the reply kind, bytes[1] selects a sub-kind in
     * the sensor branches, and bytes[3] is usually the status, 0x00 for success and 0x01 for
     * failure.
     */
    private final MtConnectionHandlerListener receiveListener = new MtConnectionHandlerListener() {
        @Override
        public void onReceiveData(byte[] bytes) {
            // Packets shorter than 16 bytes are dropped. That keeps every index read below (up to
            // 13) in range.
            if (bytes.length < 16) return;
            LogUtils.e("onReceiveData ", "bytes " + Arrays.toString(bytes));
            // This prefix is recognised and deliberately ignored, so it never removes a queued
            // callback.
            if (bytes[0] == 0x01 && bytes[1] == 0x02 && bytes[2] == 0x01) {
                // no action for this response
            } else {//Handle write system data operations
                // Status values other than 0x00 and 0x01 still remove the callback and cancel the
                // timeout, but never call the callback.
                if (bytes[0] == 0x01 && bytes[1] == 0x02 && bytes[2] == 0x15) {
                    MTCOperationCallback callback = operationCallbacks.removeFirst();
                    handler.removeCallbacks(operationTimeout);
                    if (bytes[3] == 0x00) {
                        if (callback != null) callback.onOperation(true, null);
                    } else if (bytes[3] == 0x01) {
                        if (callback != null)
                            callback.onOperation(false, new MTException(62009, "Failed"));
                    }
                } else if (bytes[1] == 0x02 && bytes[2] == 0x14) {
                    MTCOperationCallback callback = operationCallbacks.removeFirst();
                    handler.removeCallbacks(operationTimeout);
                    if (bytes[3] == 0x00) {
                        callback.onOperation(true, null);
                    } else {
                        callback.onOperation(false, new MTException(62009, "Failed"));
                    }
                } else if (bytes[2] == 0x0c) {
                    switch (bytes[1]) {
                        case 0x02:
                            mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                            mtSensorHandler.setOperate(false);
                            break;
                        case 0x09:
                            // The record time is read from bytes 3 to 6 through Tools.bytesToInt.
                            int sensorTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
                            // Fixed-point value: the integer part is a signed byte and the
                            // fraction is an unsigned byte divided by 256. For example, 25 and 128
                            // give 25.5, and -3 and 64 give -2.75.
                            float celsius = bytes[7] + ((bytes[8] & 0xff) / 256.0f);
                            float humidity = bytes[9] + ((bytes[10] & 0xff) / 256.0f);
                            String formatCelsius = String.format(Locale.US, "%.2f", celsius);
                            String formatHumidity = String.format(Locale.US, "%.2f", humidity);
                            // All-zero records are skipped without any callback.
                            if (sensorTime == 0 && celsius == 0 && humidity == 0) {
                                return;
                            }
                            // An integer byte of -128 with a zero fraction is treated as no
                            // reading. The whole record is dropped.
                            if (bytes[7] == -128 && bytes[8] == 0) {
                                return;
                            }
                            if (bytes[9] == -128 && bytes[10] == 0) {
                                return;
                            }
                            boolean isHT = false;
                            boolean isT = false;
                            // The loop stops at the first slot type that is either
                            // humidity-temperature or temperature, so at most one of isHT and isT
                            // becomes true. If neither type is supported, nothing is reported.
                            for (FrameType item : mTConnectionFeature.getSupportedSlots()) {
                                if (item == FrameType.FrameHTSensor) {
                                    isHT = true;
                                    break;
                                } else if (item == FrameType.FrameTempSensor) {
                                    isT = true;
                                    break;
                                }
                            }
                            if (isHT) {
                                SensorHTModel sensorModel = new SensorHTModel();
                                sensorModel.setDate(sensorTime);
                                // Values are formatted to two decimals with Locale.US and parsed
                                // back. This rounds them, and Locale.US keeps the dot as decimal
                                // separator so parseFloat accepts the text.
                                sensorModel.setTemperature(Float.parseFloat(formatCelsius));
                                sensorModel.setHumidity(Float.parseFloat(formatHumidity));

                                mtSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                            }
                            if (isT) {
                                SensorTempModel sensorModel = new SensorTempModel();
                                sensorModel.setDate(sensorTime);
                                sensorModel.setTemperature(Float.parseFloat(formatCelsius));
                                mtSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (bytes[2] == 0x33) {
                    // Temperature-only history. Sub-kind 0x07 uses the same time and fixed-point
                    // layout as above, with no skip for empty or -128 records. Sub-kind 0x02 ends
                    // the stream.
                    switch (bytes[1]) {
                        case 0x07:
                            int sensorTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
                            float celsius = bytes[7] + ((bytes[8] & 0xff) / 256.0f);
                            float temperature = Float.parseFloat(String.format(Locale.US, "%.2f", celsius));
                            SensorTempModel sensorModel = new SensorTempModel();
                            sensorModel.setDate(sensorTime);
                            sensorModel.setTemperature(temperature);
                            mtSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                            break;

                        case 0x02:
                            mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                            mtSensorHandler.setOperate(false);
                            break;

                        default:
                            break;
                    }
                } else if (bytes[2] == 0x2A) {
                    LogUtils.e("onReceiveData ", "SIX_AXIS " + Arrays.toString(bytes));
                    switch (bytes[1]) {
                        case 0x0c:
                            SensorSixAxisModel sensorModel=new SensorSixAxisModel();
                            int sensorTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
                            if (bytes[3]==-84){//如果加速度
                                double xAxis=bytes[8]+((bytes[9]&0xff)/256.0f);
                                double yAxis=bytes[10]+((bytes[11]&0xff)/256.0f);
                                double zAxis=bytes[12]+((bytes[13]&0xff)/256.0f);
                                // The (int) cast truncates toward zero, so only an exact -128.0 on
                                // all three axes matches. For example, -128 with fraction 128 is
                                // -127.5 and casts to -127. Matched values become
                                // Double.MIN_VALUE, the smallest positive double.
                                if ((int)xAxis==-128&&(int)yAxis==-128&&(int)zAxis==-128){
                                    xAxis=Double.MIN_VALUE;
                                    yAxis=Double.MIN_VALUE;
                                    zAxis=Double.MIN_VALUE;
                                }
                                sensorModel.setA_XAxis(xAxis);
                                sensorModel.setA_YAxis(yAxis);
                                sensorModel.setA_ZAxis(zAxis);
                            }else if (bytes[3]==-34){//如果陀螺仪
                                double xAxis=bytes[8]+((bytes[9]&0xff)/256.0f);
                                double yAxis=bytes[10]+((bytes[11]&0xff)/256.0f);
                                double zAxis=bytes[12]+((bytes[13]&0xff)/256.0f);
                                if ((int)xAxis==-128&&(int)yAxis==-128&&(int)zAxis==-128){
                                    xAxis=Double.MIN_VALUE;
                                    yAxis=Double.MIN_VALUE;
                                    zAxis=Double.MIN_VALUE;
                                }
                                // Gyroscope readings are divided by 57.3 before storing, so a raw
                                // 57.3 is stored as 1.0.
                                sensorModel.setD_XAxis(xAxis/57.3);
                                sensorModel.setD_YAxis(yAxis/57.3);
                                sensorModel.setD_ZAxis(zAxis/57.3);
                            }
                            sensorModel.setDate(sensorTime);
                            mtSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                            break;

                        case 0x02:
                            mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                            mtSensorHandler.setOperate(false);
                            break;

                        default:
                            break;
                    }

                } else if (bytes[2] == 45) {
                    switch (bytes[1]) {
                        case 0x0b:
                            int sensorTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
                            SensorMAGModel sensorModel=new SensorMAGModel();
                            double xAxis= bytes[7]+((bytes[8]&0xff)/256.0f);
                            double yAxis=bytes[9]+((bytes[10]&0xff)/256.0f);
                            double zAxis=bytes[11]+((bytes[12]&0xff)/256.0f);
                            if ((int) xAxis == -128 && (int) yAxis == -128 && (int) zAxis == -128) {
                                xAxis=Double.MIN_VALUE;
                                yAxis=Double.MIN_VALUE;
                                zAxis=Double.MIN_VALUE;
                            }
                            sensorModel.setDate(sensorTime);
                            sensorModel.setXAxis(xAxis*10.0);
                            sensorModel.setYAxis(yAxis*10.0);
                            sensorModel.setZAxis(zAxis*10.0);
                            mtSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                            break;
                        case 0x02:
                            mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                            mtSensorHandler.setOperate(false);
                            break;
                        default:
                            break;
                    }
                } else if (bytes[2] == 48) {
                    switch (bytes[1]) {
                        case 0x09:
                            SensorAPModel sensorModel=new SensorAPModel();
                            int sensorTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
                            String begin=Tools.bytesToHexString(Arrays.copyOfRange(bytes, 7, 9));
                            String fraction=Tools.bytesToHexString(Arrays.copyOfRange(bytes, 9, 11));
                            int fractionValue=Integer.parseInt(fraction,16);
                            double integerPart=Integer.parseInt(begin,16);
                            double fractionPart= fractionValue/65536.0;
                            sensorModel.setPressure((integerPart+fractionPart));
                            sensorModel.setDate(sensorTime);
                            mtSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                            break;
                        case 0x02:
                            mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                            mtSensorHandler.setOperate(false);
                            break;

                        default:
                            break;
                    }

                } else if (bytes[2] == 0x19) {
                    int moxaCount = 0;

                    moxaCount = ((bytes[3] << 8) & (0xff)) | (bytes[4] & (0xff));

                    LogUtils.e("count", Tools.bytesToHexString(bytes));
                    LogUtils.e("count", moxaCount + "");
                } else if (bytes[2] == 0x2b) {
                    int touchTimes = 0;
                    touchTimes = ((bytes[3] << 8) & (0xff)) | (bytes[4] & (0xff));
                    LogUtils.e("count", Tools.bytesToHexString(bytes));
                    LogUtils.e("count", touchTimes + "");
                } else if (bytes[2] == 0x2e) {
                    int knockCount = 0;
                    knockCount = ((bytes[3] << 8) & (0xff)) | (bytes[4] & (0xff));
                    LogUtils.e("count", Tools.bytesToHexString(bytes));
                    LogUtils.e("count", knockCount + "");
                } else if (bytes[2] == 0x31) {
                    int knockCount = 0;
                    knockCount = ((bytes[3] << 8) & (0xff)) | (bytes[4] & (0xff));
                    LogUtils.e("count", Tools.bytesToHexString(bytes));
                    LogUtils.e("count", knockCount + "");
                } else if (bytes[2] == 0x1B) {
                    MTCOperationCallback callback = operationCallbacks.removeFirst();
                    handler.removeCallbacks(operationTimeout);
                    switch (bytes[3]) {
                        case 0x00:
                            LogUtils.e("关机成功");
                            Tools.refreshDeviceCache(bluetoothGatt);
                            callback.onOperation(true, null);
                            break;
                        case 0x01:
                            LogUtils.e("关机失败");
                            MTException mtException = new MTException(62009, "Failed");
                            callback.onOperation(false, mtException);
                            break;
                        default:
                            break;
                    }
                }else if (bytes[2] == 0x17) {
                    if (bytes[3]==0x00){
                        setTriggerListener.onSetTrigger(true,null);
                    }else {
                        setTriggerListener.onSetTrigger(false, new MTException(62009, "Failed"));
                    }
                } else if (bytes[2] == 0x29) {
                    if (bytes[1]==0x03){
                        if (bytes[3]==0x00) {
                            MTCOperationCallback callback = mtSlotHandler.getLineBeaconCallbacks().get(LineBeaconEnum.HWIDAndVendorKey);
                            if (bytes[4] == 0x00) {
                                callback.onOperation(true, null);
                            } else if (bytes[4] == 0x01) {
                                callback.onOperation(false, null);
                            }
                        }else if (bytes[3]==0x02){
                            MTCOperationCallback callback = mtSlotHandler.getLineBeaconCallbacks().get(LineBeaconEnum.LotKey);
                            if (bytes[4] == 0x00) {
                                callback.onOperation(true, null);
                            } else if (bytes[4] == 0x01) {
                                callback.onOperation(false, null);
                            }
                        }

                    }
                } else if (bytes[2] == 0x37) {
                    VibrationSensorModel vibrationSensorModel=new VibrationSensorModel();
                    vibrationSensorModel.setVibrationState(bytes[3]);
                    vibrationSensorModel.setSuccess(true);
                    sensorCallback.onResult(vibrationSensorModel);
                    handler.removeCallbacks(sensorTimeout);
                } else if (bytes[2] == 0x39) {
                    VibrationStatusModel vibrationStatusModel=new VibrationStatusModel();
                    vibrationStatusModel.setVibrationStatus(bytes[3]);
                    vibrationStatusModel.setSuccess(true);
                    sensorCallback.onResult(vibrationStatusModel);
                    handler.removeCallbacks(sensorTimeout);
                } else if (bytes[2] == 0x22) {
                    int time = Tools.bytesToInt2(Arrays.copyOfRange(bytes, 4, 6));
                    boolean  isOpen=(bytes[3]==0x01) ? true : false;
                    SensorPIRModel sensorModel=new SensorPIRModel();
                    sensorModel.setTime(time);
                    sensorModel.setRepeatTrigger(isOpen);
                    mtSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                    mtSensorHandler.setOperate(false);
                } else if (bytes[2] == 0x21) {
                    MTSensorModel sensorModel=new MTSensorModel();
                    sensorModel.setSuccess(true);
                    mtSensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                    mtSensorHandler.setOperate(false);
                } else if (bytes[2] == 0x3C) {//查询定时上报1
                    SensorTimeModel sensorTimeModel = new SensorTimeModel();
                    sensorTimeModel.setSuccess(true);
                    byte timeSwitch = bytes[3];
                    int tempHumiStartTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
                    int tempHumiEndTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 8, 12));
                    int tempHumiStartTime_hou = tempHumiStartTime / 3600;
                    int tempHumiStartTime_min = (tempHumiStartTime % 3600) / 60;
                    int tempHumiEndTime_hou = tempHumiEndTime / 3600;
                    int tempHumiEndTime_min = (tempHumiEndTime % 3600) / 60;
                    sensorTimeModel.setStartTime(tempHumiStartTime_hou,tempHumiStartTime_min);
                    sensorTimeModel.setEndTime(tempHumiEndTime_hou, tempHumiEndTime_min);
                    sensorTimeModel.setTimeSwitch(timeSwitch);
                    sensorTimeModel.setTimeInterval(1);
                    LogUtils.e("trace", "查询的时间1 " + Arrays.toString(bytes));
                    if (sensorCallback != null)
                        sensorCallback.onResult(sensorTimeModel);
                } else if (bytes[2] == 0x3E) {//查询定时上报2
                    SensorTimeModel sensorTimeModel = new SensorTimeModel();
                    sensorTimeModel.setSuccess(true);
                    byte timeSwitch = bytes[3];
                    int tempHumiStartTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
                    int tempHumiEndTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 8, 12));
                    int tempHumiStartTime_hou = tempHumiStartTime / 3600;
                    int tempHumiStartTime_min = (tempHumiStartTime % 3600) / 60;
                    int tempHumiEndTime_hou = tempHumiEndTime / 3600;
                    int tempHumiEndTime_min = (tempHumiEndTime % 3600) / 60;
                    sensorTimeModel.setStartTime(tempHumiStartTime_hou,tempHumiStartTime_min);
                    sensorTimeModel.setEndTime(tempHumiEndTime_hou, tempHumiEndTime_min);
                    sensorTimeModel.setTimeSwitch(timeSwitch);
                    sensorTimeModel.setTimeInterval(2);
                    LogUtils.e("trace", "查询的时间2 " + Arrays.toString(bytes));
                    if (sensorCallback != null)
                        sensorCallback.onResult(sensorTimeModel);
                } else if (bytes[2] == 0x40) {//查询定时上报3
                    handler.removeCallbacks(sensorTimeout);
                    SensorTimeModel sensorTimeModel = new SensorTimeModel();
                    sensorTimeModel.setSuccess(true);
                    byte timeSwitch = bytes[3];
                    int tempHumiStartTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
                    int tempHumiEndTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 8, 12));
                    int tempHumiStartTime_hou = tempHumiStartTime / 3600;
                    int tempHumiStartTime_min = (tempHumiStartTime % 3600) / 60;
                    int tempHumiEndTime_hou = tempHumiEndTime / 3600;
                    int tempHumiEndTime_min = (tempHumiEndTime % 3600) / 60;
                    sensorTimeModel.setStartTime(tempHumiStartTime_hou,tempHumiStartTime_min);
                    sensorTimeModel.setEndTime(tempHumiEndTime_hou, tempHumiEndTime_min);
                    sensorTimeModel.setTimeSwitch(timeSwitch);
                    sensorTimeModel.setTimeInterval(3);
                    LogUtils.e("trace", "查询的时间3 " + Arrays.toString(bytes));
                    if (sensorCallback != null)
                        sensorCallback.onResult(sensorTimeModel);
                } else if (bytes[2] == 0x38) {//振动状态
                    MTCOperationCallback callback = operationCallbacks.removeFirst();
                    handler.removeCallbacks(operationTimeout);
                    switch (bytes[3]) {
                        case 0x00:
                            Tools.refreshDeviceCache(bluetoothGatt);
                            callback.onOperation(true, null);
                            break;
                        case 0x01:
                            MTException mtException = new MTException(62009, "Failed");
                            callback.onOperation(false, mtException);
                            break;
                        default:
                            break;
                    }
                } else if (bytes[2] == 0x36) {//振动灵敏度
                    MTCOperationCallback callback = operationCallbacks.removeFirst();
                    handler.removeCallbacks(operationTimeout);
                    switch (bytes[3]) {
                        case 0x00:
                            Tools.refreshDeviceCache(bluetoothGatt);
                            callback.onOperation(true, null);
                            break;
                        case 0x01:
                            MTException mtException = new MTException(62009, "Failed");
                            callback.onOperation(false, mtException);
                            break;
                        default:
                            break;
                    }
                } else if (bytes[2] == 0x3A) {//设置定时上报
                    if (operationCallbacks.size()==0){
                        return;
                    }
                    MTCOperationCallback callback = operationCallbacks.removeFirst();
                    handler.removeCallbacks(operationTimeout);
                    LogUtils.e("trace", "SET_SENSOR_TIME " + Arrays.toString(bytes));
                    switch (bytes[3]) {
                        case 0x00:
                            Tools.refreshDeviceCache(bluetoothGatt);
                            callback.onOperation(true, null);
                            break;
                        case 0x01:
                            MTException mtException = new MTException(62009, "Failed");
                            callback.onOperation(false, mtException);
                            break;
                        default:
                            break;
                    }
                } else if (bytes[2] == 0x3B) {//设置定时报警1
                    LogUtils.e("trace", "SET_ALARM_TIME 1 " + Arrays.toString(bytes));
                    switch (bytes[3]) {
                        case 0x00:
                            Tools.refreshDeviceCache(bluetoothGatt);
                            break;
                        case 0x01:
                            MTException mtException = new MTException(62009, "Failed");
                            break;
                        default:
                            break;
                    }
                } else if (bytes[2] == 0x3D) {//设置定时报警2
                    LogUtils.e("trace", "SET_ALARM_TIME 2 " + Arrays.toString(bytes));
                    switch (bytes[3]) {
                        case 0x00:
                            Tools.refreshDeviceCache(bluetoothGatt);
                            break;
                        case 0x01:
                            MTException mtException = new MTException(62009, "Failed");
                            break;
                        default:
                            break;
                    }
                } else if (bytes[2] == 0x3F) {//设置定时报警3
                    MTCOperationCallback callback = alarmCallbacks.removeFirst();
                    handler.removeCallbacks(alarmTimeout);
                    LogUtils.e("trace", "SET_ALARM_TIME 3 " + Arrays.toString(bytes));
                    switch (bytes[3]) {
                        case 0x00:
                            Tools.refreshDeviceCache(bluetoothGatt);
                            callback.onOperation(true, null);
                            break;
                        case 0x01:
                            MTException mtException = new MTException(62009, "Failed");
                            callback.onOperation(false, mtException);
                            break;
                        default:
                            break;
                    }
                } else if (bytes[2] == 0x41) {
                    MTCOperationCallback callback = operationCallbacks.removeFirst();
                    switch (bytes[3]) {
                        case 0x00:
                            Tools.refreshDeviceCache(bluetoothGatt);
                            callback.onOperation(true, null);
                            break;
                        case 0x01:
                            MTException mtException = new MTException(62009, "Failed");
                            callback.onOperation(false, mtException);
                            break;
                        default:
                            break;
                    }
                }

            }
        }

        // writeCharacteristic reports failed or skipped writes here, and they stop here. A request
        // whose write failed completes only through its timeout, if one was posted.
        @Override
        public void onWriteData(boolean result) {

        }
    };


    /**
     * Sets radio TX power and advertised TX power as one byte each, with (byte) casts keeping the
     * low eight bits, so -4 becomes 0xFC. The interval is written as two bytes. The writes apply
     * to the slot last written to ACTIVE_SLOT_UUID, so callers select the slot first.
     */
    private void writeFrameParams(MinewFrame frame) {
        int radiotxPower = frame.getRadiotxPower();
        BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.RADIO_TX_POWER_UUID, new byte[]{(byte) radiotxPower});
        int advtxPower = frame.getAdvtxPower();
        BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_TX_POWER_UUID, new byte[]{(byte) advtxPower});
        int advInterval = frame.getAdvInterval();
        BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_INTERVAL_UUID, Tools.toTwoByteArray(advInterval));
    }


    /**
     * For each type it selects the slot, writes its parameters and data, then calls
     * updateConnectable, which queues a wrapper lambda and a 3000 ms timeout. The caller's
     * callback is never queued directly: the wrapper calls it when the connectable reply or that
     * timeout arrives, and it cancels the extra timeout posted here.
     */
    public void writeSlotFrame(MinewFrame frame, int slot, MTCOperationCallback callback) {
        frame.setCurSlot(slot);
        // The local list is updated before validation, so a frame whose checks fail still replaces
        // the slot's entry.
        allFrames.set(slot, frame);
        switch (frame.getFrameType()) {
            case FrameiBeacon:
                IBeaconFrame iBeaconFrame = (IBeaconFrame) frame;

                // When validation fails, the callback is called at once without a null check.
                if (iBeaconFrame.checkWriteData()) {
                    // The iBeacon payload is built as two packets and written in order to the same
                    // slot-data characteristic.
                    byte[][] iBeaconDatas = FrameUtils.buildNewiBeaconSlotData(iBeaconFrame.getUuid(), iBeaconFrame.getMajor(), iBeaconFrame.getMinor(), iBeaconFrame.getAdvtxPower());
                    LogUtils.e("iBeaconFrame tag", Tools.bytesToHexString(iBeaconDatas[0]));
                    LogUtils.e("iBeaconFrame tag", Tools.bytesToHexString(iBeaconDatas[1]));
                    BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                    writeFrameParams(iBeaconFrame);
                    BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_SLOT_DATA_UUID, iBeaconDatas[0]);
                    BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_SLOT_DATA_UUID, iBeaconDatas[1]);
                    updateConnectable(mTConnectionFeature.getConnectable(), (result, mtException) -> {
                        handler.removeCallbacks(operationTimeout);
                        if (callback != null) {
                            if (result) {
                                callback.onOperation(true, null);
                            } else {
                                callback.onOperation(false, new MTException(62009, "Failed to update connectable property on iBeacon frame"));
                            }
                        }
                    });
                    // 150000 * 1000 is 150,000,000 ms and fits in an int. The 3000 ms timeout from
                    // updateConnectable fires first, and its wrapper cancels this one.
                    handler.postDelayed(operationTimeout, 150000 * 1000);
                } else {
                    callback.onOperation(false, new MTException(62009, "Failed. Can't write iBeacon Frame"));
                }
                break;

            // LINE beacon slots skip validation. Their data depends only on the frame type.
            case FrameLineBeacon:
                LineBeaconFrame lineBeaconFrame = (LineBeaconFrame) frame;
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                writeFrameParams(lineBeaconFrame);
                byte[] lineBeaconData = FrameUtils.buildNewDynamicSlotData(lineBeaconFrame.getFrameType());
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_SLOT_DATA_UUID, lineBeaconData);
                updateConnectable(mTConnectionFeature.getConnectable(), (result, mtException) -> {
                    handler.removeCallbacks(operationTimeout);
                    if (callback != null) {
                        if (result) {
                            callback.onOperation(true, null);
                        } else {
                            callback.onOperation(false, new MTException(62009, "Failed to update connectable property on lineBeaconFrame frame"));
                        }
                    }
                });
                handler.postDelayed(operationTimeout, 5000);
                break;
            case FrameUID:
                UidFrame uidFrame = (UidFrame) frame;
                if (uidFrame.checkWriteData()) {
                    byte[] uidData = FrameUtils.buildNewUidSlotData(uidFrame.getNamespaceId(), uidFrame.getInstanceId());
                    LogUtils.e("tag", Tools.bytesToHexString(uidData));
                    BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                    writeFrameParams(uidFrame);
                    BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_SLOT_DATA_UUID, uidData);
                    updateConnectable(mTConnectionFeature.getConnectable(), (result, mtException) -> {
                        handler.removeCallbacks(operationTimeout);
                        if (callback != null) {
                            if (result) {
                                callback.onOperation(true, null);
                            } else {
                                callback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    });
                    handler.postDelayed(operationTimeout, 5000);
                } else {
                    callback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            // URL data is split into several packets by buildMultiPackageSlotData, and each packet
            // is written in order after the slot parameters.
            case FrameURL:
                allFrames.set(slot, frame);
                byte[] urlData;
                UrlFrame urlFrame = (UrlFrame) frame;
                if (urlFrame.checkWriteData()) {
                    urlData = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
                    byte[][] urlDatas = FrameUtils.buildMultiPackageSlotData(urlData, (byte) 0x10, (byte) 0xff);
                    BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                    writeFrameParams(urlFrame);
                    for (byte[] item : urlDatas) {
                        LogUtils.e("tag", Tools.bytesToHexString(item));
                        BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_SLOT_DATA_UUID, item);
                    }
                    updateConnectable(mTConnectionFeature.getConnectable(), (result, mtException) -> {
                        handler.removeCallbacks(operationTimeout);
                        if (callback != null) {
                            if (result) {
                                callback.onOperation(true, null);
                            } else {
                                callback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    });
                    handler.postDelayed(operationTimeout, 5000);
                } else {
                    callback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            // Empties the slot. advInterval is set to 0 locally, which keeps the slot out of
            // updateConnectable's fastest-slot search. A fixed four-byte payload and a zero
            // interval are written, and TX power is left as it was.
            case FrameNone:
                frame.setAdvInterval(0);
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_SLOT_DATA_UUID, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0xff});
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_INTERVAL_UUID, new byte[]{(byte) 0x00, (byte) 0x00});
                updateConnectable(mTConnectionFeature.getConnectable(), (result, mtException) -> {
                    handler.removeCallbacks(operationTimeout);
                    if (callback != null) {
                        if (result) {
                            callback.onOperation(true, null);
                        } else {
                            callback.onOperation(false, new MTException(62009, "Failed"));
                        }
                    }
                });
                handler.postDelayed(operationTimeout, 150000 * 1000);
                break;
            // Only one device-info slot is allowed. The new frame is already in allFrames at this
            // slot, so the check skips entries whose curSlot equals slot.
            case FrameDeviceInfo:
                boolean isDeviceInfo = false;
                for (MinewFrame item : allFrames) {
                    if (item.getFrameType() == FrameType.FrameDeviceInfo && item.getCurSlot() != slot)
                        isDeviceInfo = true;
                }
                if (isDeviceInfo) {
                    new MTException(60018, "can not config two DeviceInfo Slot");
                    // The rejection fails the callback with 62009 before anything is written to
                    // the device.
                    callback.onOperation(false, new MTException(62009, "Failed"));
                    return;
                }
                DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) frame;
                byte[] deviceData = FrameUtils.buildNewDeviceInfoSlotData();
                LogUtils.e("tag", Tools.bytesToHexString(deviceData));
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                writeFrameParams(deviceInfoFrame);
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_SLOT_DATA_UUID, deviceData);
                updateConnectable(mTConnectionFeature.getConnectable(), (result, mtException) -> {
                    handler.removeCallbacks(operationTimeout);
                    if (callback != null) {
                        if (result) {
                            callback.onOperation(true, null);
                        } else {
                            callback.onOperation(false, new MTException(62009, "Failed"));
                        }
                    }
                });
                handler.postDelayed(operationTimeout, 5000);
                break;
            // Each sensor frame type may occupy only one slot. The check works like the
            // device-info one, comparing against the new frame's type.
            case FrameTLM:
            case FrameTempSensor:
            case FrameAccSensor:
            case FrameSixAxis:
            case FrameForceSensor:
            case FrameHTSensor:
            case FramePhotoresistance:
            case FramePIRSensor:
            case FrameMAG:
            case FrameAP:
            case FrameVibration:
            case FrameLightSensor:
            case FrameTVOCSensor:
                boolean isFrameType = false;
                for (MinewFrame item : allFrames) {
                    if (item.getFrameType() == frame.getFrameType()  && item.getCurSlot() != slot)
                        isFrameType = true;
                }
                if (isFrameType) {
                    callback.onOperation(false, new MTException(62009, "Failed"));
                    return;
                }
                byte[] sensorData = FrameUtils.buildNewDynamicSlotData(frame.getFrameType());
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ACTIVE_SLOT_UUID, new byte[]{(byte) slot});
                writeFrameParams(frame);
                BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SlotConstants.SERVICE_UUID, SlotConstants.ADV_SLOT_DATA_UUID, sensorData);
                updateConnectable(mTConnectionFeature.getConnectable(), (result, mtException) -> {
                    handler.removeCallbacks(operationTimeout);
                    if (callback != null) {
                        if (result) {
                            callback.onOperation(true, null);
                        } else {
                            callback.onOperation(false, new MTException(62009, "Failed"));
                        }
                    }
                });
                handler.postDelayed(operationTimeout, 5000);
                break;
            // For any other type nothing is written and the callback is never called.
            default:
                break;
        }


    }


    /**
     * Update advertisement, including updates slots broadcast rate, ad params etc.
     *
     *
     * @param connectable  connectable status
     * @param callback    callback
     */
    public void updateConnectable(Connectable connectable, MTCOperationCallback callback) {
        // Queues the callback and a 3000 ms timeout before writing. The random tail is overwritten
        // from index 3 to 14 with six (slot, code) pairs for slots 0 to 5.
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeout, 3000);
        byte[] random = Tools.randomBytes(13);
        byte[] writeData = Tools.byteMerger(SystemConstants.CONNECTABLE_HEADER, random);
        // getVersion().getValue() is compared with 4 here, while buildTriggerData requires more
        // than 4. At version 4, triggers therefore affect the slot choice but add no advertising
        // bytes.
        Version supportVersion = mTConnectionFeature.getVersion();
        switch (connectable) {
            case CONNECTABLE_YES:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);
                // 50000 is the upper bound: only non-zero intervals below it can make a slot the
                // fastest. fastestSlot stays -1 when no slot qualifies.
                int min = 50000;
                int fastestSlot = -1, slotIndex = 0;
                // With triggers supported on version 4 or later, only non-empty slots whose
                // trigger is TRIGGER_SRC_NONE or always-advertising count. triggers must hold an
                // entry for every index below getSlotAtitude().
                if (supportVersion.getValue()>= 4&&mTConnectionFeature.supportTriggers.size()>0){
                    for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
                        if (allFrames.get(i).getFrameType()!=FrameType.FrameNone){
                            Trigger trigger = triggers.get(i);
                            if (trigger.getTriggerType()==TriggerType.TRIGGER_SRC_NONE||trigger.isAlwaysAdvertising()){
                                int temp = allFrames.get(i).getAdvInterval();
                                if (temp != 0 && temp < min) {
                                    min = temp;
                                    fastestSlot = allFrames.get(i).getCurSlot();
                                }
                            }
                        }
                    }
                }else {
                    // Otherwise every non-empty frame with a non-zero interval counts. Ties keep
                    // the earlier slot because the comparison is strict.
                    for (MinewFrame item : allFrames) {
                        int temp = item.getAdvInterval();
                        if (temp != 0 && temp < min && item.getFrameType()!=FrameType.FrameNone) {
                            min = temp;
                            fastestSlot = item.getCurSlot();
                        }
                    }
                }

                // i runs 4, 6, …, 14, giving six pairs: writeData[i-1] holds the slot index and
                // writeData[i] its code.
                for (int i = 4; i < 15; i += 2) {
                    writeData[i - 1] = (byte) slotIndex;
                    // With no fastest slot every code is 0. Otherwise the fastest slot gets 6 when
                    // its broadcastRate is 1, else 0, and every other slot gets 10 or 3 on the
                    // same test. For example, intervals [1000, 500, 0, …] with all rates 1 give
                    // slot 1 code 6 and the rest code 10.
                    if (fastestSlot == -1) {
                        writeData[i] = 0;
                    } else {
                        int broadcastRate = allFrames.get(slotIndex).getBroadcastRate();
                        // fastestSlot comes from getCurSlot() but is compared with the list
                        // position slotIndex. The two agree when each frame's curSlot equals its
                        // index.
                        if (slotIndex == fastestSlot) {
                            if (broadcastRate == 1) {
                                writeData[i] = 6;
                            } else {
                                writeData[i] = 0;
                            }
                        } else {
                            if (broadcastRate == 1) {
                                writeData[i] = 10;
                            } else {
                                writeData[i] = 3;
                            }
                        }
                    }
                    slotIndex++;
                }
                writeCharacteristic(writeData);
                break;
            // Every slot gets code 10 when its broadcastRate is 1, else 3. Intervals and triggers
            // are not consulted.
            case CONNECTABLE_NO:// write all slot is not connected
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);

                int slot = 0;
                for (int i = 4; i < 15; i += 2) {
                    writeData[i - 1] = (byte) slot;
                    if (allFrames.get(slot).getBroadcastRate() == 1) {
                        writeData[i] = 10;
                    } else {
                        writeData[i] = 3;
                    }
                    slot++;
                }
                writeCharacteristic(writeData);
                break;
        }
    }


    /**
     * Command 20 (0x14) with payload 0x00. Its reply is handled by the 0x14 branch, which cancels
     * this 5000 ms timeout.
     */
    public void removePassword(MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeout, 5000);
        writeCharacteristic(Tools.getWriteData((byte) 20, new byte[]{0x00}));
    }

    /**
     * Command 19 with the password bytes. String.getBytes() uses the platform default charset.
     * Setting passwordModifying makes takeOperationCallback cancel this timeout when it removes
     * the callback.
     */
    public void modifyPassword(String password, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        passwordModifying = true;
        handler.postDelayed(operationTimeout, 5000);
        writeCharacteristic(Tools.getWriteData((byte) 19, password.getBytes()));
    }


    /**
     * Throws UnsupportedOperationException for one specific model string before anything is
     * queued. Otherwise it sends command 27 (0x1B) with no timeout, so only a reply removes the
     * callback.
     */
    public void powerOff(MTCOperationCallback callback) {
        String modelVersion = systeminfos.get(SystemConstants.MODEL_KEY);
        if (!TextUtils.isEmpty(modelVersion)) {
            if ("Beacon Plus-BL".equals(modelVersion)) {
                throw new UnsupportedOperationException("Beacon Plus-BL does not support shutdown operation!");
            }
        }
        operationCallbacks.add(callback);
        writeCharacteristic(Tools.getWriteData((byte) 27, new byte[]{(byte) 0x00}));
    }
    /**
     * 设置密码
     *
     * @param data     需要设置的的密码
     * @param callback 回调
     */
    private void sendPasswordCommand(byte[] data, MTCOperationCallback callback) {
        // Queues the callback and writes command 19 but posts no timeout. resetFactorySetting
        // posts the timeout that covers it.
        operationCallbacks.add(callback);
        writeCharacteristic(Tools.getWriteData((byte) 19, data));
    }


//=================================================振动传感器_设置灵敏度============================

    /**
     * @param sensitivity 设置振动传感器的灵敏度
     * @param callback    回调
     */
    public void setVibrationSensitivity(byte[] sensitivity, MTCOperationCallback callback) {
        // Command 54 (0x36). The reply branch for 0x36 removes this callback and cancels the 5000
        // ms timeout.
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeout, 5000);
        writeCharacteristic(Tools.getWriteData((byte) 54, sensitivity));
    }

    /**
     * 查询振动传感器的灵敏度
     *
     * @param callback 回调
     */
    public void inquireVibrationSensitivity(MTSensorOperateCallback callback) {
        // Overwrites any earlier sensor callback. Command 55 is answered by the 0x37 branch, which
        // cancels the 5000 ms sensorTimeout.
        this.sensorCallback = callback;
        handler.postDelayed(sensorTimeout, 5000);
        writeCharacteristic(Tools.getWriteData((byte) 55, new byte[]{0x00}));
    }

//=================================================振动传感器_设置状态============================


    /**
     * @param status   振动状态值
     * @param callback 回调
     */
    public void setVibrationsensorStatus(byte[] status, MTCOperationCallback callback) {
        // Command 56 (0x38), handled by the 0x38 reply branch within a 5000 ms timeout.
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeout, 5000);
        writeCharacteristic(Tools.getWriteData((byte) 56, status));
    }

    /**
     * 查询振动传感器的状态
     *
     * @param callback 回调
     */
    public void inquireVibrationsensorStatus(MTSensorOperateCallback callback) {
        // Command 57 is answered by the 0x39 branch, which delivers the status and cancels
        // sensorTimeout.
        this.sensorCallback = callback;
        handler.postDelayed(sensorTimeout, 5000);
        writeCharacteristic(Tools.getWriteData((byte) 57, new byte[]{0x00}));
    }

    //=================================================定时报警============================

    /**
     * @param firstOpenTime :    第一条报警开启时间
     * @param firstCloseTime :   第一条报警关闭时间
     * @param firstSetType :     第一条设置定时报警方式
     * @param secondOpenTime :   第二条报警开启时间
     * @param secondCloseTime :  第二条报警关闭时间
     * @param secondSetType :    第二条设置定时报警方式
     * @param thirdOpenTime :    第三条报警开启时间
     * @param thirdCloseTime :   第三条报警关闭时间
     * @param thirdSetType :     第三条设置定时报警方式
     * @param callback :         回调
     */
    public void setAlarmTime(String firstOpenTime, String firstCloseTime, int firstSetType,
                             String secondOpenTime, String secondCloseTime, int secondSetType,
                             String thirdOpenTime, String thirdCloseTime, int thirdSetType, MTCOperationCallback callback) {
        // One callback and one 8000 ms timeout cover all three writes. Only the reply to the third
        // packet (0x3F) completes the callback.
        alarmCallbacks.add(callback);
        handler.postDelayed(alarmTimeout, 8000);
        byte[] firstAlarm = FrameUtils.setVibrationTime1(firstOpenTime, firstCloseTime, firstSetType);
        byte[] secondAlarm = FrameUtils.setVibrationTime2(secondOpenTime, secondCloseTime, secondSetType);
        byte[] thirdAlarm = FrameUtils.setVibrationTime3(thirdOpenTime, thirdCloseTime, thirdSetType);
        // The three packets are written back to back in window order. The first two replies only
        // log.
        writeCharacteristic(firstAlarm);
        writeCharacteristic(secondAlarm);
        writeCharacteristic(thirdAlarm);
    }

    /**
     * 查询报警
     *
     * @param callback 回调
     */
    public void inquireAlarmTime(MTSensorOperateCallback callback) {
        // Overwrites sensorCallback and posts one 6000 ms timeout for three queries. Replies come
        // back as three separate results, and only the third (0x40) cancels the timeout.
        this.sensorCallback = callback;
        handler.postDelayed(sensorTimeout, 6000);
        byte[] temTimeOne = Tools.getWriteData((byte) 60, new byte[]{0x00});
        byte[] temTimeTwo = Tools.getWriteData((byte) 62, new byte[]{0x00});
        byte[] temTimeThree = Tools.getWriteData((byte) 64, new byte[]{0x00});
        writeCharacteristic(temTimeOne);
        writeCharacteristic(temTimeTwo);
        writeCharacteristic(temTimeThree);
    }


    //=================================================多重触发============================

    /**
     * @param trigger  多重触发设置
     * @param callback 回调
     */
    public void setTriggerCondition(Trigger trigger, SetTriggerListener callback) {
        // The trigger replaces the triggers entry at its own slot index, so that index must
        // already exist or LinkedList.set throws. Command 23 (0x17) posts no timeout; the 0x17
        // reply goes to this listener.
        this.setTriggerListener = callback;
        this.triggers.set(trigger.getCurSlot(),trigger);
        byte[] writeData = Tools.getWriteData((byte) 23, buildTriggerData(trigger));
        writeCharacteristic(writeData);
    }

    /**
     * @param trigger  多重触发设置
     * @return 返回拼装好的数据
     */
    private byte[] buildTriggerData(Trigger trigger) {
        // Layout: [slot, trigger code], then the condition bytes from Tools.intToBytes. When the
        // version is above 4, four more bytes follow: interval low byte, interval high byte, radio
        // TX power, and 0x00 if always advertising or 0x01 if not. For example, interval 1000
        // (0x03E8) is sent as E8 03.
        int curSlot = trigger.getCurSlot();
        TriggerType triggerType = trigger.getTriggerType();
        int condition = trigger.getCondition();
        byte[] slotAndCode = new byte[]{(byte) curSlot, 0x00};
        switch (triggerType) {
            case BTN_PUSH_EVT:
                slotAndCode[1] = 0x06;
                break;
            case BTN_RELEASE_EVT:
                slotAndCode[1] = 0x07;
                break;
            case BTN_DTAP_EVT:
                slotAndCode[1] = 0x09;
                break;
            case BTN_STAP_EVT:
                slotAndCode[1] = 0x08;
                break;
            case BTN_TTAP_EVT:
                slotAndCode[1] = 0x0a;
                break;
            case LIGHT_ABOVE_ALRM:
                slotAndCode[1] = 0x05;
                break;
            case LIGHT_BELOW_ALARM:
                slotAndCode[1] = 0x0b;
                break;
            case TEMPERATURE_ABOVE_ALARM:
                slotAndCode[1] = 0x01;
                break;
            case TEMPERATURE_BELOW_ALARM:
                slotAndCode[1] = 0x02;
                break;
            case HUMIDITY_ABOVE_ALRM:
                slotAndCode[1] = 0x03;
                break;
            case HUMIDITY_BELOW_ALRM:
                slotAndCode[1] = 0x04;
                break;
            case FORCE_ABOVE_ALRM:
                slotAndCode[1] = 0x0c;
                break;
            case FORCE_BELOW_ALRM:
                slotAndCode[1] = 0x0d;
                break;
            case PIR_DETECT:
                slotAndCode[1] = 0x0e;
                break;
            case TRIGGER_SRC_NONE:
                slotAndCode[1] = (byte) 0xff;
                break;
            case TVOC_ABOVE_ALARM:
                slotAndCode[1] = 0x0f;
                break;
            case TVOC_BELOW_ALARM:
                slotAndCode[1] = 0x10;
                break;
            case VIBRATION_DETECT:
                slotAndCode[1] = 0x11;
                break;
            // Trigger types not listed keep code 0x00.
            default:
                break;
        }
        byte[] conditionBytes = Tools.intToBytes(condition);

        byte[] advertisingBytes = new byte[0];
        if (mTConnectionFeature.getVersion().getValue() > 4) {
            advertisingBytes = new byte[4];
            advertisingBytes[0] = (byte) (trigger.getAdvInterval() & 0xff);
            advertisingBytes[1] = (byte) ((trigger.getAdvInterval() >> 8) & 0xff);
            advertisingBytes[2] = (byte) (trigger.getRadioTxpower());
            advertisingBytes[3] = (byte) (trigger.isAlwaysAdvertising() ? 0x00 : 0x01);
        }
        byte[] bytes = mTConnectionFeature.getVersion().getValue() > 4 ? Tools.byteMerger(Tools.byteMerger(slotAndCode, conditionBytes), advertisingBytes) : Tools.byteMerger(slotAndCode, conditionBytes);
        return bytes;
    }

//===================================================================================================

    private void writeCharacteristic(byte[] writeData) {
        // Without a GATT or a connected state, nothing is sent and only onWriteData(false) is
        // called. No queued callback or pending timeout is touched.
        if (bluetoothGatt == null || connectState != ConnectState.ConnectionStateConnected) {
            receiveListener.onWriteData(false);
            return;
        }
        try {
            // Any exception from encryption or the write is caught and reported as
            // onWriteData(false). Callers that queued a callback are not notified.
            byte[] bytes = AESTools.encrypt(aesKey, writeData);
            BaseBleManager.getInstance().readWriteCharacteristic(bluetoothGatt.getDevice().getAddress(), SystemConstants.SERVICE_UUID, SystemConstants.WRITE_CHARACTERISTIC_UUID, bytes);//写入系统数据
        } catch (Exception e) {
            e.printStackTrace();
            receiveListener.onWriteData(false);
        }
    }

    protected MtConnectionHandlerListener getReceiveListener() {
        return receiveListener;
    }

    protected void setAesKey(byte[] aesKey) {
        // The parameter shadows the field, so the copy length is the argument's length. An 8-byte
        // argument fills bytes 0 to 7, while one longer than 16 throws IndexOutOfBoundsException.
        System.arraycopy(aesKey, 0, this.aesKey, 0, aesKey.length);
    }

    protected void setAesKeyTail(byte[] aesKeyTail) {
        // Here aesKey is the 16-byte field, so the test always passes and the first 8 bytes of the
        // tail fill key bytes 8 to 15. The tail must hold at least 8 bytes.
        if (aesKey.length - 8 >= 0)
            System.arraycopy(aesKeyTail, 0, this.aesKey, 8, aesKey.length - 8);
    }

    protected void setConnectState(ConnectState state) {
        this.connectState = state;
    }

    protected BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    protected void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    /**
     * Returns the internal array itself, so changes made by the caller change the key used for
     * later commands.
     */
    protected byte[] getAesKey() {
        return aesKey;
    }

}
