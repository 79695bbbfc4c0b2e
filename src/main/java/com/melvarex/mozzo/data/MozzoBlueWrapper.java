/*
 * Reads a packed archive file and drives an enlistment flow for protected content. The constructor
 * parses the little-endian header and sets errorNum. For a protected file, setPassword must be
 * called before buildIndex. buildIndex reads the index region, decrypts it with AES/OFB keyed by
 * the MD5 of the password when the protected bit is set, and has parseIndex build the entry tree.
 * getFileSize, getInputStreamForFile and extract then read from the tree and the flat lists it
 * fills. The static enlist methods send HTTP posts built by the listener and route results and
 * errors back through MozzoEnlistUI.
 */
package com.melvarex.mozzo.data;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.melvarex.mozzo.utils.MD5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoBlueWrapper {
	
	/**
	 * Error codes stored in errorNum by the constructor, buildIndex and parseIndex.
	 */
	public static final int BLUE_ERROR_NONE = 0;
	public static final int BLUE_ERROR_INVALID_PASSWORD = 1;
	public static final int BLUE_ERROR_UNKNOWN = 2;
	public static final int BLUE_ERROR_INVALID_FILE = 3;
	
	/**
	 * Distinct bit values meant to be ORed together; of these, enlist tests only
	 * ENLISTMENT_ASK_MAIL_CONTROL_FLAG.
	 */
	public static final int GEOLOC_CONTROL_FLAG = 1;
	public static final int NETWORK_CONTROL_FLAG = 2;
	public static final int ENLISTMENT_CONTROL_FLAG = 4;
	public static final int PERIOD_CONTROL_FLAG = 8;
	public static final int DEVICE_CONTROL_FLAG = 32;
	public static final int PRINTABLE_CONTROL_FLAG = 16;
	public static final int LOCAL_COPY_CONTROL_FLAG = 128;
	public static final int DRAFT_CONTROL_FLAG = 64;
	public static final int ENLISTMENT_ASK_MAIL_CONTROL_FLAG = 256;
	
    /**
     * A node of the index tree. Directories have isDirectory set and children keyed by name in
     * entries. Files carry size and an absolute byte offset into the archive, and -1 means the
     * value was never set.
     */
    public class MozzoBlueEntry {
    	public String dirname;
    	public boolean isDirectory;
    	public String name;
    	public int size = -1;
    	public int offset = -1;
    	public HashMap<String,MozzoBlueEntry> entries = new HashMap<String, MozzoBlueEntry>();
    }
    
	/**
	 * Set by parseIndex to the top-level directory. Lookups by name search only its direct
	 * children, so a name inside a subdirectory is not found there.
	 */
	private MozzoBlueEntry rootEntry;
    
    /**
     * Flat list of every file entry at any depth; extract sorts it by offset.
     */
    private ArrayList<MozzoBlueEntry> entries = new ArrayList<MozzoBlueEntry>();
    /**
     * Every directory except the root, in the order parsing met them.
     */
    private ArrayList<MozzoBlueEntry> directories = new ArrayList<MozzoBlueEntry>();
    
    public String password;
    /**
     * Filled by decryptIndex; buildIndex compares the first 16 decrypted bytes against it to check
     * the password.
     */
    private byte md5PasswordBytes[] = null;
    
	private int flags;
	public int version;
	/**
	 * Byte positions in the archive: the index occupies [indexOffset, dataOffset).
	 */
	private int indexOffset;
	private int dataOffset;
	
	public int errorNum;
	public String docID = "";
	public int internalDocId;
	public String internalDocVersion;
	public String serviceDomain;
	public String doublekey;
	
	public int companyID;
	public int serverID;
	
	public boolean geoloc = false;
	public boolean network = false;
	public boolean enlistment = false;
	public boolean enlistmentAddress = false;
	public boolean copyLocal = true;
	public boolean crypted = false;
	public boolean device = false;
	public boolean printable = false;
	public boolean period = false;
	
	public int controlFlags;
	
	public String activationCodeStr="";

	public float blueVersion = 0;

	public boolean draft = false;
	
	public String documentVersion;
	
	public String title="";

	private File blueFile;
	
	// Swaps the byte order of a 32-bit integer (file data is little-endian)
	private int convertEndian(int t)
	{
		// Reverses the four bytes, e.g. 0x01020304 becomes 0x04030201. The mask after the 24-bit
		// shift drops the copies of the sign bit that the arithmetic shift brings in.
		return ( (t & 0x000000FF) << 24 ) | ( (t & 0x0000FF00) << 8 ) | ( (t & 0x00FF0000) >> 8 ) | ( ( t & 0xFF000000 ) >> 24 & 0x000000FF );
	}
	
	/**
	 * Never throws: any read failure, or a header that fails the checks below, leaves errorNum at
	 * BLUE_ERROR_INVALID_FILE.
	 */
	public MozzoBlueWrapper(File path) {
		
		this.blueFile = path;
		
		try (FileInputStream fis = new FileInputStream(path)) {
			
			DataInputStream dis = new DataInputStream(fis);
			
			this.version = convertEndian(dis.readInt());
			
			this.flags = convertEndian(dis.readInt());
			
			// Version 1 headers have no document id or version.
			if(this.version > 1) {
				
				this.internalDocId = convertEndian(dis.readInt());
				
				if (this.version >= 3) {
					
					int len = convertEndian(dis.readInt());
					
					byte [] bytes = new byte[len];
					
					dis.readFully(bytes, 0, len);
					
					this.internalDocVersion = new String(bytes);
					
				}
				else
				{
					// Version 2 stores the document version as float bits, turned into text, e.g.
					// the bits of 1.5f give "1.5".
					int rawVersion = convertEndian(dis.readInt());
					
					float version = Float.intBitsToFloat(rawVersion);
					
					this.internalDocVersion = String.valueOf(version);
				}
			}
			else
			{
				this.internalDocId = 0;
				
				this.internalDocVersion = "";
			}
			
			if (this.version >= 3) {
				
				int len = convertEndian(dis.readInt());
				
				byte [] bytes = new byte[len];
				
				dis.readFully(bytes, 0, len);
				
				this.serviceDomain = new String(bytes);
				
				// Bit 2 of flags (see hasDoubleKey) adds a length-prefixed key string after the
				// service domain.
				if ( (this.flags & 2) == 2 ) {
					
					int keylen = convertEndian(dis.readInt());
					
					byte[] doublekeyBytes = new byte[keylen];
					
					dis.readFully(doublekeyBytes, 0, keylen);
					
					this.doublekey = new String(doublekeyBytes);
				}
			}
			
			if (this.version >= 4) {
				
				serverID = convertEndian(dis.readInt());
				
				companyID = convertEndian(dis.readInt());
			}
		    
			dis.available();
			
			this.indexOffset = convertEndian(dis.readInt());
			
			this.dataOffset = convertEndian(dis.readInt());
			
			// Accepts only versions up to 4 and flag values up to 2, so a value of 3 with both
			// known bits set is rejected. It also requires the index to start at byte 16 or later
			// and the data to start after the index and inside the file.
			if (this.version > 4 || this.flags > 2 || this.indexOffset < 16 || this.dataOffset < this.indexOffset || this.dataOffset > path.length()) {
				
				errorNum = MozzoBlueWrapper.BLUE_ERROR_INVALID_FILE;
			}
			else
			{
				errorNum = MozzoBlueWrapper.BLUE_ERROR_NONE;
			}
			
			fis.close();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			errorNum = MozzoBlueWrapper.BLUE_ERROR_INVALID_FILE;
		}
		
	}
	
	/**
	 * Bit 1 means the index is encrypted and needs a password.
	 */
	public boolean isProtected() {
		
		return (this.flags & 1) == 1;
	}
	
	public boolean hasDoubleKey() {
		
		return (this.flags & 2) == 2;
	}
	
	public void setPassword(String password) {
		
		this.password = password;	
	}
	
	/**
	 * Returns null if any cipher step throws. The hex parsing below handles only '0'-'9' and
	 * lowercase 'a'-'f', so it relies on MD5.md5 producing lowercase hex.
	 */
	private byte[] decryptIndex(byte[] encrypted) {
		
		String md5Password = MD5.md5(this.password);
		
		this.md5PasswordBytes = new byte[16];
		
		int len = md5Password.length();
	    
		byte high;
		byte low;
		byte result;
		

		byte[] out;
		
		// Converts the hex MD5 string into its 16 raw bytes, used as both key and IV
		for (int index = 0; index < len; index += 2) {
			
			char c1 = md5Password.charAt(index);
			char c2 = md5Password.charAt(index+1);
			
			// Each pair of hex digits becomes one byte, e.g. "3f" gives high 3 and low 15, so
			// 0x3F.
			high = (byte) ((c1 >= '0' && c1 <= '9') ? (c1-'0') : (c1 - 'a' + 10));
			low = (byte) ((c2 >= '0' && c2 <= '9') ? (c2-'0') : (c2 - 'a' + 10));
			
			result = (byte) ((high << 4) | low);
			md5PasswordBytes[index >> 1] = result;
		}

		out = null;
		
		try {
			
			// OFB with no padding yields exactly as many bytes as it is given, so the index length
			// need not be a multiple of 16.
			Cipher aes_ofb_128 = Cipher.getInstance("AES/OFB/NoPadding");

			SecretKeySpec keyspec = new SecretKeySpec(md5PasswordBytes, "AES");
				 
			// The same 16 bytes serve as both key and IV.
			IvParameterSpec ivspec = new IvParameterSpec(md5PasswordBytes);
				 				 
			aes_ofb_128.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
				 

			out = aes_ofb_128.doFinal(encrypted);
			 
		} catch (Exception e) {
		}
			
		return out;
	}
	
	/**
	 * A name is a little-endian 4-byte length followed by that many bytes, decoded with the
	 * platform default charset.
	 */
	private String readIndexName(DataInputStream inputStream) throws IOException {
		
		int len;
		
		len = convertEndian(inputStream.readInt());
		
		byte[] bytes = new byte[len];
		inputStream.read(bytes, 0, len);
		
		return new String(bytes);
	}
	
    /**
     * Parses one directory record: name, child count, then that many children. Each child is
     * prefixed by a type byte, where 1 means a nested directory parsed by recursion and anything
     * else means a file record of name, size and offset. An IOException sets
     * BLUE_ERROR_INVALID_FILE, which buildIndex checks after the call.
     */
    private void parseIndex(DataInputStream inputStream, MozzoBlueEntry currentEntry, String dirName) {
    	
   	    try {
	        int entriesCount;
	        MozzoBlueEntry mainEntry = new MozzoBlueEntry();
	        
	        if (currentEntry == null) {
	        	
	            // The root call reads its own type byte, because no parent loop consumed it.
	            inputStream.readByte();
	            // Replaces the placeholder root that buildIndex created.
	            rootEntry = mainEntry;
	        }
	        else {
	        	
	        	directories.add(mainEntry);
	        }
	        
	        mainEntry.isDirectory = true;
	        mainEntry.name = readIndexName(inputStream);
	        
	        // The "." root gets an empty dirname, so paths stay relative, e.g. child "a" gives
	        // "a/" and its child "b" gives "a/b/".
	        if (mainEntry.name.equals(".")) {
	            mainEntry.dirname = "";
	        } else {
	        	mainEntry.dirname = dirName + mainEntry.name + "/";
	        }
	        
	        entriesCount = convertEndian(inputStream.readInt());

	        while (entriesCount > 0) {
	        	
	        	MozzoBlueEntry entry = new MozzoBlueEntry();
	        	
	            if (inputStream.readByte() == 1) {
	                parseIndex(inputStream, mainEntry, mainEntry.dirname);
	            } else {
	                entry.name = readIndexName(inputStream);
	            	entry.dirname = mainEntry.dirname;
	            	entry.isDirectory = false;
	            	entry.size = convertEndian(inputStream.readInt());
	            	entry.offset = convertEndian(inputStream.readInt());
	            	
	            	// If a directory lists the same name twice, the map keeps the last one while
	            	// the flat list keeps both.
	            	mainEntry.entries.put(entry.name, entry);
	            	
	                entries.add(entry);
	            }
	            
	            entriesCount--;
	        }
	        if (currentEntry != null) {
	            // A subdirectory is attached to its parent only after its whole subtree has
	            // parsed.
	            currentEntry.entries.put(mainEntry.name, mainEntry);
	        }
	        
	    } catch (IOException e) {
	    	
	    	errorNum = BLUE_ERROR_INVALID_FILE;
	    }
    }
    
    /**
     * Returns true unless parsing set BLUE_ERROR_INVALID_FILE. Returns false with
     * BLUE_ERROR_INVALID_PASSWORD on a password mismatch, or with BLUE_ERROR_UNKNOWN on an I/O
     * error opening or reading the file.
     */
    public boolean buildIndex() {
    	
    	try (FileInputStream fis = new FileInputStream(this.blueFile)) {
    		int indexSize = -1;
			
			DataInputStream dis = new DataInputStream(fis);
			
			// A protected index is preceded by a 16-byte password check block
			if (this.isProtected()) {
				
				// The check block starts 16 bytes before indexOffset, e.g. with indexOffset 100
				// and dataOffset 300 reading begins at 84 and needs 216 bytes.
				dis.skipBytes(this.indexOffset-16);
				
				indexSize = (this.dataOffset - this.indexOffset)+ 16;
			} 
			else
			{
				dis.skipBytes(this.indexOffset);
				
				indexSize = this.dataOffset - this.indexOffset;
			}
			
			byte[] buffer = new byte[(1024)*4];
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// Reads 4 KB chunks until at least indexSize bytes are collected.
			for ( int read; indexSize > 0; indexSize -= read ) {
				
				read = dis.read(buffer);
				
				baos.write(buffer,0,read);
			}
			
			dis.close();
			
	        ByteArrayInputStream inputStream;
	        if (this.isProtected()) {
	            
	        	byte[] decryptedData = decryptIndex(baos.toByteArray());

	        	// A correct password decrypts the leading block to the key bytes themselves.
	        	for (int i = 0; i < 16; i++) {
		            
		            if (this.md5PasswordBytes[i] != decryptedData[i]) {
		            	
		            	errorNum = BLUE_ERROR_INVALID_PASSWORD;
		            	
		                return false;
		            }
	        	}
	            // Skips the 16-byte check block so parsing starts at the root record.
	            inputStream = new ByteArrayInputStream(decryptedData, 16, decryptedData.length - 16);
	            
	        } else {
	        	
	            inputStream = new ByteArrayInputStream(baos.toByteArray());
	        }
	        rootEntry = new MozzoBlueEntry();
	        rootEntry.isDirectory = true;
	        parseIndex(new DataInputStream(inputStream), null, "");
	        
	        return errorNum != BLUE_ERROR_INVALID_FILE;
			
		} catch (IOException e) {
			
			errorNum = BLUE_ERROR_UNKNOWN;
		}
    	
    	return false;
    }
    
    /**
     * Returns -1 when the name is absent, and also for a directory, whose size stays at the
     * default.
     */
    public int getFileSize(String filename) {
    	
    	MozzoBlueEntry o = rootEntry.entries.get(filename);
    	
    	return o != null ? o.size : -1;
    	
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links, e.g. base /data/out and target
     * /data/out/../x resolve to /data/x, which is rejected. The trailing separator stops
     * /data/outside from matching /data/out, and the second test accepts the base itself.
     */
    private static boolean isWithinDirectory(File base, File target) {
    	
    	try {
    		String basePath = base.getCanonicalPath();
    		String targetPath = target.getCanonicalPath();
    		if (!basePath.endsWith(File.separator)) {
    			basePath += File.separator;
    		}
    		return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Creates the directories first, then copies each file's bytes. Any entry whose path resolves
     * outside destPath is skipped. An exception prints its trace and stops the remaining copies.
     */
    public void extract(String destPath) {
    	
    	File baseDirectory = new File(destPath + "/");
    	
    	// Ascending offset order makes the copies read the archive front to back.
    	Collections.sort(this.entries, new Comparator<MozzoBlueEntry>() {
    		
    	    public int compare(MozzoBlueEntry first, MozzoBlueEntry second) {
    	        return first.offset - second.offset;
    	    }
    	});
    	
    	Iterator<MozzoBlueEntry> iterator = this.directories.iterator();
    	
    	MozzoBlueEntry current;
    	
    	while ( iterator.hasNext() ) { 
    		
    		current = iterator.next();
    		
    		File directory = new File(destPath+"/"+current.dirname);
    		
    		if (!isWithinDirectory(baseDirectory, directory)) {
    			continue;
    		}
    		
    		if (!directory.exists()) {
    			directory.mkdirs();
    		}
    	}
    	
    	try {
			
    		Iterator<MozzoBlueEntry> fileEntryIterator = this.entries.iterator();
    		
    		FileInputStream srcFile = new FileInputStream(this.blueFile);
    		FileChannel source = srcFile.getChannel();
    		 
    		FileOutputStream dstFile;
    		FileChannel dest;
    		 
    		while ( fileEntryIterator.hasNext() ) {
    		 
	    		current = fileEntryIterator.next();
	    		
	    		File target = new File(destPath+"/"+current.dirname+current.name);
	    		
	    		if (!isWithinDirectory(baseDirectory, target)) {
	    			continue;
	    		}
	    		
	    		dstFile = new FileOutputStream(target);
	    		
	    		dest = dstFile.getChannel();
	    		// Copies size bytes starting at the absolute archive position offset, not a
	    		// position relative to dataOffset.
	    		source.transferTo(current.offset, current.size, dest);
	    		dstFile.close();
	    		
    		}
    		 
    		srcFile.close();
    	    
		} catch (Exception e) {
			
			e.printStackTrace();
		}

    }
    
    /**
     * Returns a stream positioned at the entry's first byte that does not stop at its end, so
     * callers must limit reads to getFileSize bytes and close it. An offset of 0 or less, a
     * missing name, or an I/O error returns null.
     */
    public InputStream getInputStreamForFile(String filename) {
    	
    	
    	MozzoBlueEntry f = this.rootEntry.entries.get(filename);
    	
    	if(f != null && f.offset > 0) {
    		
    		try {
    			
    			FileInputStream fileInputStream = new FileInputStream(this.blueFile);
    			
    			fileInputStream.skip(f.offset);
    			
    			return fileInputStream;
    		} 
    		catch (IOException e) {
			}
    	}
    	
    	return null;
    }
    
    
    /**
     * With the ask-mail bit set, the user first gives an identifier; otherwise the flow goes
     * straight to the code prompt.
     */
    public static void enlist(Context context, String contentId, int controlFlags, MozzoEnlistListener postEnlistListener, MozzoEnlistUI enlistUI) {
    	
    	if ((controlFlags&ENLISTMENT_ASK_MAIL_CONTROL_FLAG) != 0) {
    		enlistUI.askForEnlistmentIdentifier(context, contentId, postEnlistListener, null);
    	}
    	else
    	{
    		enlistUI.askForEnlistmentCode(context, contentId, postEnlistListener, null);
    	}
    }
    
    /**
     * Makes the HTTP call synchronously on the calling thread. A JSON status of 0 moves on to the
     * code prompt. Anything else asks again for the identifier, showing the server's "error" text,
     * the listener's server message for a non-200 reply, a missing status or bad JSON, or its
     * network message for an IOException.
     */
    public static void enlistVerifyIdentifier(Context context, String identifier, String contentId, final MozzoEnlistListener postEnlistListener, MozzoEnlistUI enlistUI) {
    	
    	boolean result = false;
    	String errorMessage = null;
    	
    	try {
    		
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			
			HttpPost postRequest = postEnlistListener.getEnlistIdentifyService(contentId, identifier);
			
			HttpResponse response = client.execute(postRequest);
			
			if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK ) {
				
				String postResult = EntityUtils.toString(response.getEntity());
	            
				JSONObject jsonMail = new JSONObject(postResult);
	            
				if ( jsonMail.has("status") ) {
	                
					if ( jsonMail.getInt("status") != 0 ) {
						
						errorMessage = jsonMail.getString("error");
					}
					else
					{
						result = true;
					}
				}
				else
				{
					errorMessage = postEnlistListener.getServerErrorMsg();
				}
			}
			else
			{
				errorMessage = postEnlistListener.getServerErrorMsg();
			}
			
			client.close();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			errorMessage = postEnlistListener.getNetworkErrorMsg();
			
		}
    	catch (JSONException e) {
    		
    		e.printStackTrace();
    		
			errorMessage = postEnlistListener.getServerErrorMsg();
			
		}
		
    	if(result) {
			
			if (errorMessage == null) {
				
				enlistUI.askForEnlistmentCode(context, contentId, postEnlistListener, errorMessage);
			}
			else {
				
				enlistUI.askForEnlistmentCode(context, contentId, postEnlistListener, errorMessage);
			}
		}
		else {
			
			enlistUI.askForEnlistmentIdentifier(context, contentId, postEnlistListener, errorMessage);
		}
    }
    
    /**
     * Uses the same request and error handling as enlistVerifyIdentifier. Success calls postEnlist
     * on the listener, and failure asks again for the code with the error message.
     */
    public static void enlistVerifyCode(Context context, String code, String contentId, final MozzoEnlistListener postEnlistListener, MozzoEnlistUI enlistUI) {
    	
    	boolean result = false;
    	String errorMessage = null;
    	
    	try {
    		
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			
			HttpPost postRequest = postEnlistListener.getEnlistCodeService(contentId, code);
			
			HttpResponse response = client.execute(postRequest);
			
			if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK ) {
				
				String postResult = EntityUtils.toString(response.getEntity());
	            
				JSONObject jsonMail = new JSONObject(postResult);
	            
				if ( jsonMail.has("status") ) {
	                
					if ( jsonMail.getInt("status") != 0 ) {
						
						errorMessage = jsonMail.getString("error");
					}
					else
					{
						result = true;
					}
				}
				else
				{
					errorMessage = postEnlistListener.getServerErrorMsg();
				}
			}
			else
			{
				errorMessage = postEnlistListener.getServerErrorMsg();
			}
			
			client.close();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			errorMessage = postEnlistListener.getNetworkErrorMsg();
			
		}
    	catch (JSONException e) {
    		
    		e.printStackTrace();
    		
			errorMessage = postEnlistListener.getServerErrorMsg();
			
		}
		
    	if(result) {
			
			if (errorMessage == null) {
				
				postEnlistListener.postEnlist();
			}
			else {
				
				postEnlistListener.postEnlist();
			}
		}
		else {
			
			enlistUI.askForEnlistmentCode(context, contentId, postEnlistListener, errorMessage);
		}
    }
}
