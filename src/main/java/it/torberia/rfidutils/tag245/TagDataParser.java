/*
 * Decodes raw tag field bytes into item objects: three fixed-layout status and configuration
 * blocks, and a log field holding up to three 8-byte records. Multi-byte values are read with
 * ByteUtils helpers and scaled by fixed divisors into physical units. Each method is static and
 * reads only the array passed in. Any exception during decoding, such as one from a too-short
 * array, makes the method return null instead of a partial result.
 */
package it.torberia.rfidutils.tag245;

import it.torberia.rfid.ByteUtils;
import it.torberia.rfidutils.tag245.items.GS0Item;
import it.torberia.rfidutils.tag245.items.GS1Item;
import it.torberia.rfidutils.tag245.items.GS2Item;
import it.torberia.rfidutils.tag245.items.LogItem;
import it.torberia.rfidutils.tag245.items.LogItemType;
import it.torberia.rfidutils.tag245.items.RADIO_CMD;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Classe per il parsing dei bytes in campi tag245
 */
public class TagDataParser {

    /**
     * Parsing dei bytes in GS0Item
     * @param bytes 23 BYTES del campo
     * @return oggetto GS0Item oppure null in caso di errore
     */
    public static GS0Item parseGS0Item(byte[] bytes) {
        GS0Item gs0Item;
        try{
            gs0Item = new GS0Item();
            // Values are stored in hundredths, so a raw 2350 becomes 23.5; the acceleration axes
            // below use thousandths instead.
            gs0Item.setTemperature(ByteUtils.bytesToSignedShort(bytes[0], bytes[1])/100.0);
            gs0Item.setHumidity(ByteUtils.bytesToSignedShort(bytes[2], bytes[3])/100.0);
            gs0Item.setAcceleration_x(ByteUtils.bytesToSignedShort(bytes[4], bytes[5])/1000.0);
            gs0Item.setAcceleration_y(ByteUtils.bytesToSignedShort(bytes[6], bytes[7])/1000.0);
            gs0Item.setAcceleration_z(ByteUtils.bytesToSignedShort(bytes[8], bytes[9])/1000.0);
            gs0Item.setN_log(ByteUtils.bytesToSignedShort(bytes[10], bytes[11]));
            // The lux accumulator is read from bytes 15 down to 12, the reverse of the argument
            // order used for every other field here.
            gs0Item.setAcc_lux(ByteUtils.bytesToSignedInt(bytes[15], bytes[14], bytes[13], bytes[12]));
            gs0Item.setLog_enabled(ByteUtils.unsignedByteToInt(bytes[16]) == 1);
            // Battery is a constant divided by the raw value, so a raw 1600 gives 3000 mV; a raw
            // zero yields Infinity, which the int cast turns into Integer.MAX_VALUE without
            // throwing.
            gs0Item.setBattery_mv((int)(4800000.0/ByteUtils.bytesToSignedShort(bytes[17], bytes[18])));
            // Lux and lux rate are two-byte values passed through the four-byte reader with two
            // leading zero bytes.
            gs0Item.setLux(ByteUtils.bytesToSignedInt((byte)0x00, (byte)0x00, bytes[19], bytes[20]));
            gs0Item.setLux_rate(ByteUtils.bytesToSignedInt((byte)0x00, (byte)0x00, bytes[21], bytes[22]));
            // The module is the Euclidean norm of the already scaled axes, so axes of 0, 0 and 1
            // give 1.0.
            double acceleration_module = Math.sqrt(
                    gs0Item.getAcceleration_x() * gs0Item.getAcceleration_x() +
                    gs0Item.getAcceleration_y() * gs0Item.getAcceleration_y() +
                    gs0Item.getAcceleration_z() * gs0Item.getAcceleration_z());
            gs0Item.setAcceleration_mod(acceleration_module);
        } catch (Exception e) {
            // An array shorter than 23 bytes fails on an out-of-range index and ends here.
            return null;
        }

        return gs0Item;
    }

    /**
     * Parsing dei bytes in GS1Item
     * @param bytes 23 BYTES del campo
     * @return oggetto GS1Item oppure null in caso di errore
     */
    public static GS1Item parseGS1Item(byte[] bytes) {
        GS1Item gs1Item;
        try{
            gs1Item = new GS1Item();
            gs1Item.setTemp_thr_hi(ByteUtils.bytesToSignedShort(bytes[0], bytes[1])/100.0);
            gs1Item.setTemp_thr_lo(ByteUtils.bytesToSignedShort(bytes[2], bytes[3])/100.0);
            gs1Item.setHumi_thr_hi(ByteUtils.bytesToSignedShort(bytes[4], bytes[5])/100.0);
            gs1Item.setHumi_thr_lo(ByteUtils.bytesToSignedShort(bytes[6], bytes[7])/100.0);
            // The threshold is stored as a 32-bit value and converted by square root, truncated to
            // int, so a raw 250000 gives 500.
            gs1Item.setAcc_thr((int)Math.sqrt(ByteUtils.bytesToSignedInt(bytes[8], bytes[9], bytes[10], bytes[11])));
            gs1Item.setMotion_thr(ByteUtils.bytesToSignedShort(bytes[12], bytes[13]));
            gs1Item.setMotion_debounce(ByteUtils.unsignedByteToInt(bytes[14]));
            gs1Item.setTemp_sample_period_s(ByteUtils.bytesToSignedShort(bytes[15], bytes[16]));
            gs1Item.setHumi_sample_period_s(ByteUtils.bytesToSignedShort(bytes[17], bytes[18]));
            gs1Item.setAcc_sample_period_s(ByteUtils.bytesToSignedShort(bytes[19], bytes[20]));
            gs1Item.setTx_rate(ByteUtils.bytesToSignedShort(bytes[21], bytes[22]));
        } catch (Exception e) {
            return null;
        }

        return gs1Item;
    }

    /**
     * Parsing dei bytes in GS2Item
     * @param bytes 24 BYTES del campo
     * @return oggetto GS2Item oppure null in caso di errore
     */
    public static GS2Item parseGS2Item(byte[] bytes) {
        GS2Item gs2Item;
        try{
            gs2Item = new GS2Item();
            // After byte 7 the layout differs from GS1: the acceleration threshold is a plain
            // 16-bit value and there is no motion threshold, so later offsets shift.
            gs2Item.setTemp_thr_hi(ByteUtils.bytesToSignedShort(bytes[0], bytes[1])/100.0);
            gs2Item.setTemp_thr_lo(ByteUtils.bytesToSignedShort(bytes[2], bytes[3])/100.0);
            gs2Item.setHumi_thr_hi(ByteUtils.bytesToSignedShort(bytes[4], bytes[5])/100.0);
            gs2Item.setHumi_thr_lo(ByteUtils.bytesToSignedShort(bytes[6], bytes[7])/100.0);
            gs2Item.setAcc_thr(ByteUtils.bytesToSignedShort(bytes[8], bytes[9]));
            gs2Item.setMotion_debounce(ByteUtils.unsignedByteToInt(bytes[10]));
            gs2Item.setTemp_sample_period_s(ByteUtils.bytesToSignedShort(bytes[11], bytes[12]));
            gs2Item.setHumi_sample_period_s(ByteUtils.bytesToSignedShort(bytes[13], bytes[14]));
            gs2Item.setAcc_sample_period_s(ByteUtils.bytesToSignedShort(bytes[15], bytes[16]));
            gs2Item.setTx_rate(ByteUtils.bytesToSignedShort(bytes[17], bytes[18]));
            gs2Item.setLog_enabled(ByteUtils.unsignedByteToInt(bytes[19]) == 1);
            // Same battery quotient as parseGS0Item, but the divisor is read with two leading zero
            // bytes through the four-byte reader.
            gs2Item.setBattery_mv((int)(4800000.0/ByteUtils.bytesToSignedInt((byte)0x00, (byte)0x00, bytes[20], bytes[21])));
            gs2Item.setN_log(ByteUtils.bytesToSignedInt((byte)0x00, (byte)0x00, bytes[22], bytes[23]));
        } catch (Exception e) {
            return null;
        }

        return gs2Item;
    }

    /**
     * Parsing dei bytes in lista di LogItem
     * @param bytes 24 bytes del campo di log (3 record da 8 bytes)
     * @return lista di LogItem oppure null in caso di errore
     */
    public static List<LogItem> parseLogItem(byte[] bytes) {
        // Records that are all zero or carry an unmapped type add nothing, so the list can be
        // empty even when parsing succeeds.
        List<LogItem> logItems = new LinkedList<>();

        for(int i=0;i<3;i++) {
            byte[] l_bytes, log_payload;
            try {
                l_bytes = new byte[8];
                // Record i occupies bytes 8*i to 8*i+7; a short array makes this copy throw, so
                // the call returns null.
                System.arraycopy(bytes, (8 * i), l_bytes, 0, 8);
                if(ByteUtils.byteArrayToHex(l_bytes).equals("0000000000000000")) {
                    continue;
                } else {
                    LogItem item = new LogItem();
                    // The first four bytes are the time in seconds; the long cast before
                    // multiplying by 1000 keeps the millisecond value from overflowing int.
                    int timestamp = ByteUtils.bytesToSignedInt(bytes[(8 * i)], bytes[(8 * i) + 1], bytes[(8 * i) + 2], bytes[(8 * i) + 3]);
                    // The calendar uses the JVM default time zone, while the raw seconds are kept
                    // separately through setItstamp.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date((long)timestamp*1000));
                    // The type is the top three bits of byte 4: 0x61 masks to 0x60 and shifts to
                    // 3, leaving 0x01 as the low five bits.
                    int type = (ByteUtils.unsignedByteToInt(bytes[(8*i)+4])&0xE0)>>5;
                    // This clears the type bits in the local copy of the record, so the shock value and
                    // the radio command bit below see only the low five bits.
                    l_bytes[4] = (byte)(l_bytes[4] & (byte)0x1F);
                    double temperature=0;
                    double humidity=0;
                    double acceleration_module=0;
                    // Codes without a LogItemType (5 and 6) are skipped without adding an item.
                    if (LogItemType.from(type) == null)
                        continue;
                    switch(LogItemType.from(type)) {
                        case TYPE_TEMP:
                            temperature = ByteUtils.bytesToSignedShort(bytes[(8*i)+6], bytes[(8*i)+7])/100.0;
                            item.setType(LogItemType.from(type)); // Temperatura
                            break;
                        case TYPE_HUMI:
                            humidity = ByteUtils.bytesToSignedShort(bytes[(8*i)+6], bytes[(8*i)+7])/100.0;
                            item.setType(LogItemType.from(type)); // Umidità
                            break;
                        case TYPE_SHOCK:
                            // The masked five bits of byte 4 plus bytes 5 to 7 form one integer,
                            // which is square-rooted and divided by 1000.
                            acceleration_module = Math.sqrt(ByteUtils.bytesToSignedInt(l_bytes[4], bytes[(8*i)+5], bytes[(8*i)+6], bytes[(8*i)+7]))/1000.0;
                            item.setType(LogItemType.from(type)); // Shock
                            break;
                        case TYPE_ACCEL:
                            // Axes come in z, y, x order as signed bytes in steps of 16
                            // thousandths, so 0x3E gives 0.992 and 0xC2 gives -0.992.
                            item.setA_z(bytes[(8*i)+5]*16.0/1000);
                            item.setA_y(bytes[(8*i)+6]*16.0/1000);
                            item.setA_x(bytes[(8*i)+7]*16.0/1000);
                            item.setType(LogItemType.from(type)); // Accelerazione
                            break;
                        case TYPE_LUX:
                            item.setLux(ByteUtils.bytesToSignedInt((byte)0x00, bytes[(8*i)+5], bytes[(8*i)+6], bytes[(8*i)+7]));
                            item.setType(LogItemType.from(type)); // Lux
                            break;
                        case TYPE_RADIO_CMD:
                            // Bit 0 of the masked byte picks START when set and STOP otherwise;
                            // bytes 5 to 7 are kept as a hex string.
                            item.setRadio_cmd((ByteUtils.unsignedByteToInt(l_bytes[4])&1)==1?RADIO_CMD.START:RADIO_CMD.STOP);
                            log_payload = new byte[3];
                            System.arraycopy(bytes, (8 * i)+5, log_payload, 0, 3);
                            item.setRadio_cmd_data(ByteUtils.byteArrayToHex(log_payload));
                            item.setType(LogItemType.from(type)); // Radio_cmd
                            break;
                        default:
                            continue;

                    }
                    // Common fields are set after the switch, so each record reaching here gets
                    // the timestamp, marker and all three measurements, zero where its type set
                    // none.
                    item.setItstamp(timestamp);
                    item.setMarker(false);
                    item.setTemperature(temperature);
                    item.setHumidity(humidity);
                    item.setAcceleration_mod(acceleration_module);
                    item.setTimestamp(cal);
                    logItems.add(item);
                }
            } catch (Exception e) {
                // One bad record discards the items already parsed.
                return null;
            }
        }
        return logItems;
    }
}
