package com.lanvebex.i3dx.completion.internal;

import java.math.BigInteger;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Class implementing an efficient collection even we cannot use an iterator optimization :
 * 
 * - Every internal pid is stored in an internal byte array.
 * 
 *  - The pid size is fixed because all PID have the same length
 * 
 *  - Converting each pid into its byte conversion leads to range value [0-255]
 *  which fits exactly to the scale of Java byte type.
 */
public class Path extends AbstractList<String> implements Comparable<Path> {

	/**
	 * Every pid takes exactly 16 bytes, so index i starts at byte 16*i and size is length/16.
	 */
	private static final int PID_SIZE = 16;
	private byte[] _bytes;
	

	public Path(List<String> elementPids) {
		_bytes = new byte[PID_SIZE * elementPids.size()];
		int i = 0;
		for (String pid : elementPids) {
			toBytes(pid, _bytes, PID_SIZE * i);
			i++;
		}
	}


	// ***************************************************************
	// Implement AbstractList<String> interface methods
	// ***************************************************************

	@Override
	public String get(int index) {
		return toString(_bytes, PID_SIZE * index);
	}


	@Override
	public int size() {
		return _bytes.length / PID_SIZE;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 3;
		// Hash and equality depend only on the bytes, so two paths are equal only when every pid
		// byte matches in order.
		result = prime * result + ((_bytes == null) ? 0 : Arrays.hashCode(_bytes));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Path other = (Path) obj;
		if (_bytes == null) {
			if (other._bytes != null)
				return false;
		} else if (!Arrays.equals(this._bytes, other._bytes)) {
			return false;
		}
		return true;
	}


	@Override
	public int compareTo(Path path2) {
		if (path2 == null) {
			return 1;
		}

		Path other = path2;
		if (this._bytes == null) {
			if (other._bytes != null) 
				return -1;
			return 0;
		} 
		// Compares pid bytes as unsigned values, and then a shorter prefix sorts first. For
		// example bytes {0x01} < {0xFF} because 1 < 255 unmasked.
		return this.compareByteArray(this._bytes, other._bytes);
	}
	
	private int compareByteArray( byte[] left, byte[] right) {
		for( int i=0; i <left.length && i<right.length  ;i++) {

			// Masking reads each byte as an unsigned value
			int leftInt = left[i]&0xFF;
			int rightInt = right[i]&0xFF;
			if( leftInt!=rightInt) {
				return leftInt-rightInt;
			}
		}
		return left.length-right.length;
	}


	/**
	 * Byte-wise prefix check. Since both paths are multiples of 16 bytes, a match covers whole
	 * pids.
	 */
	public boolean startWith(Path path2) {
		if (path2 == null) {
			return false;
		}

		byte[] path2Bytes = path2.get_bytes();
		if( null == path2Bytes || this._bytes == null ) {
			return false;
		}
		if( path2Bytes.length > this._bytes.length ) {
			return false;
		}
		for( int i=0; i <path2Bytes.length ;i++) {
			if( this._bytes[i] != path2Bytes[i]) {
				return false;
			}
		}
		return true;

	}

	/**
	 * @return the _bytes
	 */
	public byte[] get_bytes() {
		return _bytes;
	}

	private static void toBytes(String hexString, byte[] destination, int startIndex) {
		// BigInteger may add a leading zero sign byte or yield fewer than 16 bytes. Bytes are
		// right-aligned into the slot, only the last 16 are kept, and any shorter value leaves
		// leading zeros. For example "FF" gives 15 zero bytes then 0xFF.
		byte[] temp = new BigInteger(hexString, 16).toByteArray();
		for (int i = Math.max(0, temp.length - PID_SIZE); i < temp.length; i++) {
			destination[startIndex + i - temp.length + PID_SIZE] = temp[i];
		}
	}

	/**
	 * Always writes 32 uppercase hex digits, so a pid given in lowercase or without leading zeros
	 * reads back differently.
	 */
	private static String toString(byte[] source, int startIndex) {
		StringBuffer sb = new StringBuffer(PID_SIZE * 2);
		for (int i = 0; i < PID_SIZE; i++) {
			sb.append("0123456789ABCDEF".charAt((source[startIndex + i] >>> 4) & 0xf));
			sb.append("0123456789ABCDEF".charAt(source[startIndex + i] & 0xf));
		}
		return sb.toString();
	}

}
