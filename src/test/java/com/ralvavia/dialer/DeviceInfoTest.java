/*
 * Robolectric tests of DeviceInfo's static helpers against shadowed system services: the version
 * name parsed into major and minor, the network operator split into country and operator codes,
 * the signing certificate's SHA-1 fingerprint, and contact id and photo lookups through a fake
 * contacts provider. setUp resets the launch state and then calls CallController.getInstance,
 * which sets the static CallController.context from the application before any helper runs. Each
 * test changes the shadowed services first and only then calls the helper, so the helper reads the
 * values the test has just set.
 */
package com.ralvavia.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.ralvavia.dialer.device.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	/** A self-signed certificate (CN=dialer) and its SHA-1 fingerprint as openssl prints it. */
	static final byte[] CERTIFICATE = Base64.getDecoder().decode(
		"MIIBdzCCAR2gAwIBAgIUODycdRDKbo979943cHznRxz4KD0wCgYIKoZIzj0EAwIwETEPMA0GA1UEAwwGZGlhbGVyMB4XDTI2MTIxNTA0NDUwN1oXDTM2MTIxMjA0NDUwN1ow"
		+ "ETEPMA0GA1UEAwwGZGlhbGVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEz+KQcfeiJKYWwahYfT4C2SfUTLMDRmWVZhfsDCD4h23Mc/Pvq3Hy7DKTZoXvbzTHaVBoQboU"
		+ "wiw0CMP9wyB3F6NTMFEwHQYDVR0OBBYEFEDPL3g85sYXKYl02lZvxqpYzHT1MB8GA1UdIwQYMBaAFEDPL3g85sYXKYl02lZvxqpYzHT1MA8GA1UdEwEB/wQFMAMBAf8wCgYI"
		+ "KoZIzj0EAwIDSAAwRQIgXNgV0KZwdczbrjLJitD7/32QD3UqL9ecriJUa/rPRzQCIQDG770QodQd9cUUWTCbJCJA0abSC36eT+OwcTyGEFq3ew==");
	/**
	 * Colon-separated upper-case hex pairs, the format getSignatureHash must produce.
	 */
	static final String CERTIFICATE_SHA1 = "10:74:38:28:C2:A0:5B:D5:7A:D0:9B:57:46:AE:F0:66:02:D4:2A:FA";

	private Application app;

	@Before
	public void setUp() throws Exception {
		Launch.reset();
		app = RuntimeEnvironment.getApplication();
		CallController.getInstance(app);
	}

	@Test
	public void appVersionIsMajorMinorOrZeros() {
		// Writes straight into the package manager's record, so getAppVersion sees "2.5" with
		// nothing installed; "beta" then shows a name without numbers gives {0, 0}.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
		assertArrayEquals(new int[] {2, 5}, DeviceInfo.getAppVersion(app));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "beta";
		assertArrayEquals(new int[] {0, 0}, DeviceInfo.getAppVersion(app));
	}

	@Test
	public void operatorSplitsIntoCountryAndOperatorCodesAndWifiHidesTheOperator() {
		// The operator string splits after its first three digits: those are the country code and
		// the rest the operator code.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
		assertEquals("310", DeviceInfo.getCountryCode());
		assertEquals("260", DeviceInfo.getTeleOperatorCode());

		// With Wi-Fi connected the operator code reads "0", while the country code still comes
		// from the operator string.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
			ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("0", DeviceInfo.getTeleOperatorCode());
		assertEquals("310", DeviceInfo.getCountryCode());
	}

	@Test
	public void signatureHashIsColonSeparatedSha1() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
			new Signature[] {new Signature(CERTIFICATE)};
		// The signature is built from the certificate bytes, so the hash is taken over the whole
		// encoded certificate.
		assertEquals(CERTIFICATE_SHA1, DeviceInfo.getSignatureHash(app));
		// A null context gives null rather than throwing.
		assertNull(DeviceInfo.getSignatureHash(null));
	}

	@Test
	public void contactIdAndPhotoComeFromTheContactsProvider() {
		// Registers the fake under the contacts authority, so queries on ContactsContract URIs
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// Both rows of the fake match any number, and 42, from the second row, is the id expected.
		assertEquals(42, DeviceInfo.getContactId("555 1234", app));
		// A null number gives 0.
		assertEquals(0, DeviceInfo.getContactId(null, app));

		final Bitmap photo = DeviceInfo.getContactPhoto(42, app);
		// A width of 3 shows the stored PNG bytes were decoded back into the 3x2 bitmap.
		assertEquals(3, photo.getWidth());
		// Contact 7 has no photo path in the fake, so its cursor is empty and the result is null.
		assertNull(DeviceInfo.getContactPhoto(7, app));
	}

	/** Holds contact 42, matching any number, with a 3x2 photo. */
	public static final class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Rows follow the caller's projection; the fake assumes two columns for a lookup and
			// one for a photo.
			final MatrixCursor cursor = new MatrixCursor(projection);
			// Any lookup path matches, whatever number it carries.
			if (uri.getPath().startsWith("/phone_lookup/")) {
				cursor.addRow(new Object[] {"Old", 7});
				cursor.addRow(new Object[] {"Ann", 42});
			} else if (uri.getPath().equals("/contacts/42/photo")) {
				final ByteArrayOutputStream png = new ByteArrayOutputStream();
				// Quality 100 has no effect here, since PNG is lossless.
				Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
				cursor.addRow(new Object[] {png.toByteArray()});
			}
			// Any other URI gets an empty cursor.
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
