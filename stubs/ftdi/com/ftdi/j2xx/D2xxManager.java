// Stand-in for the FTDI D2XX USB driver (vendor d2xx.jar, package com.ftdi.j2xx), which no
// registry serves. No USB is touched: the devices are the FT_Device objects that a run attaches
// with attachDevice(), in the order they are attached.
package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    public static final byte FT_BITMODE_RESET = 0;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final short FT_FLOW_NONE = 0;

    private static D2xxManager instance;
    private static final List<FT_Device> devices = new ArrayList<>();

    public static synchronized D2xxManager getInstance(Context context) {
        if (instance == null)
            instance = new D2xxManager();
        return instance;
    }

    /** Plugs in a device for the library to find. */
    public static synchronized void attachDevice(FT_Device device) {
        devices.add(device);
    }

    /** Unplugs every device. */
    public static synchronized void detachAll() {
        devices.clear();
    }

    public int createDeviceInfoList(Context context) {
        synchronized (D2xxManager.class) {
            return devices.size();
        }
    }

    /** The device at index, opened, or null when there is none. */
    public FT_Device openByIndex(Context context, int index) {
        synchronized (D2xxManager.class) {
            if (index < 0 || index >= devices.size())
                return null;
            FT_Device device = devices.get(index);
            device.open();
            return device;
        }
    }
}
