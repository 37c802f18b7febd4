/*
 * GetTOTP: RFC 6238 codes from a stored Base32 secret, and the error for a secret not stored.
 */
package org.nordador.orqa.password.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class GetTOTPTest
{
	private static final byte[] KEY = "12345678901234567890".getBytes();

	@Test
	void rfc6238Vectors()
	{
		assertEquals("94287082", GetTOTP.getTotp(KEY, null, 59000L, 8, 30));
		assertEquals("07081804", GetTOTP.getTotp(KEY, null, 1111111109000L, 8, 30));
		assertEquals("287082", GetTOTP.getTotp(KEY, null, 59000L, 6, 30));
	}

	@Test
	void missingStoredSecret()
	{
		String id = "test-" + UUID.randomUUID();
		assertThrows(IllegalArgumentException.class, () -> GetTOTP.getTotpFromStoredSecret(id, null, null, null, false));
	}
}
