/*
 * Builds token-bearing Notification requests for three operations against a remote host: ticket
 * consumption (POST to platformticket), user creation (POST to user) and user update (PUT to
 * user). Each method sets user fields, copies the non-empty values of its own set of keys from the
 * caller's map, dumps the parameters so far, runs them through an AESUtil built from config, and
 * adds the result as a token parameter. The returned Notification is not sent here.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsservices.notification.Notification;
import com.lanvebex.i3dx.appsservices.util.AESUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceSynchro {

	private static final String      TICKET_CONSUMPTION           = "platformticket";
	/**
	 * Keys copied from the map for ticket consumption; in a HashSet their iteration order, and so
	 * the parameter order, is not fixed.
	 */
	private static final Set<String> ticketConsumptionParameters;
	private static final String      USER_SYNCHRO                 = "user";
	private static final Set<String> userCreationParameters;
	/**
	 * Unlike creation, update also passes "inactive".
	 */
	private static final Set<String> userUpdateParameters;	

	static {
		ticketConsumptionParameters = new HashSet<String>();	    
		ticketConsumptionParameters.add( "platform" );
		ticketConsumptionParameters.add( "swymott");
		ticketConsumptionParameters.add( "ev6ott" );
		ticketConsumptionParameters.add( "role" );
		ticketConsumptionParameters.add( "internal" );	
		ticketConsumptionParameters.add( "licenses" );
		// User creation parameters
		userCreationParameters = new HashSet<String>();
		userCreationParameters.add( "platform" );
		userCreationParameters.add( "role" );
		userCreationParameters.add( "internal" );
		userCreationParameters.add( "licenses" );
		// User update parameters
		userUpdateParameters = new HashSet<String>();
		userUpdateParameters.add( "platform" );
		userUpdateParameters.add( "inactive" );
		userUpdateParameters.add( "licenses" );
		userUpdateParameters.add( "role" );
		userUpdateParameters.add( "internal" );
	}

	public static Notification ticketConsumption( String hostname , AppsMngtUser user , Map<String, String> map , String config ) throws Exception {
		String url = URLUtil.addSlashIfNeeded( hostname ) + TICKET_CONSUMPTION;  
		Notification service = new Notification( url , Notification.Method.POST );
		// User info
		service.addParameter("userid", user.getName() );
		// These names and email are added without the empty checks that userCreation makes.
		service.addParameter("fn", user.getFirstname() );
		service.addParameter("ln", user.getLastname() );
		service.addParameter("email", user.getEmail() );
		// 6WTag apps license data of the user
		for ( String key : ticketConsumptionParameters ) {
			// A key missing from the map, or mapped to null or an empty string, is skipped; the
			// map itself must be non-null.
			if ( !map.containsKey( key ) ) {
				continue;
			}
			String value = map.get( key );
			if ( value == null || value.isEmpty() ) {
				continue;
			}				
			service.addParameter( key , value );
		}
		// The token covers only the parameters added before this dump, so it must be added last;
		// adding it earlier would put it into its own input.
		String dataEncoded = service.dumpParameters();
		AESUtil aesUtil = new AESUtil( config );
		String dataAfterEncrypt = aesUtil.encryptAndBase64URLEncode( dataEncoded );
		service.addParameter( "token" , dataAfterEncrypt );	
		// Return the notification service
		return service;
	}

	public static Notification userCreation( String hostname , AppsMngtUser user , Map<String, String> map , String config ) throws Exception {
		String url = URLUtil.addSlashIfNeeded( hostname ) + USER_SYNCHRO;  
		Notification service = new Notification( url , Notification.Method.POST );
		// User info
		service.addParameter("userid", user.getName() );
		// Firstname, lastname and email must be non-null here because isEmpty is called on them;
		// empty ones are left out of the request.
		if( !user.getFirstname().isEmpty() ) {
			service.addParameter("fn", user.getFirstname() );
		}
		if( !user.getLastname().isEmpty() ) {
			service.addParameter("ln", user.getLastname() );
		}
		if( !user.getEmail().isEmpty()) {
			service.addParameter("email", user.getEmail() );	
		}
		// 6WTag apps license data of the user
		for ( String key : userCreationParameters ) {
			if ( !map.containsKey( key ) ) {
				continue;
			}
			String value = map.get( key );
			if ( value == null || value.isEmpty() ) {
				continue;
			}				
			service.addParameter( key , value );
		}
		String dataEncoded = service.dumpParameters();
		AESUtil aesUtil = new AESUtil( config );
		String dataAfterEncrypt = aesUtil.encryptAndBase64URLEncode( dataEncoded );
		service.addParameter( "token" , dataAfterEncrypt );	
		// Return the notification service
		return service;		
	}

	public static Notification userUpdate( String hostname , AppsMngtUser user , Map<String, String> map , String config ) throws Exception {
		String url = URLUtil.addSlashIfNeeded( hostname ) + USER_SYNCHRO;  
		// Update sends only userid and the allowed map values, with no name or email.
		Notification service = new Notification( url , Notification.Method.PUT );
		// User info
		service.addParameter("userid", user.getName());
		// 6WTag apps license data of the user
		for ( String key : userUpdateParameters ) {
			if ( !map.containsKey( key ) ) {
				continue;
			}
			String value = map.get( key );
			if ( value == null || value.isEmpty() ) {
				continue;
			}				
			service.addParameter( key , value );
		}
		String dataEncoded = service.dumpParameters();
		AESUtil aesUtil = new AESUtil( config );
		String dataAfterEncrypt = aesUtil.encryptAndBase64URLEncode( dataEncoded );
		// Same token step as in ticketConsumption: parameters added after it are not covered.
		service.addParameter( "token" , dataAfterEncrypt );	
		// Return the notification service
		return service;		
	}
	
}
