/*
 * Checked exception whose message carries an AudioTrack write error code.
 */
package com.selrevan.exoplayer;

public final class AudioTrackWriteException extends Exception
{

	public AudioTrackWriteException ( final int error )
	{
		super ( "AudioTrack write failed: " + error );
	}
}
