/*
 * Hashes the device's secure ANDROID_ID with MD5 and returns the digest as upper-case hex.
 */
package evtevik.tool;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tools {
	/**
	 * The id AdMob logs for a test device: the MD5 of ANDROID_ID in upper-case hex.
	 */
	public static String getDeviceIDForAds(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			// A missing ANDROID_ID is hashed as an empty string, so the result is never null.
			androidId = "";
		}
		return md5(androidId).toUpperCase();
	}

	private static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes());
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff maps the signed byte into 0..255, so -1 prints as ff; %02x pads 10 to
				// 0a, giving 32 characters for 16 bytes.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// When MD5 is unavailable the result is an empty string.
			return "";
		}
	}
}
