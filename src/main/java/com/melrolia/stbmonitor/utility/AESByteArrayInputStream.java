/*
 * Input stream over either raw bytes or a string, where the string is first AES-encrypted and
 * Base64-encoded by EncryptionAES when the key is not blank; a blank key leaves the text plain.
 */
package com.melrolia.stbmonitor.utility;

import java.io.ByteArrayInputStream;

public class AESByteArrayInputStream extends ByteArrayInputStream 
{
	public AESByteArrayInputStream(String text, String key) throws Exception
	{
		super(prepare(text, key));
	}

	public AESByteArrayInputStream(byte[] data)
	{
		super(data);
	}

	// Encrypts the text with the given key unless the key is blank
	private static byte[] prepare(String text, String key) throws Exception
	{
        String result = text;

		if (!key.trim().isEmpty())
			result = EncryptionAES.getencrypt(key, text);

		// Text becomes bytes in the platform default charset.
		return result.getBytes();
	}	
}
