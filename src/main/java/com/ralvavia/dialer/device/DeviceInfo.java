/*
 * Static helpers that read device, telephony, contact and package details. Where a lookup throws
 * inside its try block, the method returns a fallback value such as 0, "0", an empty string or
 * null, and several methods log their result. The telephony and connectivity lookups use the
 * shared CallController.context, while the contact, version and signature helpers take a context
 * argument.
 */
package com.ralvavia.dialer.device;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.ralvavia.dialer.CallController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

public final class DeviceInfo
{

    /**
     * Finds the contact matching a phone number through the phone-lookup filter URI. It returns 0
     * for null arguments or any exception. When the query yields no rows, it returns the random
     * integer set before the query; with several rows, the last row's id wins.
     */
    public static long getContactId(final String phoneNumber, Context context)
    {
        final Random random = new Random();
        long contactId = 0;
        if (phoneNumber == null || context == null)
        {
            return 0;
        }
        try
        {
            String encodedPhoneNumber = Uri.encode(phoneNumber);
            contactId = random.nextInt();
            Cursor cur = context.getContentResolver()
                    .query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, encodedPhoneNumber), new String[] { Phone.DISPLAY_NAME, Phone._ID }, null, null, null);
            while (cur != null && cur.moveToNext())
            {
                contactId = cur.getLong(cur.getColumnIndexOrThrow(PhoneLookup._ID)); // contact ID
            }
            if (cur != null)
                cur.close();
        }
        catch (Exception e)
        {
            contactId = 0;
        }
        return contactId;
    }

    /**
     * Reads the photo blob from the contact's photo subdirectory and decodes the first row into a
     * bitmap. Returns null when the context is null, no row or blob exists, decoding fails or the
     * query throws; the inner finally still closes the cursor.
     */
    public static Bitmap getContactPhoto(final long id, Context context)
    {
        if (context == null)
            return null;
        try
        {
            Bitmap bm = null;
            Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cur = context.getContentResolver().query(uri, new String[] { Photo.PHOTO }, null, null, null);
            if (cur == null)
            {
                return bm;
            }
            try
            {
                if (cur.moveToFirst())
                {
                    byte[] data = cur.getBlob(0);
                    if (data != null)
                    {
                        bm = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            }
            finally
            {
                cur.close();
            }

            return bm;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Only GSM phones report a cell id here, and the result is returned as a decimal string.
     */
    public static String getCellId()
    {
        int cellid = -1;

        try
        {
            int phoneType;
            TelephonyManager telephonyManager =
                (TelephonyManager) CallController.context.getSystemService(Context.TELEPHONY_SERVICE);

            phoneType = telephonyManager.getPhoneType();

            switch (phoneType)
            {
            case TelephonyManager.PHONE_TYPE_GSM:
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                if (location != null)
                    cellid = location.getCid();
                break;

            default:
                cellid = -1;
            }
        }
        catch (Exception e)
        {
        }

        // Both -1 (other phone types, no GSM location, or a failure) and a reported 0 become "0".
        if (cellid == -1 || cellid == 0)
        {
            cellid = 0;
        }

        Log.e("simtest", "getCellId : " + cellid);
        return "" + cellid;
    }

    /**
     * Formats bytes as uppercase two-digit hex pairs joined by colons; for example, {0x0A, 0xFF}
     * gives "0A:FF", and a 20-byte SHA-1 digest gives 59 characters.
     */
    @SuppressLint("DefaultLocale")
    private static String bytesToHex(byte[] bytes)
    {
        StringBuilder result = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++)
        {
            String part = Integer.toHexString(bytes[i]);
            int length = part.length();
            if (length == 1)
                part = "0" + part;
            // Negative bytes sign-extend, so -1 gives "ffffffff", and only the last two digits,
            // "ff", are kept.
            if (length > 2)
                part = part.substring(length - 2, length);
            result.append(part.toUpperCase());

            if (i < bytes.length - 1)
                result.append(':');
        }

        return result.toString();
    }

    /**
     * Parses the first two dot-separated numbers of the package's version name; for example,
     * "3.12.1" gives {3, 12}. Any failure, such as a one-part name or a non-numeric part, resets
     * both entries to 0, even one already parsed.
     */
    public static int[] getAppVersion(Context context)
    {

        int[] version = new int[2];
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String versionName = info.versionName;

            String versionParts[] = versionName.split("\\.");

            version[0] = Integer.parseInt(versionParts[0]);
            version[1] = Integer.parseInt(versionParts[1]);

        }
        catch (Exception e)
        {
            version[0] = 0;
            version[1] = 0;
        }
        return version;
    }

    /**
     * Returns the telephony device id, or "0" when it is null or the lookup throws; the value is
     * logged either way.
     */
    public static String getImei()
    {
        String imei = null;
        try
        {
            TelephonyManager telephonyManager =
                (TelephonyManager) CallController.context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }
        catch (Exception e)
        {

        }
        if (imei == null)
            imei = "0";

        Log.e("simtest", "getIMEI : " + imei);
        return imei;
    }

    /**
     * Returns the SHA-1 of the first signing certificate's encoded form as colon-separated hex
     * from bytesToHex. Returns null for a null context, or when the digest or the encoding throws.
     */
    public static String getSignatureHash(Context context)
    {
        if (context != null)
        {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();

            // It requires PackageManager.GET_SIGNATURES to operate correct
            PackageInfo packageInfo = null;
            try
            {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            byte[] cert = packageInfo.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);

            CertificateFactory factory = null;
            try
            {
                factory = CertificateFactory.getInstance("X509");

            }
            catch (CertificateException e)
            {
                e.printStackTrace();
            }
            X509Certificate certificate = null;
            try
            {
                // The raw signature bytes are parsed as an X.509 certificate, so the digest covers
                // its encoded form.
                certificate = (X509Certificate) factory.generateCertificate(input);
            }
            catch (CertificateException e)
            {
                e.printStackTrace();
            }
            String hexString = null;
            try
            {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] digest = md.digest(certificate.getEncoded());
                hexString = bytesToHex(digest);
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (CertificateEncodingException e)
            {
                e.printStackTrace();
            }
            return hexString;
        }
        return null;
    }

    public static String getCountryCode()
    {
        String country_code = "0";
        try
        {
            String networkOperator;
            TelephonyManager telephonyManager =
                (TelephonyManager) CallController.context.getSystemService(Context.TELEPHONY_SERVICE);

            networkOperator = telephonyManager.getNetworkOperator();

            if (networkOperator != null)
            {
                // The first three digits of the network operator string are the mobile country
                // code, and parsing drops leading zeros, so "001" gives "1". A null operator gives
                // an empty string; a string shorter than three characters throws, which leaves
                // "0".
                country_code = "" + Integer.parseInt(networkOperator.substring(0, 3));
            }
            else
            {
                country_code = "";
            }
        }
        catch (Exception e)
        {

        }

        Log.e("simtest", "getCountryCode : " + country_code);
        return country_code;
    }

    /**
     * Reads the mobile network code only when Wi-Fi is not connected; with Wi-Fi up it returns "0"
     * without querying telephony.
     */
    public static String getTeleOperatorCode()
    {
        String operator_code = "0";

        ConnectivityManager connectivityManager =
            (ConnectivityManager) CallController.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean wifi_status = false;

        if (wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected())
        {
            wifi_status = true;
        }
        if (!wifi_status)
        {
            String networkOperator;
            try
            {
                TelephonyManager telephonyManager =
                    (TelephonyManager) CallController.context.getSystemService(Context.TELEPHONY_SERVICE);
                networkOperator = telephonyManager.getNetworkOperator();

                if (networkOperator != null)
                {
                    // Everything after the three-digit country code is the network code, so
                    // "12345" gives "45". A string shorter than three characters throws, which
                    // leaves "0".
                    operator_code = networkOperator.substring(3);

                }
                else
                {
                    operator_code = "";
                }
            }
            catch (Exception e)
            {

            }
            Log.e("simtest", "getTeleOperatorCode : " + operator_code);
            return operator_code;
        }
        return operator_code;
    }

}
