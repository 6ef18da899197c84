/*
 * Builds a map of B3-style tracing headers whose id values are random 64-bit numbers from Brave's
 * Platform, written as 16 lower-case hex digits. The map is built inside
 * KarateJavaWrapper.runWithErrorHandling.
 */
package gw.gtapi.util;

import brave.internal.Platform;
import brave.internal.RecyclableBuffers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TraceHeadersUtil {

    public static HashMap<String, String> generateTraceHeaders() {

        return KarateJavaWrapper.runWithErrorHandling(() -> {
            HashMap<String, String> tracesMap = new HashMap<>();
            List<String> TRACING_HEADERS_64BIT = Arrays.asList("X-B3-TraceId", "X-B3-ParentSpanId",
                    "X-B3-SpanId", "X-Request-Id", "X-Correlation-Id");
            // Each of the five headers gets its own independently drawn id, so the trace, parent
            // span and span ids differ.
            TRACING_HEADERS_64BIT.stream().forEach(h -> tracesMap.put(h, generate64BitTraceHeader()));
            tracesMap.put("X-B3-Sampled", "1");
            tracesMap.put("X-B3-Flags", "1");
            return tracesMap;
        });
    }

    private static void writeHexByte(char[] data, int pos, byte b) {
        char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // The >> shift sign-extends b, but the 0xf mask keeps only the high nibble. For b = (byte)
        // 0xA7 this gives index 10 ('a'), and b & 0xf gives 7, so "a7" is written.
        data[pos + 0] = HEX_DIGITS[(b >> 4) & 0xf];
        data[pos + 1] = HEX_DIGITS[b & 0xf];
    }

    private static void writeHexLong(char[] data, int pos, long v) {
        // Writes the eight bytes most significant first, two chars each, filling data[pos] through
        // data[pos + 15].
        writeHexByte(data, pos + 0, (byte) ((v >>> 56L) & 0xff));
        writeHexByte(data, pos + 2, (byte) ((v >>> 48L) & 0xff));
        writeHexByte(data, pos + 4, (byte) ((v >>> 40L) & 0xff));
        writeHexByte(data, pos + 6, (byte) ((v >>> 32L) & 0xff));
        writeHexByte(data, pos + 8, (byte) ((v >>> 24L) & 0xff));
        writeHexByte(data, pos + 10, (byte) ((v >>> 16L) & 0xff));
        writeHexByte(data, pos + 12, (byte) ((v >>> 8L) & 0xff));
        writeHexByte(data, pos + 14, (byte) (v & 0xff));
    }

    private static String generate64BitTraceHeader() {
        char[] result = RecyclableBuffers.idBuffer();
        writeHexLong(result, 0, Platform.get().randomLong());
        // Only the 16 chars just written are copied into the String, whatever the buffer's length.
        return new String(result, 0, 16);
    }

    private static String generate128BitTraceHeader() {
        char[] result = RecyclableBuffers.idBuffer();
        writeHexLong(result, 0, Platform.get().randomLong());
        writeHexLong(result, 16, Platform.get().randomLong());
        return new String(result);
    }
}
