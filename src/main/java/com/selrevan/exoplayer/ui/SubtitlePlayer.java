/*
 * Plays a media file through one extractor source that feeds video, audio and embedded-text
 * renderers, plus an external subtitle renderer fed by streams that a finder callback supplies.
 * When built, the external source scans for those streams on a background task, orders them and
 * passes its choice to the player; enabling a track starts a second task that decodes it with the
 * current charset. Each seekInternal call walks a cue index forward and posts the first cue's text
 * through the shared handler to the single playback listener, as the embedded renderer's cues are
 * posted. Renderer events are forwarded to that listener, which may be null at any time.
 */
package com.selrevan.exoplayer.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.selrevan.exoplayer.BaseRenderer;
import com.selrevan.exoplayer.BasePlayer;
import com.selrevan.exoplayer.DataSource;
import com.selrevan.exoplayer.MediaCodecAudioRenderer;
import com.selrevan.exoplayer.MediaCodecSupport;
import com.selrevan.exoplayer.MediaCodecUtil;
import com.selrevan.exoplayer.MediaCodecVideoRenderer;
import com.selrevan.exoplayer.MediaFormat;
import com.selrevan.exoplayer.PlayerException;
import com.selrevan.exoplayer.avi.AviSource;
import com.selrevan.exoplayer.avi.MediaState;
import com.selrevan.exoplayer.text.BookmarkOperation;
import com.selrevan.exoplayer.text.SubtitleDecoder;
import com.selrevan.exoplayer.text.TextListener;
import com.selrevan.exoplayer.text.TextRenderer;
import com.selrevan.exoplayer.util.MimeTypes;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own video and audio event listener and as the mute control the activity toggles.
 */
public final class SubtitlePlayer extends BasePlayer implements MediaCodecVideoRenderer.EventListener, MediaCodecAudioRenderer.EventListener, BasePlayerActivity.MuteControl {
    private final MediaCodecVideoRenderer videoRenderer;
    private final MediaCodecAudioRenderer audioRenderer;
    /**
     * onPrepared treats this as renderer index 2 and textRenderer as index 3.
     */
    private final SubtitlePlayer.SubtitleSource subtitleSource;
    private final TextRenderer textRenderer;
    /**
     * The one listener that receives subtitle text, codec info and state events; setListener sets
     * it and removeListener clears it.
     */
    private ExoPlayerUI.PlaybackListener listener;
    private MediaState mediaState;
    private int trackIndex;
    private boolean muted;
    /**
     * Both the external loader and the embedded renderer's TextListener read this field each time
     * they decode, not once at construction.
     */
    private String charset;

    private final Uri uri;
    public final Uri getUri() { return uri; }

    public final SubtitlePlayer.SubtitleSource getSubtitleSource() { return subtitleSource; }
    public final TextRenderer getTextRenderer() { return textRenderer; }

    private void postSubtitleText(final CharSequence text) {
        // The listener is read when the runnable runs, not when it is posted, so text queued
        // before removeListener is dropped; a null text is passed through and is used elsewhere to
        // clear the line.
        MainHandler.getHandler().post(new Runnable() {
            @Override
            public final void run() {
                ExoPlayerUI.PlaybackListener listener = SubtitlePlayer.this.listener;
                if(listener != null) {
                    listener.onSubtitleText(text);
                }
            }
        });
    }

    @Override
    public void onPrepared() throws PlayerException {
        super.onPrepared();
        // A track selected on the text renderer disables the external subtitle source
        if(getSelectedTrack(3) >= 0) {
            setSelectedTrack(2, -1);
        }
    }

    @Override
    public void removeListener(BasePlayer.Listener listener) {
        super.removeListener(listener);
        // Clears the stored listener whatever the argument is, so subtitle and codec callbacks
        // stop even if a different listener was removed.
        this.listener = null;
    }

    @Override
    public boolean isMuted() { return muted; }

    public final void setListener(ExoPlayerUI.PlaybackListener listener) {
        // A listener set earlier stays registered with the base class; only the stored reference
        // is replaced.
        this.addListener(listener);
        this.listener = listener;
    }

    @Override
    public void onFirstFrame() {
        ExoPlayerUI.PlaybackListener listener = this.listener;
        if(listener != null) {
            // The renderer's first-frame event reaches the listener as onStart.
            listener.onStart();
        }
    }

    @Override
    public void onSurfaceDrawn(Surface surface) {
        ExoPlayerUI.PlaybackListener listener = this.listener;
        if(listener != null) {
            // The surface-drawn event is what the listener receives as onFirstFrame.
            listener.onFirstFrame();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        ExoPlayerUI.PlaybackListener listener = this.listener;
        if(listener != null) {
            // unappliedRotationDegrees is not forwarded.
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onDecoderInitializationError(MediaCodecUtil.DecoderInitializationException e) {
        BasePlayer.logError("decoderInitializationError: " + e);
    }

    @Override
    public void setMuted(boolean muted) {
        // Only records the flag that isMuted returns.
        this.muted = muted;
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onAudioSessionId(int audioSessionId, long elapsedRealtimeMs) {
    }

    @Override
    public void onAudioWriteError(Exception e) {
        BasePlayer.logError("audioTrackWriteError: " + e);
    }

    @Override
    public void onAudioInitializationError(Exception e) {
        BasePlayer.logError("audioTrackInitializationError: " + e);
    }

    public final MediaCodecVideoRenderer getVideoRenderer() { return videoRenderer; }

    public final MediaCodecAudioRenderer getAudioRenderer() { return audioRenderer; }

    public final MediaState getMediaState() { return mediaState; }

    public final void setMediaState(MediaState mediaState) { this.mediaState = mediaState; }

    public final String getCharset() { return charset; }

    public final void setCharset(String charset) { this.charset = charset; }

    public final boolean isMediaReady() {
        MediaState state = mediaState;
        // False until the source has reported its first state change.
        return state != null && state.isReady();
    }

    public final int getTrackIndex() {
        return this.trackIndex;
    }

    public final void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    /**
     * Reports each audio mime type it is asked about to the listener, then defers to the base
     * support check; a format checked twice is reported twice.
     */
    private final class AudioRenderer extends MediaCodecAudioRenderer {
        @Override
        protected boolean supportsFormat(MediaFormat mediaFormat) throws MediaCodecSupport.FormatException {
            ExoPlayerUI.PlaybackListener listener;
            if(MimeTypes.isAudio(mediaFormat.mimeType) && (listener = SubtitlePlayer.this.listener) != null) {
                listener.onCodecInfo("Audio codec", mediaFormat.mimeType);
            }

            return super.supportsFormat(mediaFormat);
        }

        public AudioRenderer(AviSource ss) {
            // The renderer's events go to the outer player through the shared handler.
            super(SubtitlePlayer.this, ss, MainHandler.getHandler(), SubtitlePlayer.this, 3);
        }
    }

    /**
     * Same as the audio wrapper, for video mime types.
     */
    private final class VideoRenderer extends MediaCodecVideoRenderer {
        @Override
        protected boolean supportsFormat(MediaFormat mediaFormat) throws MediaCodecSupport.FormatException {
            ExoPlayerUI.PlaybackListener listener;
            if(MimeTypes.isVideo(mediaFormat.mimeType) && (listener = SubtitlePlayer.this.listener) != null) {
                listener.onCodecInfo("Video codec", mediaFormat.mimeType);
            }

            return super.supportsFormat(mediaFormat);
        }

        public VideoRenderer(SurfaceHolder sh, AviSource ss) {
            super(SubtitlePlayer.this, sh, ss, MainHandler.getHandler(), SubtitlePlayer.this);
        }
    }

    /**
     * Cue timing is driven by the player's position rather than by a media stream, and its tracks
     * are the streams the scanner found.
     */
    public final class SubtitleSource extends BaseRenderer {
        /**
         * Set by the scanner when a result's base name matches the media's; that result then sits
         * at index 0.
         */
        private boolean hasMatchingSubtitles;
        /**
         * Track name to prefer over the automatic choice; the scan matches it case-sensitively
         * when it completes.
         */
        private String selectedId;
        /**
         * Added to every position before cue lookup, as offsetSeconds * 1000.
         */
        private int offsetSeconds;
        private List<? extends BasePlayerActivity.NamedStream> tracks;
        /**
         * Decoded cues of the enabled track; null before loading, after a failed load and after
         * disabling.
         */
        private BookmarkOperation subtitleFile;
        /**
         * Index of the event whose time is held in nextCueTime; both at -1 mean unpositioned,
         * which makes the next seekInternal advance and repost text.
         */
        private int cueIndex;
        private long nextCueTime;
        /**
         * Scanner or loader in flight; null means idle, which isEnded and, through it, doPrepare
         * report.
         */
        private NamedThreadTask loadTask;
        private final SubtitlePlayer player;

        @Override
        protected boolean doPrepare(long positionUs) {
            // Preparation completes only when no task is running, which at first means the scanner
            // has finished.
            return this.isEnded();
        }

        @Override
        protected void seekInternal(long positionUs) {
            // Example: positionUs 5,000,000 with offsetSeconds 2 gives timeUs 5,002,000.
            long timeUs = positionUs + this.offsetSeconds * 1000L;
            boolean cuesChanged = false;
            if(this.subtitleFile != null) {
                // Steps past every event at or before timeUs; with nextCueTime at -1 at least one
                // step runs. With events at 1 s, 3 s and 5 s, timeUs 3.2 s and cueIndex -1, it
                // steps to index 0 (1 s), 1 (3 s) and 2 (5 s), then stops with nextCueTime 5 s.
                while(timeUs >= this.nextCueTime) {
                    ++this.cueIndex;
                    this.nextCueTime = this.computeNextCueTime();
                    cuesChanged = true;
                }
            }

            // Text is reposted only when an event boundary was crossed, not on every call, and
            // only the first cue is shown.
            if(cuesChanged) {
                BookmarkOperation file = this.subtitleFile;
                Intrinsics.checkNotNull(file);
                List<CharSequence> texts = file.getCues(timeUs);
                SubtitlePlayer.this.postSubtitleText(texts.isEmpty() ? null : texts.get(0));
            }

        }

        @Override
        protected void maybeThrowError() {
        }

        @Override
        protected void onEnabled(int track, long positionUs, boolean joining) {
            // A cancelled AsyncTask does not run onPostExecute, so an earlier task cannot later
            // overwrite the state of this new load.
            if(this.loadTask != null) {
                this.loadTask.cancel(true);
            }

            // track indexes the scanned list, so it must be below getTrackCount.
            SubtitleSource.SubtitleLoader loader = new SubtitleSource.SubtitleLoader(this.tracks.get(track));
            loader.execute();
            this.loadTask = loader;
        }

        @Override
        public void resetPosition(long positionUs) {
            long timeUs = positionUs + this.offsetSeconds * 1000L;
            BookmarkOperation file = this.subtitleFile;
            if(file != null) {
                this.cueIndex = file.getNextEventTimeIndex(timeUs);
            }

            // The looked-up index minus one, with nextCueTime -1, makes the next seekInternal step
            // back onto that index, read its event time and repost the text for the new position;
            // a negative index is kept as is.
            if(this.cueIndex >= 0) {
                --this.cueIndex;
            }

            this.nextCueTime = -1L;
        }

        @Override
        protected boolean isReady() {
            // True when no file is loaded, or once cueIndex has moved past the last event.
            return this.subtitleFile == null || this.computeNextCueTime() == Long.MAX_VALUE;
        }

        @Override
        protected boolean isSourceReady() {
            return false;
        }

        private long computeNextCueTime() {
            int index = this.cueIndex;
            long nextTime;
            Intrinsics.checkNotNull(this.subtitleFile);

            // An index at or past the end yields Long.MAX_VALUE, which ends the seek loop.
            if(index >= this.subtitleFile.getEventTimeCount()) {
                nextTime = Long.MAX_VALUE;
            } else {
                Intrinsics.checkNotNull(this.subtitleFile);

                nextTime = this.subtitleFile.getEventTime(this.cueIndex);
            }

            return nextTime;
        }

        @Override
        protected boolean isEnded() {
            return this.loadTask == null;
        }

        @Override
        protected void onDisabled() {
            if(this.loadTask != null) {
                this.loadTask.cancel(true);
                this.loadTask = null;
            }

            // Dropping the file and posting null clears the shown line; a later enable decodes the
            // stream again.
            this.subtitleFile = null;
            SubtitlePlayer.this.postSubtitleText(null);
        }

        @Override
        protected long getPositionUs() {
            return -1L;
        }

        @Override
        protected long getBufferedPositionUs() {
            return -2L;
        }

        @Override
        public int getTrackCount() {
            // Zero until the scanner finishes, since tracks starts as an empty list.
            return this.tracks.size();
        }

        @Override
        public MediaFormat getTrack(int index) {
            // Each track carries only its index as id and a SubRip mime type; names come from
            // getTracks.
            return MediaFormat.createTextFormat(String.valueOf(index), "application/x-subrip", 0, -2L, "");
        }

        public SubtitleSource(SubtitlePlayer player, DataSource ds, ExoPlayerUI.SubtitleFinder callback) {
            super();
            this.player = player;
            // Tracks stay empty until the scan completes, and cue state starts unpositioned.
            this.tracks = CollectionsKt.emptyList();
            this.cueIndex = -1;
            this.nextCueTime = -1L;
            Intrinsics.checkNotNull(ds);
            SubtitleSource.SubtitleScanner scanner = new SubtitleSource.SubtitleScanner(ds, callback);
            // Scanning starts here, before preparation, so doPrepare waits on it.
            scanner.execute();
            this.loadTask = scanner;
        }

        @SuppressWarnings("unchecked")
        public final List<BasePlayerActivity.NamedStream> getTracks() {
            // The cast returns the stored list itself, not a copy.
            return (List<BasePlayerActivity.NamedStream>) this.tracks;
        }

        public final void setTracks(List<? extends BasePlayerActivity.NamedStream> tracks) {
            this.tracks = tracks;
        }

        public final int getOffsetSeconds() {
            return this.offsetSeconds;
        }

        public final void setOffsetSeconds(int offsetSeconds) {
            this.offsetSeconds = offsetSeconds;
        }

        public final String getSelectedId() {
            return this.selectedId;
        }

        public final void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
        }

        /** Lists each subtitle text with its start and end time in milliseconds. */
        public final List<BasePlayerActivity.SubtitleLine> getSubtitleLines() {
            List<BasePlayerActivity.SubtitleLine> lines = new ArrayList<>();
            BookmarkOperation file = this.subtitleFile;
            if(file != null) {
                int count = file.getEventTimeCount();
                CharSequence text = null;
                int startMs = 0;
                // Each event with cues opens a line, and the next event closes it whether or not
                // it has cues. Events at 1,000,000 us "Hi", 2,500,000 us with none and 4,000,000
                // us "Bye" give (Hi, 1000, 2500) and (Bye, 4000, duration).
                for(int i = 0; i < count; i++) {
                    BookmarkOperation current = this.subtitleFile;
                    Intrinsics.checkNotNull(current);
                    long timeUs = current.getEventTime(i);
                    // Microseconds become int milliseconds, so times past Integer.MAX_VALUE
                    // milliseconds do not fit.
                    int timeMs = (int) (timeUs / 1000);
                    if(text != null) {
                        lines.add(new BasePlayerActivity.SubtitleLine(text, startMs, timeMs));
                        text = null;
                    }
                    BookmarkOperation cuesFile = this.subtitleFile;
                    Intrinsics.checkNotNull(cuesFile);
                    List<CharSequence> cues = cuesFile.getCues(timeUs);
                    if(!cues.isEmpty()) {
                        text = cues.get(0);
                        startMs = timeMs;
                    }
                }
                if(text != null) {
                    // The last open line ends at the player's duration.
                    lines.add(new BasePlayerActivity.SubtitleLine(text, startMs, SubtitlePlayer.this.getDuration()));
                }
            }
            return lines;
        }

        @SuppressLint("StaticFieldLeak")
        final class SubtitleScanner extends NamedThreadTask {
            private final ExoPlayerUI.SubtitleFinder callback;
            private final DataSource source;
            private final ArrayList<BasePlayerActivity.NamedStream> results;

            @Override
            protected void runTask() {
                String fileName;
                // fileName becomes baseName of the source's name, or null when the source has
                // none.
                String name = this.source.getName();
                if(name != null) {
                    fileName = MimeTypes.baseName(name);
                } else {
                    fileName = null;
                }

                if(this.callback != null) {
                    // Without a finder the result list stays empty, so no track is selected.
                    this.callback.find(this.source, this.results);
                }

                // Subtitles named like the media file go first
                for(int i = 0, size = this.results.size(); i < size; ++i) {
                    BasePlayerActivity.NamedStream sf = this.results.get(i);
                    // Base names are compared case-insensitively; the break means only the first
                    // match moves to the front.
                    if(StringsKt.equals(MimeTypes.baseName(sf.getName()), fileName, true)) {
                        this.results.remove(i);
                        this.results.add(0, sf);
                        SubtitleSource.this.hasMatchingSubtitles = true;
                        break;
                    }
                }

                List<BasePlayerActivity.NamedStream> toSort;
                if(SubtitleSource.this.hasMatchingSubtitles) {
                    // Sorting the subList reorders the backing list in place and leaves the match
                    // at 0: [b.srt, film.srt, a.srt] with film.srt matching ends as [film.srt,
                    // a.srt, b.srt].
                    toSort = this.results.subList(1, this.results.size());
                } else {
                    toSort = this.results;
                }

                CollectionsKt.sortWith(toSort, SubtitleNameComparator.INSTANCE);
            }

            @Override
            protected void onTaskDone() {
                SubtitleSource.this.setTracks(this.results);
                boolean matching = SubtitleSource.this.hasMatchingSubtitles;
                int selectedTrack = matching ? 0 : -1;
                if(SubtitleSource.this.getSelectedId() != null) {
                    for(int i = 0, size = SubtitleSource.this.getTracks().size(); i < size; ++i) {
                        if(Intrinsics.areEqual(SubtitleSource.this.getTracks().get(i).getName(), SubtitleSource.this.getSelectedId())) {
                            selectedTrack = i;
                            break;
                        }
                    }
                }

                // The choice reaches the player before loadTask is cleared; clearing it then turns
                // isEnded true, so preparation can complete.
                SubtitleSource.this.player.sendMessage(2, selectedTrack);
                SubtitleSource.this.loadTask = null;
            }

            public SubtitleScanner(DataSource ds, ExoPlayerUI.SubtitleFinder callback) {
                super("Subtitles scanner");
                this.source = ds;
                this.callback = callback;
                this.results = new ArrayList<>();
            }
        }

        @SuppressLint("StaticFieldLeak")
        private final class SubtitleLoader extends NamedThreadTask {
            private final BasePlayerActivity.NamedStream track;
            private BookmarkOperation subtitleFile;

            @Override
            protected void runTask() {
                // A stream that fails to open or read leaves no subtitles loaded
                try (InputStream stream = this.track.openStream()) {
                    this.subtitleFile = new SubtitleDecoder().decode(stream, SubtitlePlayer.this.getCharset(), 1000);
                    ExoPlayerUI.PlaybackListener listener = SubtitlePlayer.this.listener;
                    // onCodecInfo is called on the worker thread here, not posted through the
                    // handler.
                    if(listener != null) {
                        listener.onCodecInfo("Subtitles coding", SubtitlePlayer.this.getCharset());
                    }
                } catch (IOException e) {
                }

            }

            @Override
            protected void onPreExecute() {
                // Shows a placeholder while decoding; onTaskDone clears it.
                SubtitlePlayer.this.postSubtitleText("...");
            }

            @Override
            protected void onTaskDone() {
                SubtitlePlayer.this.postSubtitleText(null);
                // Installing the file with cue state unpositioned makes the next seekInternal find
                // and post the cue for the current time.
                SubtitleSource.this.subtitleFile = this.subtitleFile;
                SubtitleSource.this.cueIndex = -1;
                SubtitleSource.this.nextCueTime = -1L;
                SubtitleSource.this.loadTask = null;
            }

            public SubtitleLoader(BasePlayerActivity.NamedStream sf) {
                super("Subtitles loader");
                this.track = sf;
            }
        }
    }

    public SubtitlePlayer(SurfaceHolder sh, Uri uri, DataSource ds, ExoPlayerUI.SubtitleFinder subtitleFinder) {
        super(1000, 5000, false);
        this.uri = uri;
        this.charset = "utf-8";

        String fileType = MimeTypes.typeFromName(ds.getName());
        // The extractor is chosen from the type derived from the data source's name; the subclass
        // stores each state and reports readiness to the listener.
        final AviSource source = new AviSource(this, uri, ds, ExoPlayerUI.Companion.createExtractor(fileType)) {
            @Override
            public void onStateChanged(MediaState sm) {
                super.onStateChanged(sm);
                SubtitlePlayer.this.setMediaState(sm);
                ExoPlayerUI.PlaybackListener listener = SubtitlePlayer.this.listener;
                if(listener != null) {
                    listener.onMediaStateChanged(SubtitlePlayer.this.isMediaReady());
                }

            }
        };
        this.videoRenderer = new VideoRenderer(sh, source);
        this.audioRenderer = new AudioRenderer(source);
        // Built before textRenderer, and its scan starts immediately.
        this.subtitleSource = new SubtitleSource(this, ds, subtitleFinder);
        // Embedded subtitles use the same charset field and the same first-cue posting as the
        // external source.
        this.textRenderer = new TextRenderer(source, new TextListener() {
            @Override
            public String getCharset() {
                return SubtitlePlayer.this.getCharset();
            }

            @Override
            public void onCues(List<? extends CharSequence> cues) {
                CharSequence text;
                if (cues != null && !cues.isEmpty()) {
                    text = cues.get(0);
                } else {
                    text = null;
                }

                SubtitlePlayer.this.postSubtitleText(text);
            }
        });

        // This order matches the indices onPrepared uses: 2 for subtitleSource and 3 for
        // textRenderer.
        this.registerRenderers(this.videoRenderer, this.audioRenderer, this.subtitleSource, this.textRenderer);
    }

    /**
     * Runs runTask on a pool thread under a readable name, then runs onTaskDone on the main thread
     * after a normal finish; a cancelled task skips onTaskDone.
     */
    private abstract static class NamedThreadTask extends AsyncTask<Object, Object, Object> {
        private final String threadName;

        protected abstract void runTask();

        protected abstract void onTaskDone();

        @Override
        protected Object doInBackground(Object ... _params) {
            // The pooled thread carries the task's name only while the task runs
            Thread thread = Thread.currentThread();
            thread.setName(this.threadName);
            this.runTask();
            thread = Thread.currentThread();
            thread.setName("---");
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onTaskDone();
        }

        public NamedThreadTask(String threadName) {
            super();
            this.threadName = threadName;
        }
    }
}
