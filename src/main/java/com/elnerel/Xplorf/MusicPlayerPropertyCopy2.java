/*
 * Binds one App and reads or writes its musicPlayer through get and set, as a mutable Kotlin
 * property reference built on MutablePropertyReference0Impl.
 */
package com.elnerel.Xplorf;

final class MusicPlayerPropertyCopy2 extends kotlin.jvm.internal.MutablePropertyReference0Impl {
	MusicPlayerPropertyCopy2(App app) {
		super(app, App.class, "musicPlayer", "getMusicPlayer()Lcom/elnerel/Xplorf/Music/MusicPlayer;", 0);
	}

	@Override
	public Object get() {
		return ((App) receiver).getMusicPlayer();
	}

	@Override
	public void set(Object obj) {
		((App) receiver).setMusicPlayer((com.elnerel.Xplorf.Music.MusicPlaybackController) obj);
	}
}
