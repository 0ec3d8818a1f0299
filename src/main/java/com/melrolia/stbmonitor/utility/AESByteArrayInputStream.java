package com.melrolia.stbmonitor.utility;

import java.io.ByteArrayInputStream;

public class AESByteArrayInputStream extends ByteArrayInputStream 
{
	public AESByteArrayInputStream(String xml, String key) throws Exception
	{
		super(prepare(xml, key));
	}

	public AESByteArrayInputStream(byte[] data)
	{
		super(data);
	}

	// Encrypts the text with the given key unless the key is blank
	private static byte[] prepare(String xml, String key) throws Exception
	{
        String result = xml;

		if (!key.trim().isEmpty())
			result = EncryptionAES.getencrypt(key, xml);

		return result.getBytes();
	}	
}
