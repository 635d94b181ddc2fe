/*
 * Decodes audio through a MediaCodecAdapter and writes the decoded output buffers to an
 * AudioTrack. It also acts as the playback clock through getPositionUs. The "audio/ac3" MIME type
 * is routed to the decoder name "com.selrevan.ac3", which createCodec turns into a CodecAc3
 * instance; every other MIME type falls through to the superclass lookup. processOutputBuffer
 * creates the track lazily from the first output buffer, reports underruns and write errors, and
 * uses the result bits of handleBuffer to resync the position or release the buffer. positionUs
 * and needsPositionSync are shared by onPositionReset, processOutputBuffer and getPositionUs.
 */
package com.selrevan.exoplayer;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;

import com.selrevan.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes and renders audio using {@link MediaCodec} and an {@link AudioTrack}.
 */
public class Ac3AudioRenderer extends MediaCodecRenderer implements PositionProvider {

  /**
   * Listener for audio track errors and underruns.
   */
  public interface Ac3AudioRendererListener extends MediaCodecRenderer.MediaCodecRendererListener {
    void onWriteError(Exception error);
    void onAudioTrackError(Exception error);
    void onUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
  }

  private final AudioTrack audioTrack;
  /**
   * SystemClock.elapsedRealtime() in milliseconds at the last successful handleBuffer call; the
   * underrun report measures its elapsed time from this value.
   */
  private long lastWriteTime;
  /**
   * The pending-data state seen on the previous output buffer, so an underrun is reported only on
   * a change from pending to empty.
   */
  private boolean hadPendingData;
  /**
   * While true, the next valid track position replaces positionUs outright, even if it is smaller.
   */
  private boolean needsPositionSync;
  private long positionUs;
  /**
   * Zero means no session yet; the first initialize() supplies an id, and later initializations
   * reuse it until onDisabled clears it.
   */
  private int audioSessionId = 0;

  public Ac3AudioRenderer(SampleSource source, com.selrevan.exoplayer.avi.SourceInfo sourceInfo,
                          Handler eventHandler, MediaCodecRendererListener eventListener,
                          int audioManagerStream) {
    super(source, sourceInfo, eventHandler, eventListener);
    audioTrack = new AudioTrack(audioManagerStream);
  }

  @Override
  protected boolean supportsFormat(TrackFormat mediaFormat) throws MediaCodecUtil.DecoderQueryException {
    final String mimeType = mediaFormat.mimeType;
    // Non-audio types are rejected; AC-3 is accepted without a decoder query because createCodec
    // supplies its own codec for it.
    if (!MimeTypes.isAudio(mimeType)) {
      return false;
    } else if ("audio/ac3".equals(mediaFormat.mimeType)) {
      return true;
    } else {
      return "audio/x-unknown".equals(mimeType) || MediaCodecUtil.findDecoder(mimeType) != null;
    }
  }

  @Override
  protected void onPositionReset(long positionUs) {
    super.onPositionReset(positionUs);
    // The track is reset and a sync is flagged so that the clock may move backwards to the seek
    // target.
    audioTrack.reset();
    this.positionUs = positionUs;
    needsPositionSync = true;
  }

  @Override
  protected void configureCodec(MediaCodecAdapter codec, boolean codecIsAdaptive,
      MediaFormat format, MediaCrypto crypto) {
    // No output surface is passed because the decoded audio goes to the AudioTrack, not to a
    // display.
    codec.configure(format, null, crypto, 0);
  }

  @Override
  protected MediaCodecAdapter createCodec(String codecName) throws IOException {
    if (codecName.equals("com.selrevan.ac3")) {
      return new CodecAc3();
    }
    return super.createCodec(codecName);
  }

  @Override
  protected NamedFlag getDecoderInfo(String mimeType,
      boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
    if (mimeType.equals("audio/ac3")) {
      return new NamedFlag("com.selrevan.ac3", false);
    }
    return super.getDecoderInfo(mimeType, requiresSecureDecoder);
  }

  @Override
  public long getPositionUs() {
    long newPositionUs = audioTrack.getCurrentPositionUs(isReady());
    // Long.MIN_VALUE means the track has no position yet, so the last value is kept. Otherwise the
    // clock only moves forward unless a sync is pending; for example, with positionUs at 500000
    // and a track report of 499000, the result stays 500000.
    if (newPositionUs != Long.MIN_VALUE) {
      positionUs = needsPositionSync ? newPositionUs : Math.max(positionUs, newPositionUs);
      needsPositionSync = false;
    }
    return positionUs;
  }

  @Override
  protected void onOutputFormatChanged(MediaFormat format) {
    audioTrack.configure(format);
  }

  private void onDiscontinuity() {

  }

  @Override
  protected void releaseAudioTrack() {
    audioTrack.handleEndOfStream();
  }

  @Override
  protected boolean processOutputBuffer(MediaCodecAdapter codec, ByteBuffer buffer,
      MediaCodec.BufferInfo bufferInfo, int bufferIndex,
      boolean shouldSkip) throws PlaybackException {
    // A skipped buffer is released without rendering, and the track is told of the discontinuity;
    // returning true marks the buffer as consumed.
    if (shouldSkip) {
      codec.releaseOutputBufferWithRender(bufferIndex, false);
      audioTrack.handleDiscontinuity();
      return true;
    }

    if (!audioTrack.isInitialized()) {
      // Initialize the AudioTrack now we have the format.
      try {
        // An id from an earlier initialization is reused so the session stays the same across
        // track re-creation.
        if (audioSessionId != 0) {
          audioTrack.initialize(audioSessionId);
        } else {
          // Gets a new audio session id from the track.
          audioSessionId = audioTrack.initialize();
          onAudioSessionId(audioSessionId);
        }
        // The track takes the player's current speed, because speed messages sent before this
        // point went to an uninitialized track.
        audioTrack.setSpeed(player.speed);
        hadPendingData = false;
      } catch (AudioTrack.InitializationException e) {
        notifyAudioTrackError(e);
        throw new PlaybackException(e);
      }
      // The track starts playing here only when getState() reports 3; otherwise it is left
      // unplayed.
      if (getState() == 3) {
        audioTrack.play();
      }
    } else {
      boolean hadData = hadPendingData;
      hadPendingData = audioTrack.hasPendingData();
      // An underrun is the track running out of pending data since the previous buffer while the
      // state is 3.
      if (hadData && !hadPendingData && getState() == 3) {
        long elapsedSinceLastFeedMs = SystemClock.elapsedRealtime() - lastWriteTime;
        long pendingDurationUs = audioTrack.getBufferSizeUs();
        // A duration of -1 means unknown and is passed on as -1; otherwise it is converted from
        // microseconds to milliseconds, so 250000 becomes 250.
        long pendingDurationMs =
            pendingDurationUs != -1L ? pendingDurationUs / 1000 : -1;
        notifyUnderrun(audioTrack.getBufferSize(), pendingDurationMs, elapsedSinceLastFeedMs);
      }
    }

    int handleBufferResult;
    try {
      handleBufferResult = audioTrack.handleBuffer(
          buffer, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs);
      // The time is recorded only after a write succeeds, so a failed write does not reset the
      // underrun timer.
      lastWriteTime = SystemClock.elapsedRealtime();
    } catch (AudioTrackWriteException e) {
      notifyWriteError(e);
      throw new PlaybackException(e);
    }

    // If we are out of sync, allow currentPositionUs to jump backwards.
    if ((handleBufferResult & 1)
        != 0) {
      // Resync the position after a discontinuity.
      onDiscontinuity();
      needsPositionSync = true;
    }

    // Release the buffer if it was consumed.
    if ((handleBufferResult & 2)
        != 0) {
      // The buffer is released only when bit 2 of the result is set; otherwise false is returned
      // and the buffer is not released here.
      codec.releaseOutputBufferWithRender(bufferIndex, false);
      return true;
    }

    return false;
  }

  @Override
  protected PositionProvider getMediaClock() {
    return this;
  }

  @Override
  public void handleMessage(int messageType, Object message) throws PlaybackException {
    // Type 1 sets the volume and type 2 sets the speed; both cast the payload to Float, and any
    // other type goes to the superclass.
    switch (messageType) {
      case 1: {
        audioTrack.setVolume(((Float) message));
        break;
      }
      case 2: {
        audioTrack.setSpeed((Float) message);
        break;
      }
      default: {
        super.handleMessage(messageType, message);
      }
    }
  }

  public void setVolume(float volume) {
    // Volume is not set on the track directly; it goes through a player message and is applied in
    // handleMessage.
    player.sendMessage(this, 1, volume);
  }

  @Override
  protected boolean isReady() {
    // Beyond the superclass condition, the renderer is ready only while the track has no pending
    // data.
    return super.isReady() && !audioTrack.hasPendingData();
  }

  @Override
  protected boolean isEnded() {
    return audioTrack.hasPendingData() || super.isEnded();
  }

  @Override
  protected void onDisabled() throws PlaybackException {
    // The session id is cleared so that the next initialization obtains a fresh one; the finally
    // block runs super.onDisabled even if release throws.
    audioSessionId = 0;
    try {
      audioTrack.release();
    } finally {
      super.onDisabled();
    }
  }

  @Override
  protected void onStarted() {
    audioTrack.play();
  }

  @Override
  protected void onStopped() {
    audioTrack.pause();
  }

  private void notifyAudioTrackError(final AudioTrack.InitializationException error) {
    if (eventListener != null) {
      // Each notify helper posts to eventHandler and casts the listener to
      // Ac3AudioRendererListener on the handler thread, so a listener of another type fails there.
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          ((Ac3AudioRendererListener) eventListener)
              .onAudioTrackError(error);
        }
      });
    }
  }

  private void notifyUnderrun(final int bufferSize, final long bufferSizeMs,
      final long elapsedSinceLastFeedMs) {
    if (eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          ((Ac3AudioRendererListener) eventListener)
              .onUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }
      });
    }
  }

  private void notifyWriteError(final AudioTrackWriteException error) {
    if (eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          ((Ac3AudioRendererListener) eventListener).onWriteError(error);
        }
      });
    }
  }

  private void onAudioSessionId(int audioSessionId) {
  }

}
