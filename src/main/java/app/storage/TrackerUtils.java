/*
 * Hex conversion, AES encryption with parameters fixed in the method, a location-mode check, a
 * snackbar helper and parsing of framed packets. bytesToHex and hexToBytes are inverses built on
 * per-byte helpers, and they back the hex storage in TrackerPrefs. parsePacket checks the frame
 * and pulls out the command and payload. It then hands the payload to PacketParser and posts the
 * resulting object on the default EventBus, where subscribers receive it.
 */
package app.storage;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.messages.LocationMessage;
import app.messages.LogoutResult;
import app.parser.PacketParser;
import org.greenrobot.eventbus.EventBus;

public class TrackerUtils {

    /* String representation of byte array
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(toHexPair(b));
        }
        return builder.toString();
    }


    /* hex array loaded from string
     */
    public static byte[] hexToBytes(String hexString) {
        if ((hexString.length() % 2) == 1) {
            throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
        }

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[i / 2] = hexToByte(hexString.substring(i, i + 2));
        }

        return bytes;
    }

    /**
     * Decodes every string in the set into its own array. Order follows the set, and one bad
     * string aborts the whole conversion with IllegalArgumentException.
     */
    public static ArrayList<byte[]> toByteArrayList(Set<String> hexStringSet)
    {
        ArrayList<byte[]> bytes = new ArrayList<byte[]>();

        for(String s : hexStringSet)
        {
            bytes.add(hexToBytes(s));
        }

        return bytes;
    }

    /**
     * Encrypts the bytes of value (platform default charset) with AES in CBC mode and PKCS5
     * padding, using a key made from the bytes of KEY and an IV decoded from the 32-character hex
     * IV, which yields the 16 bytes CBC needs. Output is padded to a multiple of 16 bytes, with a
     * whole extra block when the input is already a multiple; e.g. 5 bytes give 16 and 16 bytes
     * give 32.
     */
    public static byte[] encrypt(String value) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        String IV = "4C9EBBBEAE464336033E7F94C592E6DA";
        String KEY = "AES_KEY_16_CHARS";
        SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(), "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(hexToBytes(IV));
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

        return cipher.doFinal(value.getBytes());
    }

    /* get hex integer from String
     */
    private static byte hexToByte(String hexString) {
        // Combines the high and low nibbles; e.g. "ff" gives (15 << 4) + 15 = 255, which the cast
        // turns into -1.
        return (byte) ((hexDigitValue(hexString.charAt(0)) << 4) + hexDigitValue(hexString.charAt(1)));
    }
    /* Get hex String from integer
     */
    private static String toHexPair(byte b) {
        char[] hexPairs = new char[2];
        // Masking with 0x0F after the shift drops the sign bits that >> copies in for negative
        // bytes, so -1 yields 15 and not -1.
        hexPairs[0] = Character.forDigit((b >> 4) & 0x0F, 16);
        hexPairs[1] = Character.forDigit(b & 0x0F, 16);
        return new String(hexPairs);
    }
    /* get hex digit from character
     */
    private static int hexDigitValue(char digit) {
        // Character.digit returns -1 for any character that is not a radix-16 digit. That result
        // is turned into an exception so hexToBytes fails instead of producing wrong bytes.
        int value = Character.digit(digit, 16);
        if (value == -1) {
            throw new IllegalArgumentException("Invalid Hexadecimal Character: " + digit);
        }
        return value;
    }

    /**
     * Returns true only for the high-accuracy mode; any other mode, or a missing setting, gives
     * false.
     */
    public static boolean isLocationModeOn(Context context) {
        boolean isLocationModeOn = false;
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isLocationModeOn = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isLocationModeOn;
    }

    private static void onSnackbarClosed(View view)
    {

    }

    /**
     * Expects a frame laid out as follows: a header byte that must be 36, a short and a byte that
     * are skipped, the command byte, a signed big-endian short payload size, the payload, and at
     * least two further bytes that are never read. An empty array does nothing.
     */
    public static void parsePacket(byte[] bytes) throws SocketException
    {
        Log.i("Utils", "RAW received Bytes " + bytesToHex(bytes));

        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        if(buffer.remaining() > 0)
        {
            byte header = buffer.get();

            if(header != 36)
                throw new SocketException("Does not start with HEADER");

            // header fields not used here
            buffer.getShort();
            buffer.get();
            byte cmd = buffer.get();

            Log.i("Utils", "Received command " + cmd);

            short size = buffer.getShort();

            Log.i("Utils", "Received data size " + size);

            // Needs the payload plus two trailing bytes still unread; e.g. size 4 requires 6
            // remaining bytes, so at least 13 in total with the 7-byte prefix.
            if(buffer.remaining() < size + 2)
                throw new SocketException("Size of received data is wrong");

            byte[] data = new byte[size];
            buffer.get(data);

            Log.i("Utils", "Parsed data: " + bytesToHex(data));

            Object pk;

            // Commands 2 and 3 share the post at the end. Command 5 posts its message itself and
            // returns, and any other command is dropped without posting.
            switch (cmd)
            {
                case 2:
                    pk = PacketParser.parseResult(data);
                    break;
                case 3:
                    Log.i("Utils", "Logout result received");
                    LogoutResult result = PacketParser.parseLogoutResult(data);
                    Log.i("Utils", "Logout result: " + result.getResult());
                    pk = result;
                    break;

                case 5:
                    Log.i("Utils", "Location message result received");
                    LocationMessage locationMessage = PacketParser.parseLocationMessage(data);
                    EventBus.getDefault().post(locationMessage);
                    return;
                default:
                    return;

            }

            EventBus.getDefault().post(pk);
        }
    }
    public static void showSnackbar(View view, String message, int color)
    {
        // Tapping CLOSE calls onSnackbarClosed, which does nothing; Snackbar dismisses itself when
        // its action is clicked. The color applies only to the action text.
        Snackbar.make(view,message,Snackbar.LENGTH_LONG).setAction("CLOSE", v -> TrackerUtils.onSnackbarClosed(v)).setActionTextColor(color).show();
    }
}
