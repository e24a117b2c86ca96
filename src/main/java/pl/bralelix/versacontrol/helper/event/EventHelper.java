/*
 * Decodes an 8-byte event, given as 16 hex characters, into an Event, and maps event codes to
 * small category numbers. parse reads fixed byte positions through HexUtils: bytes 0 and 1 go
 * straight to S1 and S2, and bytes 2 and 3 pack the source and the code. For code 50 the last four
 * bytes are an IP address. For every other code they hold a restore bit, a zone and a packed UTC
 * date and time. determineType works apart from parse and takes only a code.
 */
package pl.bralelix.versacontrol.helper.event;

import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import pl.bralelix.versacontrol.dao.Event;
import pl.bralelix.versacontrol.util.HexUtils;

import ru.noties.debug.Debug;

public class EventHelper {

    public static final int EVENT_SIZE = 8;

    public static Event parse(String sEvent) {
        // The input must be exactly 16 characters, so the byte offsets below always fall inside
        // the string.
        if (sEvent.length() != EVENT_SIZE * 2) {
            throw new IllegalArgumentException("Hex event should be "
                    + EVENT_SIZE * 2 + " characters long (" + EVENT_SIZE
                    + " bytes)");
        }
        Event e = new Event();
        e.setS1(HexUtils.getByteAsInt(sEvent, 0));
        e.setS2(HexUtils.getByteAsInt(sEvent, 1));
        // The source is the top six bits of byte 2, and the code takes its low two bits as bits 8
        // and 9. For example, byte 2 = 13 and byte 3 = 5 give source 13 >> 2 = 3 and code (1 << 8)
        // + 5 = 261. The code therefore ranges from 0 to 1023.
        e.setSource(HexUtils.getByteAsInt(sEvent, 2) >> 2);
        e.setCode(((HexUtils.getByteAsInt(sEvent, 2) & 3) << 8) + HexUtils.getByteAsInt(sEvent, 3));
        // For code 50 the trailing four bytes are an address, not a date, so restore, zone and
        // time are set to neutral values.
        if (e.getCode() == 50) {
            e.setIp(HexUtils.toIp(sEvent.substring(8, 16)));
            e.setRestore(false);
            e.setZone(0);
            e.setMillis(null);
        } else {
            e.setRestore(HexUtils.getBit(sEvent, 4, 7));
            // Mask 96 keeps bits 5 and 6 of byte 4, so the zone is 0 to 3.
            e.setZone((HexUtils.getByteAsInt(sEvent, 4) & 96) >> 5);

            try {
                byte[] bytes = HexUtils.toByteArray(sEvent.substring(8, 16));
                int day = bytes[0] & 31;
                int month = (bytes[1] & 255) >> 4;
                int year = Integer.parseInt(HexUtils.fromInt(bytes[3] & 255)) + 2000;
                // The minute of day is a 12-bit value built from the low nibble of date byte 1 and
                // all of date byte 2. For example, 2 and 28 give (2 << 8) + 28 = 540, which is
                // hour 9, minute 0.
                int minutes = ((bytes[1] & 15) << 8) + (bytes[2] & 255);
                int hour = minutes / 60;
                minutes = minutes % 60;
                e.setMillis(new DateTime(year, month, day, hour, minutes, DateTimeZone.UTC).getMillis());
            } catch (Exception ex) {
                e.setMillis(null);
                Debug.e(ex, "Event date exception");
            }
        }
        return e;
    }

    /**
     * The groups are tested in order and the first match wins, so overlaps resolve by position.
     * For example, 421 is also inside 399..500 but matches the type-6 list first, while 420
     * reaches the fourth test and returns 3. Codes that match nothing return 6.
     */
    public static int determineType(int code) {
        if (Arrays.asList(62, 63, 84, 341, 370, 373, 380, 423, 461, 984, 986)
                .contains(code) || code > 91 && code < 95 || code > 98
                && code < 151 || code > 206 && code < 300) {
            return 1;
        }
        if (Arrays.asList(78, 88, 626, 979, 980, 990, 997, 1000, 1002, 1014,
                1015, 1020, 1021).contains(code) || code > 94 && code < 99
                || code > 150 && code < 164 || code > 200 && code < 207
                || code > 299 && code < 400) {
            return 5;
        }
        if (Arrays.asList(75, 77, 998, 999, 1017, 1018, 1022).contains(code)
                || code > 78 && code < 83 || code > 88 && code < 92
                || code > 410 && code < 414 || code > 599 && code < 806
                || code > 1008 && code < 1012
                || Arrays.asList(43, 64, 65, 72, 73, 83, 421, 422, 458, 462).contains(code)
                || code > 84 && code < 88) {
            return 6;
        }
        if (Arrays.asList(987, 1001, 1003, 1004, 1008).contains(code)
                || code > 399 && code < 500) {
            return 3;
        }
        if (Collections.singletonList(991).contains(code) || code > 499
                && code < 600) {
            return 4;
        }
        return 6;
    }

}
