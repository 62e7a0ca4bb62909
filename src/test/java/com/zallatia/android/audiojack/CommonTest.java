/*
 * Checks the byte layouts the command builders produce and how PUSType.parse reads power-up
 * answers.
 */
package com.zallatia.android.audiojack;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class CommonTest {

    private static StructConfigParameters config(int baud, int shuttleChannel) {
        StructConfigParameters c = new StructConfigParameters();
        c.setBaudRate(baud);
        c.setShuttleChannel((byte) shuttleChannel);
        return c;
    }

    /** powerup x 0xFF, each byte as low then high nibble symbol, then 0x66. */
    private static byte[] symbols(int powerup, int... bytes) {
        // For symbols(2, 0x3C) the length is 2 + 2 + 1 = 5, giving FF FF 0C 03 66.
        byte[] s = new byte[powerup + 2 * bytes.length + 1];
        Arrays.fill(s, 0, powerup, (byte) 0xFF);
        for (int i = 0; i < bytes.length; i++) {
            s[powerup + 2 * i] = (byte) (bytes[i] & 0x0F);
            s[powerup + 2 * i + 1] = (byte) ((bytes[i] >> 4) & 0x0F);
        }
        s[s.length - 1] = 0x66;
        return s;
    }

    @Test
    public void commandBuildersGiveTheReadersFormats() {
        // The UniMag command is plain bytes with the baud divided by 100, so 9600 gives 96. The
        // UniJack and baud-and-level builders wrap theirs in 20 power-up symbols.
        assertArrayEquals(new byte[] { 0x02, 'B', 96, 0x03 }, Common.makeSetBaudCommand(config(9600, 0)));
        assertArrayEquals(symbols(20, 0x02, 'B', 48, 0x03), Common.makeSetBaudCommandForUniJack(config(4800, 0)));
        // The baud byte comes from the second argument, 2400 giving 24, not from the config's
        // 9600, and the shuttle channel follows it.
        assertArrayEquals(symbols(20, 0x02, 'B', 24, 0x01, 0x03), Common.makeSetBaudAndLevelCommand(config(9600, 1), 2400));
        assertArrayEquals(symbols(3, 0xA5, 0x3C), Common.makeAllCommand("A53C", 3));
        assertEquals(Common.getHexStringFromBytes(symbols(200, 0x56, 0x0E)), Common.packageCommandForVendi("560E"));
    }

    @Test
    public void pusParseFindsPowerUpAnswers() {
        // A power-up answer is exactly two bytes starting with 06; the second byte picks the type,
        // 0A for UNIPAY and 01 for UNIMAG_PRO.
        Common.PUSType uniPay = Common.PUSType.parse(new byte[] { 0x06, 0x0A });
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY, uniPay.readerType);
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO, Common.PUSType.parse(new byte[] { 0x06, 0x01 }).readerType);
        assertSame(Common.PUSType.INVALID, Common.PUSType.parse(new byte[] { 0x06, 0x0A, 0x03 }));
        assertSame(Common.PUSType.INVALID, Common.PUSType.parse(new byte[] { 0x02, 0x0A }));
        assertSame(Common.PUSType.INVALID, Common.PUSType.parse((byte[]) null));
        assertSame(Common.PUSType.INVALID, Common.PUSType.parse((java.util.List<byte[]>) null));
        // From a list, frames that are not power-up answers are skipped, and the result is the
        // same constant that the single-frame parse returns.
        assertSame(uniPay, Common.PUSType.parse(Arrays.asList(new byte[] { 0x02, 0x41, 0x03 }, new byte[] { 0x06, 0x0A })));
    }
}
