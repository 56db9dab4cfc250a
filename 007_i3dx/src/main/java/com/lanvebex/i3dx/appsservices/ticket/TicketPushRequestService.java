package com.lanvebex.i3dx.appsservices.ticket;

/**
 * Enumeration given the list of services that needs ticket synchronization
 */
@Deprecated
public class TicketPushRequestService {
	/**
	 * These constants are not used by the code shown here.
	 */
	public enum Service {
		Enovia,
		Swym,
		IFWE,
		RTC,
		Tagger,
		Drive,
		Ebom,
		Passport
	}
}
