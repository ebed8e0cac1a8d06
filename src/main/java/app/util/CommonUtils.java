/*
 * Static helpers for an Android SDK, grouped by purpose: a Parcelable creator wrapper, argument
 * checks, UTF-8 and number conversions for MP4 box fields (read and written through IsoTypeReader
 * and IsoTypeWriter), HMAC signing of outgoing HTTP requests, lookups of Android resources by
 * name, storage paths with old-directory cleanup, and reading and writing a JSON test
 * configuration with Gson. Most Android-facing methods take the shared context from
 * SettingsManager.getContext(). When it is null they fall back to a default (0, "", null, an empty
 * array or the external storage path) instead of throwing. signRequest must run after the
 * request's token headers and body are set, because it reads them to build the signature.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.SettingsManager;
import com.norratia.android.server.fetch.FeedApi;
import com.norratia.android.server.model.data.TestConfigInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;

public final class CommonUtils {
  
  /**
   * Adapts a ParcelReader to Parcelable.Creator; createFromParcel passes null as the reader's
   * second argument, and newArray delegates unchanged.
   */
  static final class CreatorAdapter<T> implements Parcelable.Creator<T> {
    private ParcelReader<T> reader;

    public CreatorAdapter(ParcelReader<T> reader) {
      this.reader = reader;
    }

    public final T createFromParcel(Parcel source) {
      return reader.createFromParcel(source, null);
    }

    public final T[] newArray(int size) {
      return reader.newArray(size);
    }
  }

  /** Only checks that the given field is not null. */
  public CommonUtils(Field field) {
    requireNonNull(field);
  }

  /** The API 13+ creator is built but not used; the adapter is always returned. */
  public static <T> Parcelable.Creator<T> newCreator(ParcelReader<T> reader) {
    if (Build.VERSION.SDK_INT >= 13)
      new CompatCreator<T>(reader);
    return new CreatorAdapter<T>(reader);
  }

  public static <T> T requireNonNull(T input) {
    if (null == input)
      throw new NullPointerException();
    return input;
  }

  public static void checkTrue(boolean expression) {
    if (!expression)
      throw new IllegalArgumentException();
  }

  /**
   * Appends the class name, an opening brace and the identity hash in hex, for example
   * "Foo{1b6d3586", with no closing brace; a null target appends just "null".
   */
  public static void appendSimpleNameAndHash(Object target, StringBuilder text) {
    String simpleName;
    if (target == null)
      text.append("null");
    else {
      simpleName = target.getClass().getSimpleName();
      // Anonymous classes have an empty simple name. The fallback takes the text after the last
      // '.', so "app.util.Foo$1" becomes "Foo$1".
      if ((simpleName == null) || (simpleName.length() <= 0)) {
        String name = target.getClass().getName();
        int i = name.lastIndexOf('.');
        if (i > 0)
          simpleName = name.substring(i + 1);
        else
          simpleName = name;
      }
      text.append(simpleName);
      text.append('{');
      text.append(Integer.toHexString(System.identityHashCode(target)));
    }
  }

  /**
   * Null in gives null out. UTF-8 is a charset every Java runtime must support, so the Error
   * branch is not expected to run.
   */
  public static byte[] toUtf8Bytes(String text) {
    try {
      if (text == null)
        return null;
      return text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new Error(e);
    }
  }

  public static String fromUtf8Bytes(byte[] bytes) {
    try {
      if (bytes == null)
        return null;
      return new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new Error(e);
    }
  }

  /**
   * Counts encoded bytes, not chars: "é" is one char but returns 2. A null string returns 0.
   */
  public static int utf8Length(String text) {
    try {
      if (text == null)
        return 0;
      return text.getBytes("UTF-8").length;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException();
    }
  }

  /**
   * Throws for any value outside the int range instead of letting the cast wrap, so 2^31 fails
   * rather than becoming -2^31.
   */
  public static int longToIntExact(long l) {
    if ((l > Integer.MAX_VALUE) || (l < Integer.MIN_VALUE))
      throw new RuntimeException("A cast to int has gone wrong. Please contact the mp4parser discussion group (" + l + ")");
    return (int)l;
  }

  public static Date fromMp4Time(long mp4Time) {
    // Subtracts the fixed offset in seconds and scales to milliseconds: an mp4Time of 2082844800
    // gives Date(0).
    return new Date(1000L * (mp4Time - 2082844800L));
  }

  public static long toMp4Time(Date date) {
    // Inverse of fromMp4Time, except that integer division drops the milliseconds, so a round trip
    // loses sub-second precision.
    return 2082844800L + date.getTime() / 1000L;
  }

  /**
   * Writes the two 64-bit halves big-endian, most significant byte first.
   */
  public static byte[] uuidToBytes(UUID uuid) {
    long high = uuid.getMostSignificantBits();
    long low = uuid.getLeastSignificantBits();
    byte[] bytes = new byte[16];
    int i = 0;
    while (i < 8) {
      bytes[i] = (byte)(high >>> 8 * (7 - i));
      i++;
    }
    // For i from 8 to 15 the shift 8 * (7 - i) is negative, but Java uses only its low six bits:
    // -8 becomes 56 and -64 becomes 0. The low half therefore also comes out big-endian.
    for (i=8; i<16; i++) {
        bytes[i] = (byte)(low >>> 8 * (7 - i));
    }

    return bytes;

  }

  /**
   * Reads the first 16 bytes as two big-endian longs, the inverse of uuidToBytes. Shorter input
   * throws BufferUnderflowException, and bytes after the sixteenth are ignored.
   */
  public static UUID bytesToUuid(byte[] input) {
    ByteBuffer buffer = ByteBuffer.wrap(input);
    buffer.order(ByteOrder.BIG_ENDIAN);
    return new UUID(buffer.getLong(), buffer.getLong());
  }

  /**
   * Reads an unsigned big-endian value of 1, 2, 3, 4 or 8 bytes and advances the buffer by that
   * many bytes; any other size throws.
   */
  public static long readLongOfSize(ByteBuffer data, int size) {
    long value = 0;
    switch (size) {
      case 1:
        value = IsoTypeReader.readUInt8(data);
        break;
      case 2:
        value = IsoTypeReader.readUInt16(data);
        break;
      case 3:
        value = IsoTypeReader.readUInt24(data);
        break;
      case 4:
        value = IsoTypeReader.readUInt32(data);
        break;
      case 8:
        value = IsoTypeReader.readUInt64(data);
        break;
      default:
          throw new RuntimeException("I don't know how to read " + size + " bytes");
    }
    return value;
  }

  /**
   * Masks the value to the field width before writing, so 0x1FF with size 1 writes 0xFF. Sizes 4
   * and 8 pass the full long, and 5 to 7 or any other size throws.
   */
  public static void writeLongOfSize(long value, ByteBuffer buffer, int size) {
    switch(size) {
      case 1:
        IsoTypeWriter.writeUInt8(buffer, (int)(value & 255L));
        break;
      case 2:
        IsoTypeWriter.writeUInt16(buffer, (int)(value & 65535L));
        break;
      case 3:
        IsoTypeWriter.writeUInt24(buffer, (int)(value & 16777215L));
        break;
      case 4:
        IsoTypeWriter.writeUInt32(buffer, value);
        break;
      case 5:
      case 6:
      case 7:
      default:
        throw new RuntimeException("I don't know how to read " + size + " bytes");
      case 8:
        IsoTypeWriter.writeUInt64(buffer, value);
        break;
    }

  }

  /**
   * Returns false when no context is set or when there is no active network.
   */
  public static boolean isNetworkConnected() {
      NetworkInfo activeNetwork;
      if (SettingsManager.getContext() == null) {
          activeNetwork = null;
      } else {
          activeNetwork = ((ConnectivityManager) SettingsManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      }
      return activeNetwork != null && activeNetwork.isConnected();
  }

  /**
   * An unknown algorithm name becomes an unchecked IllegalArgumentException, so callers need not
   * catch NoSuchAlgorithmException.
   */
  public static MessageDigest getDigest(String type) {
      try {
          return MessageDigest.getInstance(type);
      } catch (NoSuchAlgorithmException e) {
          throw new IllegalArgumentException(e);
      }
  }

  /**
   * Adds a "signature" header to the given request: an HMAC, keyed with the developer
   * secret, over the developer key, user token, device token and request body.
   */
  public static void signRequest(HttpRequestBase request) {
      FeedApi api = new FeedApi();

      String developerKey = SettingsManager.getDeveloperKey();

      // A missing header contributes an empty string to the signed text, not "null".
      String userToken = "";
      String deviceToken = "";
      String body = "";
      if(request.containsHeader("user-token"))
          userToken = request.getFirstHeader("user-token").getValue();
      if(request.containsHeader("device-token"))
          deviceToken = request.getFirstHeader("device-token").getValue();

      if ( request instanceof HttpEntityEnclosingRequest ) {
          try {
              HttpEntity entity = ( (HttpEntityEnclosingRequest) request ).getEntity();
              if ( entity != null ) {
                  // Lines are appended without their terminators, so a body of "a\nb" is signed as
                  // "ab". Read failures are printed and leave the body empty.
                  BufferedReader reader = new BufferedReader(new InputStreamReader( entity.getContent() ) );
                  StringBuilder responseBuilder = new StringBuilder();
                  String line;

                  while ( (line = reader.readLine()) != null) {
                      responseBuilder.append(line);
                  }
                  body = responseBuilder.toString();
              }
          } catch (IllegalStateException ise) {
              ise.printStackTrace();
          } catch (IOException ioe) {
              ioe.printStackTrace();
          }
      }

      // The order matters, and the server must concatenate the same way: developer key, then user
      // token, then device token, then body.
      String toSign = developerKey + userToken + deviceToken + body;
      try {
          byte[] result = hmac(SettingsManager.getDeveloperSecret().getBytes("UTF-8"), toSign.getBytes("UTF-8"));
          // Pads to two hex digits per byte: a 32-byte result gives "%064x", which keeps leading
          // zero bytes that BigInteger formatting would otherwise drop.
          String formatString = "%0" + (result.length << 1) + "x";
          String formatted = String.format(Locale.ENGLISH, formatString, new BigInteger(1, result));
          request.addHeader("signature", formatted);
      } catch (UnsupportedEncodingException e) {
          // If encoding fails, no signature header is added and the request goes out unsigned.
          e.printStackTrace();
      }

  }

  /** HMAC of the message with the given key. */
  private static byte[] hmac(byte[] key, byte[] message) {
      // HMAC is computed as:
      // H(K XOR opad, H(K XOR ipad, message))
      // where H is FeedApi.hash, K is the key
      // padded to the block size (64 bytes) and
      // ipad / opad are byte sequences.
      final int kBlockSize = 64;

      // (1) append zeros to the end of K to create a B byte (B = block length) string:
      //     handled by ByteBuffer.allocate()
      ByteBuffer tempK = ByteBuffer.allocate(kBlockSize);
      // if K is longer than B bytes (block size) hash key
      if ( key.length > tempK.capacity() ) {
          // A key longer than the 64-byte block is replaced by its hash. The shorter key is then
          // zero-padded by the buffer's initial zeros.
          byte[] hashedKey = FeedApi.hash(key);
          tempK.put(hashedKey);
      } else {
          tempK.put(key);
      }

      // (3) XOR (bitwise exclusive-OR) the B byte string computed in step (2) with ipad
      // (2) XOR (bitwise exclusive-OR) the B byte string computed in step (1) with opad
      ByteBuffer opad = ByteBuffer.allocate(tempK.capacity());
      ByteBuffer ipad = ByteBuffer.allocate(tempK.capacity());
      // Uses absolute get and put, so buffer positions do not matter here. All 64 bytes are
      // processed, including the zero padding.
      for ( int index = 0; index < tempK.capacity(); index++ ) {
          opad.put(index, (byte) ((tempK.get(index)) ^ (0x5c)));
          ipad.put(index, (byte) ((tempK.get(index)) ^ (0x36)));
      }

      // (4) append the stream of data 'text' to the B byte string resulting from step (3)
      ByteBuffer step4 = ByteBuffer.allocate(ipad.capacity() + message.length);
      // ipad.array() is the whole 64-byte backing array, so the inner hash input is always 64 +
      // message.length bytes.
      step4.put(ipad.array());
      step4.put(message);

      // (5) apply H to the stream generated in step (4)
      byte[] step5 = FeedApi.hash(step4.array());

      // (6) append the H result from step (5) to the B byte string resulting from step (2)
      ByteBuffer step6 = ByteBuffer.allocate(opad.capacity() + step5.length);
      step6.put(opad.array());
      step6.put(step5);

      // (7) apply H to the stream generated in step (6) and output the result
      return FeedApi.hash(step6.array());
  }

  /** Converts the given density-independent pixels to pixels, based on the screen's
   * horizontal dpi. */
  public static int dpToPx(int dp, Context context) {
      // Any failure, such as a null context, leaves the result at 0.
      int pixels = 0;
      try {
          // Scales by horizontal dpi over 160: with xdpi 320, 10 dp becomes Math.round(10 * 2.0) =
          // 20 px.
          final float scale = context.getResources().getDisplayMetrics().xdpi / 160.0F;
          pixels = Math.round(dp * scale);
      } catch (Throwable e) {
          // Just ignore it. We don't really care
      }
      return pixels;
    }

    /**
     * Inverse of dpToPx without rounding: with xdpi 320, 20 px gives 10.0 dp. Any failure returns
     * 0.
     */
    public static float pxToDp(int px, Context context){
      float dp = 0;
        try{
            dp = px * (160.0F / context.getResources().getDisplayMetrics().xdpi);
        } catch (Throwable e) {
          //Just ignore it. We don't really care.
        }
        return dp;
    }

  /** Returns the resId corresponding to the given resource type and name, looked up in
   * the application's package. */
  public static int getResourceId(String resourceType, String resourceName) {
      // 0 is the value getIdentifier returns for no match; it is returned both when nothing is
      // found and when there is no context, and both cases only log a warning.
      int resId = 0;
      Context context = SettingsManager.getContext();
      if(context != null) {
          String packageName = context.getPackageName();
          Resources r = context.getResources();
          resId = r.getIdentifier(resourceName, resourceType, packageName);
          if(resId == 0)
              Norratia.NorratiaLog.logWarn("No resource with name " + resourceName + ", class " + resourceType + ", and package name " + packageName + " found, " +
                      "there's probably a Resources.NotFoundException coming...");
      } else {
          Norratia.NorratiaLog.logWarn("Attempted to get resource id without an application context. " +
                  "There's probably a Resources.NotFoundException coming...");
      }
      return resId;
  }

  /** Gets a string resource by name */
  public static String getStringResource(String name) {
      String str = "";
      Context context = SettingsManager.getContext();
      if(context != null) {
          try {
              // A missing name yields id 0, for which getString throws NotFoundException; that is
              // caught, so the method returns "".
              str = context.getString(getResourceId("string", name));
          } catch (Resources.NotFoundException e) {
              Norratia.NorratiaLog.logError("No string with name " + name + " found!");
              e.printStackTrace();
          }
      } else {
          Norratia.NorratiaLog.logWarn("Attempted to get string resource without an application context, returning the empty string.");
      }
      return str;
  }

    public static String getPluralString(String plural, int pluralsDefaultResId, long quantity) {
        String str = "";
        try {
            // getQuantityString takes (id, quantity, formatArgs), so pluralsDefaultResId selects
            // the plural form and quantity is passed as the format argument. Catching Throwable
            // also covers a null context, which returns "".
            str = SettingsManager.getContext().getResources().getQuantityString(getResourceId("plurals", plural), pluralsDefaultResId, quantity);
        } catch (Throwable e) {
          Norratia.NorratiaLog.logError("No string with name " + plural + " found!");
            e.printStackTrace();
        }
        return str;
    }

  /** Gets an integer resource by name */
  public static int getIntegerResource(String name) {
      // Returns 0 when there is no context or no integer by that name.
      int resource = 0;
      Context context = SettingsManager.getContext();
      if(context != null)
          try {
              resource = context.getResources().getInteger(getResourceId("integer", name));
          }catch(Resources.NotFoundException e) {
            Norratia.NorratiaLog.logError("No integer with name " + name + " found!");
            e.printStackTrace();
          }
      else {
          Norratia.NorratiaLog.logWarn("Attempted to get integer resource without an application context, returning 0.");
      }
    return resource;
    }

    /** Gets a color resource by name
     *
     * */
    public static int getColorResource(String name) {
        // Returns 0 on failure, which is also the int value of fully transparent black.
        int resource = 0;
        Context context = SettingsManager.getContext();
        if(context != null) {
            try {
                resource = context.getResources().getColor(getResourceId("color", name));
            }catch(Resources.NotFoundException e) {
                Norratia.NorratiaLog.logError("No color with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.NorratiaLog.logWarn("Attempted to get color resource without an application context, " +
                    "returning the empty string.");
        }
        return resource;
    }

    /** Gets an dimension resource by name. */
    public static int getDimensionResource(String name) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current display.
        // Failure returns 0.
        int resource = 0;
        Context context = SettingsManager.getContext();
        if(context != null) {
            try {
                resource = context.getResources().getDimensionPixelSize(getResourceId("dimen", name));
            }catch(Resources.NotFoundException e) {
                Norratia.NorratiaLog.logError("No dimen with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.NorratiaLog.logWarn("Attempted to get dimension resource without an application context, " +
                    "returning 0.");
        }
        return resource;
    }

    /** Gets an drawable resource by name. */
    public static Drawable getDrawableResource(String name) {
        // Stays null when there is no context or no drawable by that name.
        Drawable resource = null;
        Context context = SettingsManager.getContext();
        if(context != null) {
            try {
                resource = context.getResources().getDrawable(getResourceId("drawable", name));
            }catch(Resources.NotFoundException e) {
                Norratia.NorratiaLog.logError("No dimen with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.NorratiaLog.logWarn("Attempted to get drawable resource without an application context, " +
                    "returning null.");
        }
        return resource;
    }

    /** Gets the styleable int[] array with the given name from the app's R class, falling
     * back to the SDK's R class. */
    public static int[] getStyleableArray(String name) {
        int[] values = new int[0];
        try {
            Context context = SettingsManager.getContext();
            Field field;
            // The SDK's R class is tried only if the app's R$styleable class cannot be loaded. A
            // missing field throws NoSuchFieldException, which skips the fallback and reaches the
            // outer catch.
            try {
                String packageName = context.getPackageName();
                Class res = Class.forName(packageName + ".R$" + "styleable");
                field = res.getField(name);
            } catch (ClassNotFoundException e) {
                Class res = Class.forName("com.norratia.android.R$" + "styleable");
                field = res.getField(name);
            }
            if (field != null) {
                // Static field, so the receiver is null. Any failure, including a null context,
                // returns the empty array rather than null.
                values = (int[]) field.get(null);
            }
        } catch (Throwable e) {
            Norratia.NorratiaLog.logError("No styleable with name " + name + " found!");
            e.printStackTrace();
        }
        return values;
    }

  public static int getStyleableAttrId(String styleableName, String attr) {
      int id = 0;
      try {
          Context context = SettingsManager.getContext();
          Field field;
          try {
              String packageName = context.getPackageName();
              Class res = Class.forName(packageName + ".R$" + "styleable");
              // Field names join with an underscore: styleable "MyView" and attr "color" look up
              // "MyView_color".
              field = res.getField(styleableName + "_" + attr);
          } catch (ClassNotFoundException e) {
              Class res = Class.forName("com.norratia.android.R$" + "styleable");
              field = res.getField(styleableName + "_" + attr);
          }
          if (field != null) {
              // The field is read boxed and then unboxed. Failure returns 0.
              id = (Integer) field.get(null);
          }
      } catch (Throwable e) {
          Norratia.NorratiaLog.logError("No styleable attribute with name " + styleableName + " and " +
                  "attr " + attr + " found!");
          e.printStackTrace();
      }
      return id;
  }

    public static void hideKeyboard(Context context, View v) {
        // Flags of 0 hide the keyboard unconditionally. The view supplies the window token, so it
        // must be attached to a window.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static String getStorageDirectory() {
        // The result of mkdirs is ignored, so the path is returned even if the directory could not
        // be created.
        String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.Norratia";
        File dirF = new File(storageDir);
        dirF.mkdirs();
        return storageDir;
    }

    /**
     * The SDK's app-private directory (files/norratia), holding the guid and the fonts. Without a
     * context the storage directory is used instead.
     */
    public static String getNorratiaDirectory() {
        Context context = SettingsManager.getContext();
        if (context == null) {
            return getStorageDirectory();
        }
        File dir = new File(context.getFilesDir(), "norratia");
        // mkdirs creates the directory if needed; the return value is ignored.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The app-private directory of the cached device configuration (app_norratia_sdk). Without a
     * context the storage directory is used instead.
     */
    public static String getSdkDirectory() {
        Context context = SettingsManager.getContext();
        if (context == null) {
            return getStorageDirectory();
        }
        // getDir creates the directory if it does not exist.
        return context.getDir("norratia_sdk", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getSessionFilePath(){
        String appId = "";
        String developerKey;
        Context context = SettingsManager.getContext();
        if (context != null) {
            appId = context.getApplicationInfo().packageName;
        }
        String keyName = null;
        developerKey = SettingsManager.getDeveloperKey();
        if (developerKey != null && developerKey.length() > 0) {
            // With a key of "abc" and package "com.x" the file is ".../.Norratia/abc-com.x".
            // Without a context the app id stays empty, giving "abc-".
            keyName = developerKey + "-" + appId;
        }
        // Without a developer key the name stays null.
        if (keyName != null && keyName.length() > 127) {
            // Names longer than 127 characters are cut to their first 126. Without a developer key
            // the concatenation below ends the path in "null".
            keyName = keyName.substring(0, 126);
        }
        return getStorageDirectory() + "/" + keyName;
    }

    /** Go through the given directory and delete its subdirectories that are older than
     * two days.
     * Note: Only directories are deleted, so plain files such as .tconfig stay. */
    public static void cleanOldDirectories(File start){
        try {
            if (start.isDirectory()) {
                String[] children = start.list();
                // Only direct children are checked, by their own modification time. Files at this
                // level are never deleted.
                for (String child : children) {
                    File file = new File(start, child);
                    if (file.isDirectory()) {
                        // 1000 * 60 * 60 * 48 = 172,800,000, which still fits in an int before
                        // widening to long.
                        long TWO_DAYS_IN_MS = 1000 * 60 * 60 * 48; // 2 days
                        long lastModified = file.lastModified();
                        if (System.currentTimeMillis() - lastModified > TWO_DAYS_IN_MS) {
                            deleteRecursively(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
		    e.printStackTrace();
 	    }
    }

    /** Deletes the given file, or the given directory with its contents. */
    private static boolean deleteRecursively(File start){
        try {
            if(start.isDirectory())
            {
                // An empty directory is deleted at once. Otherwise its children are deleted
                // depth-first and the directory is deleted only if it ends up empty.
                if(start.list().length==0)
                    start.delete();
                else
                {
                    String[] children = start.list();

                    for (String child : children)
                    {

                        File f = new File(start, child);
                        deleteRecursively(f);
                    }
                    if(start.list().length==0)
                        start.delete();
                }
            }
            else
                start.delete();
        } catch (Exception e){
            // Returns false only on an exception. Failed delete calls are ignored, so true does
            // not prove anything was removed.
            return false;
        }
        return true;
    }

    /** Returns a File for the .tconfig file */
    private static File getTestConfigFile() {
        return new File(getStorageDirectory()+"/.tconfig");
    }

    /** Reads info in from the .tconfig file in the storage directory.
     * If the tconfig file does not exist, a default TestConfigInfo is returned. */
    public static TestConfigInfo readTestConfig(){
        TestConfigInfo tcinfo = new TestConfigInfo();
        try{
            File file = getTestConfigFile();

            // When the file does not exist, a freshly constructed TestConfigInfo is returned.
            if(file.exists()){
                BufferedReader br = new BufferedReader(new FileReader(file));
                StringBuilder jsonInput = new StringBuilder();
                String line;
                while((line = br.readLine())!=null){
                    jsonInput.append(line);
                }
                br.close();
                Gson gson = new Gson();
                tcinfo = gson.fromJson(jsonInput.toString(), TestConfigInfo.class);
            }
        } catch (Exception e){
            e.printStackTrace();
            Norratia.fatalError("Error accessing tconfig info.");
            tcinfo.initStarted = 1;
            tcinfo.initCompleted = 0;
        }
        return tcinfo;
    }

    /** Writes information to the .tconfig file. */
    public static void writeTestConfig(TestConfigInfo tcinfo){
        try{
            File file = getTestConfigFile();
            // FileWriter truncates, so the whole file is replaced by the new JSON. Failures report
            // a fatal error instead of propagating.
            FileWriter fw = new FileWriter(file);
            Gson gson = new Gson();
            fw.write(gson.toJson(tcinfo));
            fw.close();
        } catch (Exception e){
            e.printStackTrace();
            Norratia.fatalError("Error writing tconfig info.");
        }
    }

    public static Object boxedOne() {
        // new Integer makes a fresh object on each call, so two results are equal but never the
        // same reference.
        return new Integer(1);
    }


}
