/*
 * Wraps a native barcode decoding library behind Java methods that swallow every Throwable and
 * fall back to false, null or 0. A caller sets a license, starts a session with a mask of DECODE_
 * flags, then passes raw frames to DecodeSymbol. Each decode resets the stored result fields, runs
 * the native decode, copies out the result bytes with their type, mode and version, and reports
 * them to the registered Observer. The native library is loaded once when the class initializes.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro.engine;

import android.app.Activity;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CEngine {

  /**
   * Receives each outcome of DecodeSymbol; results is null when no decode length was returned.
   */
  public static interface Observer {

    public void OnDecodingResults( int nSymbolType, int nSymbolMode, byte[] results );

  }

  /**
   * Turns a nibble into an uppercase hex digit, for example 11 becomes 'B'; any value outside 0 to
   * 15 becomes a space.
   */
  static char B2C( byte b ) {
    if( b>=0 && b<=9 ) return (char)(b+'0');
    if( b>=10 && b<=15 ) return (char) (b-10+'A');
    return ' ';
  }

  public static final int TYPE_NONE = 0;
  public static final int TYPE_QRCODE = 1;
  public static final int TYPE_DATAMATRIX = 2;
  public static final int TYPE_EAN8 = 3;
  public static final int TYPE_EAN13 = 4;
  public static final int TYPE_EAN128 = 5;
  public static final int TYPE_EAN39 = 6;
  public static final int TYPE_PDF417 = 7;
  public static final int TYPE_NW7 = 8;
  public static final int TYPE_I2OF5 = 9;
  public static final int TYPE_GS1 = 10;
  public static final int TYPE_MICRO_QR = 11;

  /**
   * Single-bit flags, so several can be ORed into the mask given to Start.
   */
  public static final int DECODE_QRCODE = (1<<0);
  public static final int DECODE_DATAMATRIX = (1<<1);
  public static final int DECODE_EAN8 = (1<<2);
  public static final int DECODE_EAN13 = (1<<3);
  public static final int DECODE_EAN128 = (1<<4);
  public static final int DECODE_EAN39 = (1<<5);
  public static final int DECODE_PDF417 = (1<<6);
  public static final int DECODE_NW7 = (1<<7);
  public static final int DECODE_I2OF5 = (1<<8);
  public static final int DECODE_GS1 = (1<<9);
  public static final int DECODE_MICRO_QR = (1<<10);
  public static final int DECODE_INVERSE_BLACK_AND_WHITE = (1<<15);

  public static final int PARAM_TWO_OF_5_CHECKSUM_DIGIT = 16;
  public static final int PARAM_TWO_OF_5_MIN_CODELENGTH = 17;
  public static final int PARAM_TWO_OF_5_MAX_CODELENGTH = 18;

  public static final int MODE_NONE = 0;
  public static final int MODE_FCN1 = 1;
  public static final int MODE_FCN2 = 2;

  public static final int LICENSE_NOT_VALID = 0;
  public static final int LICENSE_TEMPORARILY_VALID = 1;
  public static final int LICENSE_VALID = 2;
  native void Init( Activity context );
  native void UnInit();

  native void SetLicenseData( byte[] data );
  native int GetLicenseStatus();
  native String GetLicenseRequest();
  native boolean StartSession( int nDecodingFlags );
  native String GetEngineVersion();
  native void StopSession();
  native void SetDecodeParameter( int nParameter, int nValue );
  native int Decode( byte[] framedata, int dx, int dy );
  native int GetSymbolType();
  native int GetSymbolMode();
  native int GetSymbolVersion();
  native boolean GetResults( byte[] results );

  /**
   * Holds only the latest decode; DecodeSymbol clears these before every attempt, so the getters
   * never report a previous frame.
   */
  byte[] m_Result = null;
  int m_nUserDecodingFlags = 0;
  int m_DecodedType = TYPE_NONE;
  int m_DecodedMode = MODE_NONE;
  int m_nDecodedVersion = 0;

  Observer observer = null;

  /**
   * Errors from native Init are ignored, so a failed initialization surfaces only as default
   * values from later calls.
   */
  public CEngine( Activity activity, Observer observer ) {
    this.observer = observer;
    try {
      Init( activity );
    } catch( Throwable th ) {
    }
  }

  public void Destroy() {
    try {
      UnInit();
    } catch( Throwable th ) {
    }
  }

  public void SetObserver( Observer observer ) {
    this.observer = observer;
  }

  /**
   * Static, so dump file numbers keep rising across all engine instances.
   */
  static int dumpnumber = 0;

  /**
   * Builds names such as "SI-0_640x480-8b.fbm" from the counter and frame size.
   */
  void Dump( byte[] framedata, int dx, int dy ) {
    uploadBuffer( framedata, "SI-" + dumpnumber++ + "_" + dx + "x" + dy + "-8b.fbm", "Android", dx, dy );
  }

  public boolean DecodeSymbol( byte[] framedata, int dx, int dy ) {
    // This guard is the only false return; a frame that yields no symbol still returns true and
    // still notifies the observer.
    if( framedata==null || framedata.length<(dx*dy) ) return false;

    m_Result = null;
    m_DecodedType= TYPE_NONE;
    m_DecodedMode = MODE_NONE;
    m_nDecodedVersion = 0;

    // On GT-P1000 devices with SDK <= 8 the frame dimensions are passed swapped
    boolean rotate = false;
    try {
      // Only old SDK levels are checked; any exception while reading the build strings leaves
      // rotate false.
      if( Build.VERSION.SDK_INT<=8 ) {
        String _manufacturer = Build.MANUFACTURER.trim().toUpperCase();
        String _model =  Build.MODEL.trim().toUpperCase();
        if( _manufacturer.startsWith( "SAMSUNG" ) && _model.startsWith( "GT-P1000" ) ) rotate = true;
      }
    } catch( Throwable th ) {
    }

    try {
      int len = 0;
      // Swapping the argument order hands the native decoder the frame size as width dy by height
      // dx.
      if( rotate ) len = Decode( framedata, dy, dx );
      else len = Decode( framedata, dx, dy );
      // A negative length means nothing was decoded, so m_Result stays null.
      if( len>=0 ) {
        m_Result = new byte[ len ];
        // Type, mode and version are read only when the results were copied out; otherwise they
        // keep their reset values.
        if( GetResults( m_Result ) ) {
          m_nDecodedVersion = GetSymbolVersion();
          m_DecodedType = GetSymbolType();
          m_DecodedMode = GetSymbolMode();
        }
      }
    } catch( Throwable th ) {
      try {
        m_Result = null;
      } catch( Throwable t ) {
      }
    }

    Notify();
    return true;
  }

  public void Stop() {
    try {
      StopSession();
    } catch( Throwable th ) {
    }
  }

  public boolean Start( int nDecodingFlags ) {
    boolean res = false;
    try {
      // If the native call throws, the session reports as not started.
      res = StartSession( nDecodingFlags );
    } catch( Throwable th ) {
    }
    return res;
  }

  public boolean SetLicense( byte[] data ) {
    boolean res = false;
    try {
      // A null license is sent as an empty array, the same value RevokeLicense uses.
      if( data==null ) data = new byte[0];
      SetLicenseData( data );
      // A temporarily valid license also yields false here; use CheckLicense to tell the states
      // apart.
      res = GetLicenseStatus()==LICENSE_VALID;
    } catch( Throwable th ) {
    }
    return res;
  }

  public void RevokeLicense() {
    try {
      SetLicenseData( new byte[0] );
    } catch( Throwable th ) {
    }
  }

  /**
   * A throwing observer is caught, so it cannot abort DecodeSymbol.
   */
  void Notify() {
    try {
      if( observer!=null ) observer.OnDecodingResults( m_DecodedType, m_DecodedMode, m_Result );
    } catch( Throwable th ) {
    }
  }

  public int CheckLicense() {
    // On failure this returns 0, which equals LICENSE_NOT_VALID.
    int res = 0;
    try {
      res = GetLicenseStatus();
    } catch( Throwable th ) {
    }
    return res;
  }

  public String GetLicenseRequestData() {
    String res = null;
    try {
      res = GetLicenseRequest();
    } catch( Throwable th ) {
    }
    return res;
  }

  public void SetParameters( int nParameterId, int nValue ) {
    try {
      SetDecodeParameter( nParameterId, nValue );
    } catch( Throwable th ) {
    }
  }

  public String GetVersion() {
    String res = null;
    try {
      res = GetEngineVersion();
    } catch( Throwable th ) {
    }
    return res;
  }

  public int GetDecodedType() {
    return m_DecodedType;
  }

  public int GetDecodedMode() {
    return m_DecodedMode;
  }

  public int GetDecodedVersion() {
    return m_nDecodedVersion;
  }

  public byte[] GetResults() {
    return m_Result;
  }

  /**
   * Does the same nibble-to-hex mapping as B2C but in place on a byte; values outside 0 to 15 pass
   * through unchanged.
   */
  private static byte Hex_2b( byte b ) {
    if( b>=0 && b<=9 ) b += '0';
    else if( b>=10 && b<=15 ) b += 'A'-10;
    return b;
  }

  // Posts the frame as hex text, preceded by zero-padded total length and length-prefixed name and env fields
  private static boolean uploadBuffer( byte[] buf1, String name, String env, int dx, int dy ) {
    // Returns true for any non-null buffer, even when the connection or write fails.
    if( buf1==null ) return false;
    int cb = dx*dy;
    if( name==null ) name = "";
    if( env==null ) env = "";
    String urli = "https://dump.example/fax/jpgnamehex.asp";
    HttpURLConnection conn = null;
    try {
      URL url = new URL(urli);
      conn = (HttpURLConnection) url.openConnection();
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      OutputStream os = conn.getOutputStream();
      // The total counts the hex payload plus both length fields and strings, but not its own
      // eight digits; for a 2x2 frame, name "ab" and env "Android" it is 8+4+2+4+7 = 25, sent as
      // "00000025".
      int lenwrite = cb*2 + 4 + name.length() + 4 + env.length();
      System.out.println("write buf: len="+lenwrite);
      String mlen = String.valueOf(lenwrite);
      int ll = mlen.length();
      for (int ii=ll; ii<8; ii++) os.write("0".getBytes());
      os.write(mlen.getBytes());
      mlen = String.valueOf(name.length());
      ll = mlen.length();
      for (int ii=ll; ii<4; ii++) os.write("0".getBytes());
      os.write(mlen.getBytes());
      // Writes name.length() bytes, so the count matches the header only while each character
      // encodes to one byte.
      os.write(name.getBytes(), 0, name.length());
      mlen = String.valueOf(env.length());
      ll = mlen.length();
      for (int ii=ll; ii<4; ii++) os.write("0".getBytes());
      os.write(mlen.getBytes());
      os.write(env.getBytes(), 0, env.length());
      int i, ff;
      byte[] buf = new byte[cb*2];
      // Each pixel byte becomes two hex characters, high nibble first; 0xA7 is masked to 167 and
      // written as 'A' then '7'.
      for (i=0, ff=0; i<cb; i++) {
        int b = buf1[i];
        b &= 255;
        buf[ff++] = Hex_2b( (byte)((b>>4)&0xF) );
        buf[ff++] = Hex_2b( (byte)((b>>0)&0xF) );
      };
      os.write(buf);
      os.flush();
      // Opening the input stream makes the connection send the request and wait for the response
      // before closing.
      conn.getInputStream().close();
      os.close();
    } catch (Throwable th) {
      System.out.println(th);
    } finally {
      if( conn!=null ) conn.disconnect();
    };
    return true;
  }

  static {
    // Every native method in this class depends on this library being loaded.
    System.loadLibrary( "i_nigma_sdk_pro" );
  }
}
