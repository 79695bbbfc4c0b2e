/*
 * Static helpers for local storage. They encrypt strings with AES/CBC under a key derived per
 * device and app, store them as Base64 text files, read them back, delete and move files and
 * folders, and extract zip archives. The key is a SHA-256 digest of a string built from the
 * package name parts and the device's Android ID, so a file written on another device or under
 * another package name does not decrypt here. encrypt and decrypt catch every exception and return
 * an empty string. readEncryptedDataFromLocalFile relies on that empty result to spot text that
 * was never encrypted. Folder deletion and file moves run shell commands through Runtime.exec.
 */
package com.melvarex.utils;

import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.mozzo.MozzoFileProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileProxy {

	public static boolean DEBUG_LOG_ENABLED = false;
	private static final String CHARSET = "UTF-8";
	private static final String HASH_ALGORITHM = "SHA-256";
	private static final String AES_MODE = "AES/CBC/PKCS7Padding";
	/**
	 * encrypt and decrypt both use this same IV. Changing it would stop existing files from
	 * decrypting.
	 */
	private static final byte[] ivBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Generate key which is a SHA-256 hash of the package name parts
	 * and the device android id
	 * 
	 * @return SecretKeySpec object
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	private static SecretKeySpec generateKey()
			throws NoSuchAlgorithmException,
			UnsupportedEncodingException {

		// The 32-byte SHA-256 digest gives a 256-bit AES key.
		final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
		byte[] bytes = getPasswordBytes();
		digest.update(bytes, 0, bytes.length);
		byte[] key = digest.digest();
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		return secretKeySpec;
	}

	/**
	 * The package name needs at least two dot-separated parts. The third part is used if present,
	 * otherwise the Android ID. For example, "com.example.reader" gives
	 * "reader|<salt>|example|<androidId>|com", while "com.example" puts the Android ID in both the
	 * first and fourth fields.
	 */
	private static byte[] getPasswordBytes() throws UnsupportedEncodingException {

		String packageName = GenericMagDataHolder.getSharedInstance().getPackageName();
		String androidId = Settings.Secure.getString(GenericMagDataHolder.getSharedInstance().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String[] packageNameParts = packageName.split("\\.");

		String part1 = packageNameParts[0];
		String part2 = packageNameParts[1];
		String part3 = androidId;
		if (packageNameParts.length > 2) {
			part3 = packageNameParts[2];
		}

		String totalAsString = String.format("%s|%s|%s|%s|%s",
				part3,

				"PASSWORD_SALT_PLACEHOLDER",
				part2, androidId, part1);

		return totalAsString.getBytes("UTF8");
	}

	/**
	 * There is no completion signal, so a caller cannot tell when the file has been written.
	 */
	public static void saveEncyptedDataInLocalFileAsynchronously(final String localStoragePath,
			final String fileName,
			final String clearMessage){
		
		AsyncTask<Void, Void, Void> encryptedDataSaveTask = new AsyncTask<Void, Void, Void>(){
			@Override
            protected Void doInBackground(Void... params) {
				// If encryption fails, the empty string is written and the file ends up empty.
				saveDataToLocalFile(localStoragePath, fileName, encrypt(clearMessage));
            	return null; 
            }
		};
		
		encryptedDataSaveTask.execute();
	}
	
	public static void saveEncyptedDataInLocalFile (String localStoragePath,
			String fileName,
			String clearMessage){

		saveDataToLocalFile (localStoragePath, fileName, encrypt(clearMessage));
	}

	/**
	 * NO_WRAP keeps the Base64 on a single line. That matters because readDataFromLocalFile joins
	 * lines and drops their line breaks.
	 */
	private static String encrypt(String message) {

		String cipherTextAsBase64 = "";

		try {
			SecretKeySpec key = generateKey();
			Cipher cipher = Cipher.getInstance(AES_MODE);
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			byte[] cipherText = cipher.doFinal(message.getBytes(CHARSET));
			cipherTextAsBase64 = Base64.encodeToString(cipherText, Base64.NO_WRAP);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherTextAsBase64;
	}

	private static void saveDataToLocalFile (String localStoragePath,
			String fileName,
			String clearMessage){

		try {
			File stockFolder = new File(localStoragePath) ;
			if(!stockFolder.exists()){
				stockFolder.mkdirs();
			}

			// Creating the writer replaces any earlier content of the file.
			FileWriter file = new FileWriter(localStoragePath + File.separatorChar + fileName);

			try {
				file.write(clearMessage);
				file.flush();
			} finally {
				file.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws IOException when the file cannot be opened. If decryption yields an empty string and
	 * ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE is false, the empty string is returned.
	 */
	public static String readEncryptedDataFromLocalFile(String localStoragePath,
			String localStorageFileName) throws IOException{
		String cryptedString = readDataFromLocalFile(localStoragePath, localStorageFileName);
		String decryptedString = decrypt(cryptedString);
		if (TextUtils.isEmpty(decryptedString)
				&& AppParameters.ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE) {
			//Crypted file was not encoded with this key but text clear can be acccepted
			decryptedString = cryptedString;
			//Save the file encrypted :
			saveEncyptedDataInLocalFileAsynchronously(localStoragePath, localStorageFileName, decryptedString);
		}
		return decryptedString;
	}

	/**
	 * A wrong key or altered content normally fails the padding check. That exception is caught
	 * here and the empty string is returned.
	 */
	private static String decrypt(String cipherTextAsBase64) {

		String text = "";
		try {
			SecretKeySpec key = generateKey();
			byte[] cipherText = Base64.decode(cipherTextAsBase64, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(AES_MODE);
			IvParameterSpec ivSpec = new IvParameterSpec (ivBytes);
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			byte[] decryptedBytes = cipher.doFinal(cipherText);
			text = new String(decryptedBytes, CHARSET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	
	
	public static String readClearDataFromLocalFile(String localStoragePath,
			String localStorageFileName) throws IOException{
		return readDataFromLocalFile(localStoragePath, localStorageFileName);
	}
	
	/**
	 * readLine strips line terminators and the lines are appended without separators, so "ab\ncd"
	 * is returned as "abcd".
	 */
	private static String readDataFromLocalFile (String localStoragePath,
			String localStorageFileName) throws IOException{
		StringBuffer output = new StringBuffer();
		BufferedReader reader = new BufferedReader(new FileReader(localStoragePath + File.separatorChar + localStorageFileName));

		String line = "";

		while((line = reader.readLine()) != null) {
			output.append(line);
		}

		String clearData = output.toString();

		reader.close();
		return clearData;
	}
	
	/**
	 * Runs "rm -r" in a separate process and waits for it to finish. The process's exit status is
	 * not checked.
	 */
	public static void deleteFolderIfExists(String path){
		File file = new File(path) ;
		if (file.exists()) {
			String[] deleteCmd = { "rm", "-r", file.getAbsolutePath() };
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(deleteCmd).waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void deleteFileIfExists(String path, String filename){
		File file = new File(path, filename) ;
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Deletes depth-first, children before their parent, because File.delete only removes a
	 * directory once it is empty.
	 */
	public static void deleteFolderRecursively(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        	deleteFolderRecursively(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Runs "mv" in a separate process and waits for it. Its exit status is not checked, so a
	 * failed move is not reported.
	 */
	public static void moveFileToFilePath(String originFilePath, String destinationFilePath){
		String[] moveFileCmd = { "mv", originFilePath, destinationFilePath };
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(moveFileCmd).waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void unzipInDir(File destDir, ZipFile zip) {
		if(!destDir.exists()){
			destDir.mkdirs();
		}
		Enumeration<?> enu = zip.entries();
		while(enu.hasMoreElements()){
			ZipEntry entry = (ZipEntry) enu.nextElement();
			MozzoFileProxy.unzipInDir(destDir, zip, entry);
		}
	}

	/**
	 * Only the folder's own files ending in lower-case ".zip" are handled, and extracted folders
	 * are not searched again. Each archive is extracted into a sibling folder named without the
	 * extension, so "issue.zip" goes into "issue", and is deleted afterwards.
	 */
	public static void unzipRecursive(File zipContainingDir) throws IOException{
		if(!zipContainingDir.exists() || !zipContainingDir.isDirectory())
			return;
		File[] zipList = zipContainingDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".zip");
			}
		});

		if(zipList != null){
			for(int j=0;j<zipList.length;j++){
				File currZip = zipList[j];
				ZipFile zip = new ZipFile(currZip);
				File desDir = new File(zipContainingDir.getAbsolutePath() + File.separatorChar + currZip.getName().substring(0, currZip.getName().length()-4));
				FileProxy.unzipInDir(desDir, zip);
				zip.close();
				currZip.delete();
			}
		}
	}
}
