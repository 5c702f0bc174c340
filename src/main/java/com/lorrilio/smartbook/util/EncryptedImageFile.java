/*
 * Reads and writes image files that begin with a header of zero-padded UTF-8 text and are
 * scrambled byte by byte. The constructor loads a whole file and unscrambles it. It then puts the
 * header text into keterangan and the remaining bytes into byteImage. saveEncryptedImageFile
 * writes the same layout from a stream. Both sides use encryptDecrypt, which is its own inverse,
 * so the same routine scrambles and unscrambles.
 */
package com.lorrilio.smartbook.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class EncryptedImageFile {
	public byte[] byteImage;
	public String keterangan;

	public EncryptedImageFile(File inputFile, boolean isSkipImage) throws Exception{
		this(100,inputFile,isSkipImage);
	}
	public EncryptedImageFile(int headerLength, File inputFile, boolean isSkipImage) throws Exception{		
		int size = (int) inputFile.length();
		byte[] decryptedByte = new byte[size];
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(inputFile));
			int result = 0;
			// A single read may return fewer bytes than asked, so reading repeats at the next
			// offset until the whole file length is filled.
			do {
				result += in
						.read(decryptedByte, result, (size - result));
			} while (result < size);

			for (int i = 0; i < size; i++) {
				decryptedByte[i] = encryptDecrypt(decryptedByte[i]);
			}

			String ket = "";
			int keteranganLen = headerLength;
			while(keteranganLen-1 >= 0 && decryptedByte[keteranganLen-1]==0)keteranganLen--;
			if(keteranganLen > 0) {
				ket = new String(decryptedByte, 0, keteranganLen, "UTF-8");
			}

			// When the image is skipped, the whole file is still read and unscrambled, but
			// byteImage stays null.
			if(!isSkipImage) {
				byteImage = new byte[decryptedByte.length - headerLength];
				System.arraycopy(decryptedByte, headerLength, byteImage, 0, decryptedByte.length - headerLength);
			}

			keterangan = ket;
		}
		finally {
			try {
				in.close();
			}
			catch(Exception e) {}			
		}
	}
	
	public static void saveEncryptedImageFile(File outputFile, InputStream inputStream, String keterangan) {
		BufferedInputStream bufferedIn = null;
		BufferedOutputStream bufferedOut = null;

		try {
			bufferedOut = new BufferedOutputStream(
					new FileOutputStream(outputFile), 2048);
			bufferedIn = new BufferedInputStream(
					inputStream, 2048);

			byte[] ketByte = keterangan.getBytes("UTF-8");
			// Text shorter than 100 bytes is zero-padded to 100. Longer text keeps its length, but
			// only its first 100 bytes are written below.
			if(ketByte.length < 100) {
				byte[] ketByte2= new byte[100];
				System.arraycopy(ketByte,0,ketByte2,0,ketByte.length);
				ketByte = ketByte2;
			}
			
			for (int i = 0; i < ketByte.length; i++) {
				ketByte[i] = encryptDecrypt(ketByte[i]);
			}

			bufferedOut.write(ketByte, 0, 100);

			byte[] buffer = new byte[2048];
			int read = 0;
			while ((read = bufferedIn.read(buffer)) != -1) {
				for (int i = 0; i < read; i++) {
					buffer[i] = encryptDecrypt(buffer[i]);
				}
				bufferedOut.write(buffer, 0, read);
			}

			bufferedIn.close();
			bufferedOut.flush();
			bufferedOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			// no truncated image is left behind
			outputFile.delete();
		} finally {
			if (bufferedOut != null) {
				try {
					bufferedOut.close();
				} catch (Exception e) {
				}
			}
			if (bufferedIn != null) {
				try {
					bufferedIn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Swaps 1..50 with 51..100, leaves -100..0 as they are and negates the rest. For example, 30
	 * becomes 80 and back, 120 becomes -120 and back, and -128 stays -128 after the byte cast.
	 */
	private static byte encryptDecrypt(byte enc) {
		int hasil;
		if (enc > 0 && enc <= 50) {
			hasil = enc + 50;
		} else if (enc > 50 && enc <= 100) {
			hasil = enc - 50;
		} else if(enc <= 100 && enc >= -100){
			return enc;
		} else {
			hasil = -enc;
		}
		return (byte) hasil;
	}
}
