/*
 * Runs CEngine under Robolectric against luminance frames drawn from ZXing writers. A QR frame
 * must reach the observer with its type, mode and UTF-8 bytes. A symbol outside the started decode
 * flags must still call back, with TYPE_NONE and null results. A frame one byte short must be
 * refused with no callback, and no licence is ever accepted. The observer records each callback in
 * seen, whose size counts the reports.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CEngineTest {

    /**
     * A frame must hold DX*DY = 320*240 = 76800 bytes, one per pixel.
     */
    private static final int DX = 320, DY = 240;
    private final List<Object[]> seen = new ArrayList<>();
    /**
     * The engine is built on a set-up plain Activity. The observer stores each (type, mode,
     * results) callback as one array.
     */
    private final CEngine engine = new CEngine(Robolectric.buildActivity(Activity.class).setup().get(),
            (type, mode, results) -> seen.add(new Object[] {type, mode, results}));

    /** A grey frame, one luminance byte per pixel, with the code drawn dark in its middle. */
    private static byte[] frame(BitMatrix code) {
        byte[] frame = new byte[DX * DY];
        // The code is drawn centred, in dark modules on a light background. A 150x150 QR starts at
        // left (320-150)/2 = 85 and top (240-150)/2 = 45; the 200x80 EAN-13 starts at left 60 and
        // top 80.
        Arrays.fill(frame, (byte) 200);
        int left = (DX - code.getWidth()) / 2, top = (DY - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            // Row-major: pixel (x, y) is at index y*DX + x.
            for (int x = 0; x < code.getWidth(); x++) if (code.get(x, y)) frame[(top + y) * DX + left + x] = (byte) 30;
        }
        return frame;
    }

    @Test
    public void qrFrameDecodesAndReachesTheObserver() throws Exception {
        assertTrue(engine.Start(CEngine.DECODE_QRCODE));
        assertTrue(engine.DecodeSymbol(frame(new QRCodeWriter().encode("shop QR 123", BarcodeFormat.QR_CODE, 150, 150)), DX, DY));
        assertEquals(1, seen.size());
        assertEquals(CEngine.TYPE_QRCODE, seen.get(0)[0]);
        assertEquals(CEngine.MODE_NONE, seen.get(0)[1]);
        assertArrayEquals("shop QR 123".getBytes(StandardCharsets.UTF_8), (byte[]) seen.get(0)[2]);
        assertEquals(CEngine.TYPE_QRCODE, engine.GetDecodedType());
        // The version text must name the ZXing release on the test classpath.
        assertTrue(engine.GetVersion().contains("ZXing 3.5.4"));
    }

    @Test
    public void symbolOfAnotherKindOrShortFrameGivesNothing() throws Exception {
        engine.Start(CEngine.DECODE_QRCODE);
        // With only QR decoding started, an EAN-13 frame is still handled (true) but reports
        // TYPE_NONE and null results.
        assertTrue(engine.DecodeSymbol(frame(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 200, 80)), DX, DY));
        assertEquals(1, seen.size());
        assertEquals(CEngine.TYPE_NONE, seen.get(0)[0]);
        assertNull(seen.get(0)[2]);

        // Restarting with the EAN-13 flag lets the same frame decode; its report is the second
        // entry in seen.
        engine.Start(CEngine.DECODE_EAN13);
        engine.DecodeSymbol(frame(new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 200, 80)), DX, DY);
        assertEquals(CEngine.TYPE_EAN13, seen.get(1)[0]);

        // With 76799 bytes the frame is refused with false and no callback, so seen stays at two.
        assertFalse(engine.DecodeSymbol(new byte[DX * DY - 1], DX, DY));
        assertEquals(2, seen.size());
    }

    @Test
    public void licenceIsNeverGranted() {
        assertFalse(engine.SetLicense("any licence".getBytes(StandardCharsets.UTF_8)));
        assertEquals(CEngine.LICENSE_NOT_VALID, engine.CheckLicense());
        // The request data names the activity's class, a plain Activity here.
        assertTrue(engine.GetLicenseRequestData().contains("android.app.Activity"));
    }
}
