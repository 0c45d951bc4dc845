/*
 * Encrypts and decrypts whole files with DES in CFB8 mode by streaming the source through a
 * CipherInputStream into FileHelper.copyFile. Both directions build the key and IV from the same
 * KEY bytes, so decipher reverses cipher. Each returns false on any crypto or I/O failure after
 * printing the stack trace.
 */
package com.selnoren.scanner.db.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.selnoren.scanner.util.FileHelper;

public class DBCipher {

	// DES key, also used as the IV
	private static final byte[] KEY = new byte[8];

	static {
		KEY[0] = 0;
		KEY[1] = 0;
		KEY[2] = 0;
		KEY[3] = 0;
		KEY[4] = 0;
		KEY[5] = 0;
		KEY[6] = 0;
		KEY[7] = 0;
	}

	/** Returns false when the encrypted copy could not be written whole. */
	public static boolean cipher(File source, File dist) {
		// A missing or non-file source is a caller error and throws instead of returning false.
		if (!(source.exists() && source.isFile())) {
			throw new IllegalArgumentException(
					"source must exist and be a file");
		}
		try {
			File f = dist.getParentFile();
			// Parent folders are created so that dist can be opened for writing.
			if (!f.exists())
				f.mkdirs();
			// CFB8 works one byte at a time, so NoPadding keeps the ciphertext exactly as long as
			// the database.
			Cipher cipher = Cipher.getInstance("DES/CFB8/NoPadding");
			DESKeySpec keySpec = new DESKeySpec(KEY);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			Key key = keyFactory.generateSecret(keySpec);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(KEY));
			/** 读入流 **/
			// copyFile closes both streams, also when reading or writing fails.
			return FileHelper.copyFile(new CipherInputStream(new FileInputStream(source), cipher), dist);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when an exception was caught above.
		return false;
	}

	/** Returns false when the plain copy could not be written whole. */
	public static boolean decipher(File source, File dist) {
		// An old file at dist is removed before the new one is written.
		if (dist.exists()) {
			dist.delete();
		}

		/** 初始化了加解密算法（提供者） **/
		try {
			Cipher cipher = Cipher.getInstance("DES/CFB8/NoPadding");
			/** 解密所需 **/
			DESKeySpec keySpec = new DESKeySpec(KEY);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			Key key = keyFactory.generateSecret(keySpec);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(KEY));

			// Unlike cipher, a missing source is not checked up front; the FileNotFoundException
			// is caught below and yields false.
			return FileHelper.copyFile(new CipherInputStream(new FileInputStream(source), cipher), dist);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
