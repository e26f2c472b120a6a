package com.evnetia.android.havaplayer.boxes;

import com.android.vending.licensing.ValidationException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (GCM) over byte arrays with a key derived from the salt and the two strings. The output is
 * the 12-byte IV followed by the sealed data; damaged input is refused with ValidationException.
 */
public final class AesCipher
{
	private static final int IV_SIZE = 12;
	private final SecretKeySpec secret;

	public AesCipher(byte[] salt, String first, String second)
	{
		try
		{
			PBEKeySpec spec = new PBEKeySpec((first + second).toCharArray(), salt, 1024, 256);
			byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			secret = new SecretKeySpec(raw, "AES");
		} catch (GeneralSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}

	public byte[] encrypt(byte[] data)
	{
		try
		{
			byte[] iv = new byte[IV_SIZE];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(data);
			byte[] out = new byte[IV_SIZE + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_SIZE);
			System.arraycopy(sealed, 0, out, IV_SIZE, sealed.length);
			return out;
		} catch (GeneralSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}

	public byte[] decrypt(byte[] data) throws ValidationException
	{
		if (data == null || data.length <= IV_SIZE)
			throw new ValidationException("Encrypted data too short");
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, data, 0, IV_SIZE));
			return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
		} catch (GeneralSecurityException e)
		{
			throw new ValidationException(e.getMessage());
		}
	}
}
