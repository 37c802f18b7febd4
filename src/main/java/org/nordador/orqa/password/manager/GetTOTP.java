/*
 * One-time codes from the password manager's store: the Base32 secret saved under an id in the
 * java.util.prefs user node org/nordador/orqa/password/manager gives the current RFC 6238 code
 * (HMAC-SHA1, 6 digits, 30 s steps unless told otherwise).
 */
package org.nordador.orqa.password.manager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.prefs.Preferences;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GetTOTP
{
	/** The password manager's store of secrets, keyed by secret id. */
	public static final String STORE_NODE = "org/nordador/orqa/password/manager";
	private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/**
	 * The code of the secret stored under secretId; null digits, periodSeconds or algorithm mean 6,
	 * 30 and HmacSHA1 (also given as "SHA1", "SHA256" ...). previousPeriod gives the code of the
	 * time step before the current one. A secret that is not stored is an IllegalArgumentException.
	 */
	public static String getTotpFromStoredSecret(String secretId, Integer digits, Integer periodSeconds, String algorithm, boolean previousPeriod)
	{
		String secret = Preferences.userRoot().node(STORE_NODE).get(secretId, null);
		if (secret == null)
		{
			throw new IllegalArgumentException("No one-time code secret is stored under '" + secretId + "'");
		}
		int period = (periodSeconds != null) ? periodSeconds : 30;
		long time = System.currentTimeMillis() - (previousPeriod ? period * 1000L : 0);
		return getTotp(decodeBase32(secret), algorithm, time, (digits != null) ? digits : 6, period);
	}

	/** The RFC 6238 code of key at timeMillis, zero-padded to digits. */
	static String getTotp(byte[] key, String algorithm, long timeMillis, int digits, int periodSeconds)
	{
		String macName = (algorithm == null) ? "HmacSHA1" : algorithm.replace("-", "");
		if (!macName.regionMatches(true, 0, "Hmac", 0, 4))
		{
			macName = "Hmac" + macName;
		}
		try
		{
			Mac mac = Mac.getInstance(macName);
			mac.init(new SecretKeySpec(key, macName));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / periodSeconds).array());
			// Dynamic truncation (RFC 4226 5.3): 31 bits from the offset in the last byte's low nibble.
			int offset = hash[hash.length - 1] & 0x0f;
			long binary = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
					| ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);
			String code = Long.toString(binary % (long)Math.pow(10, digits));
			return "0".repeat(Math.max(0, digits - code.length())) + code;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}
	}

	/** RFC 4648 Base32, in either case; padding, spaces and dashes are skipped. */
	static byte[] decodeBase32(String text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (char c : text.toUpperCase().toCharArray())
		{
			if (c == '=' || c == ' ' || c == '-')
			{
				continue;
			}
			int value = BASE32_ALPHABET.indexOf(c);
			if (value < 0)
			{
				throw new IllegalArgumentException("Not a Base32 character: '" + c + "'");
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8)
			{
				bits -= 8;
				out.write((buffer >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
