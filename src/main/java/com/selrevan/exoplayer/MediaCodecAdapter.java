/*
 * Puts the codec calls a decoder loop makes behind an abstract type, so callers work through
 * MediaCodecAdapter instead of MediaCodec directly. FrameworkCodecAdapter is the one
 * implementation shown: its Factory creates an Android MediaCodec by codec name, and each override
 * forwards straight to that codec. The call order is MediaCodec's own: configure, start, then
 * dequeue and queue input buffers and dequeue and release output buffers, with flush, stop and
 * release at the end.
 */
package com.selrevan.exoplayer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaCodecAdapter {

    public static final class FrameworkCodecAdapter extends MediaCodecAdapter {
        /**
         * A shared factory instance; the public Kotlin DefaultConstructorMarker constructor only
         * delegates to the private one, so passing null as the marker is enough.
         */
        public static final Factory FACTORY = new Factory(null);
        private final MediaCodec codec;

        public static final class Factory {
            private Factory() {
            }

            public Factory(DefaultConstructorMarker marker) {
                this();
            }

            public final MediaCodecAdapter createAdapter(String str) throws IOException {
                Intrinsics.checkNotNullParameter(str, "name");
                return new FrameworkCodecAdapter(str, null);
            }
        }

        private FrameworkCodecAdapter(String str) throws IOException {
            // createByCodecName throws IOException when no codec with that name can be created, so
            // a failed create never yields an adapter.
            MediaCodec createByCodecName = MediaCodec.createByCodecName(str);
            Intrinsics.checkNotNullExpressionValue(createByCodecName, "MediaCodec.createByCodecName(name)");
            this.codec = createByCodecName;
        }

        public FrameworkCodecAdapter(String str, DefaultConstructorMarker marker) throws IOException {
            this(str);
        }

        @Override
        public void configure(MediaFormat mediaFormat, Surface surface, MediaCrypto mediaCrypto, int i) {
            this.codec.configure(mediaFormat, surface, mediaCrypto, i);
        }

        @Override
        public int dequeueInputBuffer(long j) {
            return this.codec.dequeueInputBuffer(j);
        }

        @Override
        public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long j) {
            MediaCodec mediaCodec = this.codec;
            // A null bufferInfo fails here on a Kotlin null check before it reaches MediaCodec.
            Intrinsics.checkNotNull(bufferInfo);
            return mediaCodec.dequeueOutputBuffer(bufferInfo, j);
        }

        @Override
        public void flush() {
            this.codec.flush();
        }

        @Override
        public ByteBuffer[] getInputBuffers() {
            ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
            Intrinsics.checkNotNullExpressionValue(inputBuffers, "mc.inputBuffers");
            return inputBuffers;
        }

        @Override
        public long getDequeueTimeoutUs() {
            // A caller that passes this value to a dequeue call gets MediaCodec's negative-timeout
            // behaviour, which waits indefinitely.
            return -1L;
        }

        @Override
        public ByteBuffer[] getOutputBuffers() {
            ByteBuffer[] outputBuffers = this.codec.getOutputBuffers();
            Intrinsics.checkNotNullExpressionValue(outputBuffers, "mc.outputBuffers");
            return outputBuffers;
        }

        @Override
        public MediaFormat getOutputFormat() {
            MediaFormat outputFormat = this.codec.getOutputFormat();
            Intrinsics.checkNotNullExpressionValue(outputFormat, "mc.outputFormat");
            return outputFormat;
        }

        @Override
        public void queueInputBuffer(int i, int i2, int i3, long j, int i4, boolean z) {
            this.codec.queueInputBuffer(i, i2, i3, j, i4);
        }

        @Override
        public void release() {
            this.codec.release();
        }

        @Override
        @TargetApi(21)
        public void releaseOutputBufferAtTime(int i, long j) {
            // This uses the MediaCodec.releaseOutputBuffer(int, long) overload, where the long is
            // a render timestamp in nanoseconds; it needs API 21, which isApi21OrLater lets
            // callers check first.
            this.codec.releaseOutputBuffer(i, j);
        }

        @Override
        public void releaseOutputBufferWithRender(int i, boolean z) {
            // The boolean picks MediaCodec's render-or-discard overload: true sends the buffer to
            // the configured surface, and false drops it.
            this.codec.releaseOutputBuffer(i, z);
        }

        @Override
        public void setVideoScalingMode(int i) {
            this.codec.setVideoScalingMode(i);
        }

        @Override
        public void start() {
            this.codec.start();
        }

        @Override
        public void stop() {
            this.codec.stop();
        }
    }

    public abstract void configure(MediaFormat mediaFormat, Surface surface, MediaCrypto mediaCrypto, int i);

    public abstract int dequeueInputBuffer(long j);

    public abstract int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long j);

    public abstract void flush();

    public abstract ByteBuffer[] getInputBuffers();

    public abstract long getDequeueTimeoutUs();

    public abstract ByteBuffer[] getOutputBuffers();

    public abstract MediaFormat getOutputFormat();

    public abstract void queueInputBuffer(int i, int i2, int i3, long j, int i4, boolean z);

    public abstract void release();

    public abstract void releaseOutputBufferAtTime(int i, long j);

    public abstract void releaseOutputBufferWithRender(int i, boolean z);

    public abstract void start();

    public abstract void stop();

    public boolean isApi21OrLater() {
        // Compares the device's SDK level with 21; for example, it is false on API 19 and true on
        // API 21 or any later level.
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * The default does nothing, so an adapter that does not override it ignores scaling mode
     * changes; FrameworkCodecAdapter forwards the mode to its codec.
     */
    public void setVideoScalingMode(int i) {
    }
}
