/*
 * Bit set of services with one bit per SERVICE_ constant: add sets a bit, remove clears it, has
 * tests it, and bits combine freely.
 */
package com.lanvebex.i3dx.appsservices.synchro;

public class ServiceFlags {

	/**
	 * Sum of the set bits; for example, 5 means ENOVIA and RTC are set and SWYM is not.
	 */
	private int flag;

	public final static int SERVICE_ENOVIA = 1;
	public final static int SERVICE_SWYM   = 2;
	public final static int SERVICE_RTC    = 4;
	public final static int SERVICE_6WTAG  = 8;
	public final static int SERVICE_IFWE   = 16;
	
	public ServiceFlags( int flag ) {
		this.flag = flag;
	}

	public ServiceFlags() {
		this( 0 );
	}
	
	/**
	 * Overwrites every bit, with no check that the value uses only the five constants.
	 */
	public void setFlag( int flag ) {
		this.flag = flag;
	}
	
	public void addAll() {
		// Overwrites the value with 31, so any bit outside the five constants is cleared.
		this.flag = (SERVICE_ENOVIA | SERVICE_SWYM | SERVICE_RTC | SERVICE_6WTAG | SERVICE_IFWE );
	}
	
	public void addEnovia() {
		this.flag |= SERVICE_ENOVIA;
	}

	public void removeEnovia() {
		this.flag &= (~SERVICE_ENOVIA);
	}	
	
	public boolean hasEnovia() {
		return ( ( this.flag & SERVICE_ENOVIA ) == SERVICE_ENOVIA );
	}

	public void addSwym() {
		this.flag |= SERVICE_SWYM;
	}

	public void removeSwym() {
		this.flag &= ( ~SERVICE_SWYM );
	}	
	
	public boolean hasSwym() {
		return ( ( this.flag & SERVICE_SWYM ) == SERVICE_SWYM );
	}
	
	public void addRTC() {
		this.flag |= SERVICE_RTC;
	}

	/**
	 * Clears only the RTC bit: with flag 5, 5 & ~4 gives 1.
	 */
	public void removeRTC() {
		this.flag &= ( ~SERVICE_RTC );
	}	

	public boolean hasRTC() {
		return ( ( this.flag & SERVICE_RTC ) == SERVICE_RTC );
	}

	public void add6WTAG() {
		this.flag |= SERVICE_6WTAG;
	}

	public void remove6WTAG() {
		this.flag &= ( ~SERVICE_6WTAG );
	}	

	public boolean has6WTAG() {
		return ( ( this.flag & SERVICE_6WTAG ) == SERVICE_6WTAG );
	}	

	public void addIFWE() {
		this.flag |= SERVICE_IFWE;
	}

	public void removeIFWE() {
		this.flag &= ( ~SERVICE_IFWE );
	}	

	public boolean hasIFWE() {
		return ( ( this.flag & SERVICE_IFWE ) == SERVICE_IFWE );
	}	

	@Override
	public String toString() {
		return "ServiceFlags{" + "flag=" + flag + '}';
	}
}
