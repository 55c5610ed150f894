/*
 * Builds 16x16 dot-matrix glyph data for text from a font asset. readFontChina encodes each
 * character as GBK, turns its two bytes into an offset in the asset, and reads the 32-byte glyph
 * stored there. horizontalToVertical then regroups that glyph's bits by column, and each character
 * fills 32 bytes of the result.
 */
package com.selmemex.max.helper;

import android.content.Context;

import java.io.InputStream;

public class FontHelper {
	
	public  static byte[] readFontChina(Context appContext, String text){
		byte[] value = new byte[text.length()*32];
		try {						
			//seek the string's position in the dat
			for(int i = 0; i < text.length(); i++) {
				byte[] buf = new byte[32];
				String charStr = Character.toString(text.charAt(i));
				// A character that encodes to one byte makes bt[1] throw; the catch ends the loop,
				// so it and all later characters stay all-zero.
				byte bt[] = charStr.getBytes("GBK");
				// Each byte minus 160 gives a 1-based zone and position in a table of 94 glyphs
				// per zone, 32 bytes each. Example: bytes 0xB0 0xA1 give qh 16 and wh 1, so
				// position = (94*15 + 0)*32 = 45120.
				int qh = negativeToPlus(bt[0])-160;
				int wh = negativeToPlus(bt[1])-160;    
				long position = (94*(qh-1)+(wh-1))*32;
				InputStream ins = appContext.getAssets().open("hzk16.dat"); 
				ins.skip(position);
				ins.read(buf,0,32);
				byte[] valueTemp = horizontalToVertical(buf);
				for(int n = 0; n < 32; n++) {
					value[i*32+n] = valueTemp[n];
				}
				ins.close();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	private static byte[] horizontalToVertical(byte[] buf) {
		int i;
		byte[] value = new byte[32];
		byte[] tempBuf;
		int[][] tem = new int[16][16];
		
		for(  i=0; i<16; i++){			
			byte b1 = buf[2*i];
			byte b2 = buf[2*i+1];
			tempBuf = getBooleanArray(b1);
			for(int n = 0; n < 8; n++) {
				tem[i][n] = tempBuf[n];
			}
			tempBuf = getBooleanArray(b2);
			for(int n = 0; n < 8; n++) {
				tem[i][n+8] = tempBuf[n];
			}
			
		}
		
		for(i=0;i<16;i++){
			String temp_1 = "";
			String temp_2 = "";
			for(int j=7;j>=0;j--){
				// Rows 7 down to 0 form the first byte of column i, so the top row lands in bit 0;
				// rows 15 down to 8 form the second byte.
				temp_1 += tem[j][i];
				temp_2 += tem[j+8][i];				
			}
			System.out.println(temp_1 + temp_2);
			int a = Integer.parseInt(temp_1,2);
			int b = Integer.parseInt(temp_2,2);
			value[i+i] = (byte)a;
			value[i+i+1] = (byte)b;
			
		}
		return value;	
	}
	
	public static byte[] getBooleanArray(byte b) {
		byte[] array = new byte[8];
		for (int i = 7; i >= 0; i--) {
			array[i] = (byte)(b & 1);
			b = (byte) (b >> 1);
		}
		return array;
	}

	private static int negativeToPlus(byte b) {
		return ((int) b) & 0x0ff;
	}
		
}
