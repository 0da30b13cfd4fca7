/*
 * Local log content provider that serves log sessions under this app's own authority URI, which
 * MyLog uses when no external logger session exists.
 */
package com.spark.tian.golfwatch.log;

import android.net.Uri;

import no.nordicsemi.android.log.localprovider.LocalLogContentProvider;

public class MyLogContentProvider extends LocalLogContentProvider
{
	public static final String	AUTHORITY		= "com.spark.tian.golfwatch";
	public static final Uri		AUTHORITY_URI	= Uri.parse("content://" + AUTHORITY);

	@Override
	protected Uri getAuthorityUri()
	{
		return AUTHORITY_URI;
	}
}
