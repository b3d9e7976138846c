/*
 * Converts text to space-separated binary strings, one per char code, and converts them back.
 * binaryToText undoes textToBinary for any output that textToBinary produced.
 */
package com.renvevik.android.utils;

public class BinaryCodec {
	public static String binaryToText(String source) {
		String[] strArr = splitBinary(source);
		char[] charArr = new char[strArr.length];
		for (int i = 0; i < strArr.length; i++) {
			charArr[i] = binaryToChar(strArr[i]);
		}
		return String.valueOf(charArr);
	}

	public static char binaryToChar(String source) {
		int[] intArr = binaryToIntArray(source);
		int result = 0;
		for (int i = 0; i < intArr.length; i++) {
			// Reads digits with the most significant first. For "1000001", the first digit gets
			// weight 64 and the last gets 1, giving 65.
			result += (intArr[intArr.length - 1 - i] << i);
		}
		return (char) result;
	}

	public static int[] binaryToIntArray(String source) {
		char[] charArr = source.toCharArray();
		int[] intArr = new int[charArr.length];
		for (int i = 0; i < charArr.length; i++) {
			intArr[i] = charArr[i] - '0';
		}
		return intArr;
	}

	public static String[] splitBinary(String source) {
		return source.split(" ");
	}

	public static String textToBinary(String source) {
		char[] charArr = source.toCharArray();
		String result = "";
		for (int i = 0; i < charArr.length; i++) {
			// Each code is followed by a space, so the result ends with one. String.split drops
			// the trailing empty item when decoding.
			result += Integer.toBinaryString(charArr[i]) + " ";
		}
		return result;
	}
}
