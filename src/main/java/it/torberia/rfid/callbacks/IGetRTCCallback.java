package it.torberia.rfid.callbacks;

import java.util.Calendar;

/**
 * Receives the outcome together with the RTC value as a Calendar.
 */
public interface IGetRTCCallback {
    /**
     * Get RTC callback return type
     * @param cr The outcome
     * @param rtc The calendar
     */
    public void OnGetRTC(CallbackResults cr, Calendar rtc);
}
