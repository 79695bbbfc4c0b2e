/*
 * Part of the stand-in server (see StubServer). Writes the issue document container read by
 * com.melvarex.mozzo.data.MozzoBlueWrapper: a little-endian header (version 4), an index of the
 * root's files, then the files' bytes at the absolute offsets the index gives.
 */
package com.melvarex.stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MzWriter {

	/**
	 * Builds a container holding the given files at its root, in the map's order. With a password
	 * the index is protected: a 16-byte check block (the raw MD5 of the password) comes before it
	 * and both are encrypted with AES/OFB/NoPadding, key = IV = that MD5.
	 */
	public static byte[] build(Map<String, byte[]> files, String password) throws Exception {
		byte[] docVersion = "1.0".getBytes(StandardCharsets.US_ASCII);
		byte[] domain = "files.kiosk.example".getBytes(StandardCharsets.US_ASCII);
		int headerSize = 4 * 3 + 4 + docVersion.length + 4 + domain.length + 4 * 2 + 4 * 2;
		int indexOffset = headerSize + (password != null ? 16 : 0);

		int indexSize = 1 + 4 + 1 + 4;
		for (String name : files.keySet()) {
			indexSize += 1 + 4 + name.length() + 4 + 4;
		}
		int dataOffset = indexOffset + indexSize;

		ByteBuffer index = buffer(indexSize);
		index.put((byte) 1).putInt(1).put((byte) '.').putInt(files.size());
		int offset = dataOffset;
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			index.put((byte) 0).putInt(file.getKey().length()).put(file.getKey().getBytes(StandardCharsets.US_ASCII));
			index.putInt(file.getValue().length).putInt(offset);
			offset += file.getValue().length;
		}

		ByteBuffer header = buffer(headerSize);
		header.putInt(4).putInt(password != null ? 1 : 0).putInt(1);
		header.putInt(docVersion.length).put(docVersion).putInt(domain.length).put(domain);
		header.putInt(1).putInt(1).putInt(indexOffset).putInt(dataOffset);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.array());
		if (password == null) {
			out.write(index.array());
		} else {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5, "AES"), new IvParameterSpec(md5));
			byte[] plain = ByteBuffer.allocate(16 + indexSize).put(md5).put(index.array()).array();
			out.write(cipher.doFinal(plain));
		}
		for (byte[] data : files.values()) {
			out.write(data);
		}
		return out.toByteArray();
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
