/*
 * Signals an application id that is not registered, keeping the id, program and optional reason;
 * the message is the reason when given, otherwise a default naming the id.
 */
package com.galvedor.jetty;

import java.io.IOException;

public class UnknownApplicationException extends IOException {


	private static final long serialVersionUID = 4420251027L;


	private final String appId;
	private final String program;
	private final String reason;



	public UnknownApplicationException(String appId, String program) {
		this( appId, program, null );
	}

	public UnknownApplicationException(String appId, String program, String reasonException) {
		super( (reasonException != null)
				? reasonException
				: "Server application '" + appId + "' is not registered" );

		// A null id is stored as an empty string so that getLoggableAppID can read it without a
		// null check.
		this.appId = (appId == null) ? "" : appId;
		this.program = program;
		this.reason = reasonException;
	}

	public String getReason() {
		return reason;
	}

	public String getAppID() {
		return appId;
	}

	public String getProgram() {
		return program;
	}


	public String getLoggableAppID() {
		// At most 200 characters are copied, with control characters and DEL replaced by '?'; a
		// 250-character id yields 200 characters plus "...".
		final int length = Math.min( appId.length(), 200 );
		final StringBuilder sb = new StringBuilder( length );
		for (int x=0; x<length; ++x) {
			final char c = appId.charAt( x );
			if( c < ' ' || c == 0x7F )
				sb.append( '?' );
			else
				sb.append( c );
		}
		if( appId.length() > 200 ) {
			sb.append( "..." );
		}
		return sb.toString();
	}

}
