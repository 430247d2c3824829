/*
 * Stand-in for the native library i_nigma_sdk_pro behind CEngine, which can't be had here: a Robolectric shadow
 * (listed in robolectric.properties) that serves CEngine's native methods and hands the decoding on to ZXing.
 * A frame is one luminance byte per pixel. It never grants a licence: the status is always LICENSE_NOT_VALID.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro.engine;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CEngine.class)
public class ShadowCEngine {

    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.PDF_417, BarcodeFormat.CODABAR,
            BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED};
    private static final int[] FLAGS = {CEngine.DECODE_QRCODE, CEngine.DECODE_DATAMATRIX, CEngine.DECODE_EAN8, CEngine.DECODE_EAN13,
            CEngine.DECODE_EAN128, CEngine.DECODE_EAN39, CEngine.DECODE_PDF417, CEngine.DECODE_NW7, CEngine.DECODE_I2OF5,
            CEngine.DECODE_GS1, CEngine.DECODE_GS1};
    private static final int[] TYPES = {CEngine.TYPE_QRCODE, CEngine.TYPE_DATAMATRIX, CEngine.TYPE_EAN8, CEngine.TYPE_EAN13,
            CEngine.TYPE_EAN128, CEngine.TYPE_EAN39, CEngine.TYPE_PDF417, CEngine.TYPE_NW7, CEngine.TYPE_I2OF5,
            CEngine.TYPE_GS1, CEngine.TYPE_GS1};

    private String initializedFor = "";
    private int flags;
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private Result result;

    /**
     * An empty body here replaces CEngine's own static initializer under Robolectric. So what
     * CEngine does when its class loads never runs in tests, unlike plain CEngine.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void Init(Activity context) {
        initializedFor = context.getPackageName() + "/" + context.getClass().getName();
    }

    @Implementation
    protected void UnInit() {
        StopSession();
        initializedFor = "";
    }

    @Implementation
    protected void SetLicenseData(byte[] data) {
    }

    @Implementation
    protected int GetLicenseStatus() {
        return CEngine.LICENSE_NOT_VALID;
    }

    @Implementation
    protected String GetLicenseRequest() {
        return "LICENSE-REQUEST;engine=i_nigma_sdk_pro stand-in;app=" + initializedFor;
    }

    @Implementation
    protected boolean StartSession(int nDecodingFlags) {
        flags = nDecodingFlags;
        result = null;
        return true;
    }

    @Implementation
    protected String GetEngineVersion() {
        Properties pom = new Properties();
        try (InputStream in = Result.class.getResourceAsStream("/META-INF/maven/com.google.zxing/core/pom.properties")) {
            pom.load(in);
        } catch (Exception e) {
            // the version stays unknown
        }
        return "i_nigma_sdk_pro stand-in over ZXing " + pom.getProperty("version", "unknown");
    }

    @Implementation
    protected void StopSession() {
        flags = 0;
        result = null;
    }

    @Implementation
    protected void SetDecodeParameter(int nParameter, int nValue) {
        parameters.put(nParameter, nValue);
    }

    @Implementation
    protected int Decode(byte[] framedata, int dx, int dy) {
        result = null;
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) if ((flags & FLAGS[i]) != 0) formats.add(FORMATS[i]);
        if (formats.isEmpty()) return -1;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        LuminanceSource source = new PlanarYUVLuminanceSource(framedata, dx, dy, 0, 0, dx, dy, false);
        if ((flags & CEngine.DECODE_INVERSE_BLACK_AND_WHITE) != 0) source = source.invert();
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return -1;
        }
        return result.getText().getBytes(StandardCharsets.UTF_8).length;
    }

    @Implementation
    protected int GetSymbolType() {
        for (int i = 0; result != null && i < FORMATS.length; i++) if (FORMATS[i] == result.getBarcodeFormat()) return TYPES[i];
        return CEngine.TYPE_NONE;
    }

    /** FNC1 in the first or second position, as the symbology identifier's modifier tells it. */
    @Implementation
    protected int GetSymbolMode() {
        Object id = result == null || result.getResultMetadata() == null ? null
                : result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        if (id == null) return CEngine.MODE_NONE;
        switch (id.toString()) {
            case "]C1": case "]d2": case "]Q3": case "]Q4": return CEngine.MODE_FCN1;
            case "]C2": case "]d3": case "]Q5": case "]Q6": return CEngine.MODE_FCN2;
            default: return CEngine.MODE_NONE;
        }
    }

    @Implementation
    protected int GetSymbolVersion() {
        return 0;
    }

    @Implementation
    protected boolean GetResults(byte[] results) {
        if (result == null) return false;
        byte[] text = result.getText().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, results, 0, Math.min(text.length, results.length));
        return true;
    }
}
