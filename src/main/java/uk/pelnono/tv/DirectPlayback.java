package uk.pelnono.tv;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The native stream player — one ExoPlayer, fed from the stream on
 * screen, re-opening it through {@link PlaybackRecovery} when it fails.
 */
final class DirectPlayback {

    /** One playable stream, of whichever kind. */
    static final class Stream {
        final String id;
        final String url;
        final String userAgent;
        final String referer;
        final boolean hls;
        final boolean vod;
        /**
         * Re-creates the stream at a later position for a retry. Null
         * on live and plain VOD.
         */
        final Resume resume;
        /**
         * Asks the portal for a fresh URL on every start. Null when the
         * stream's own URL is used.
         */
        final Link link;

        Stream(String id, String url, String userAgent, String referer, boolean hls) {
            // A plain stream is live, with no resume and no link.
            this(id, url, userAgent, referer, hls, false, null, null);
        }

        private Stream(String id, String url, String userAgent, String referer,
                       boolean hls, boolean vod, Resume resume, Link link) {
            this.id = id;
            this.url = url;
            this.userAgent = userAgent;
            this.referer = referer;
            this.hls = hls;
            this.vod = vod;
            this.resume = resume;
            this.link = link;
        }

        /** A stream whose URL is fetched from the portal at every start. */
        static Stream linked(String id, String url, String userAgent, String referer,
                             boolean vod, Link link) {
            return new Stream(id, url, userAgent, referer, false, vod, null, link);
        }

        /** A plain VOD file. */
        static Stream vod(String id, String url, String userAgent, String referer) {
            return new Stream(id, url, userAgent, referer, false, true, null, null);
        }

        /** A catch-up recording, able to be re-created when it fails. */
        static Stream catchup(String id, String url, String userAgent, String referer,
                              boolean hls, Resume resume) {
            return new Stream(id, url, userAgent, referer, hls, true, resume, null);
        }

        /** The same stream falling back from a progressive read to HLS. */
        Stream asHls() {
            // Everything but the HLS flag is carried over, including resume and link.
            return new Stream(id, url, userAgent, referer, true, vod, resume, link);
        }

        /** True when the path says a playlist rather than a container. */
        static boolean looksHls(String url) {
            // Lower-cased and stripped of the query, so "live.M3U8?t=1" still counts as a
            // playlist.
            String path = url.toLowerCase(Locale.ROOT);
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            return path.endsWith(".m3u8") || path.endsWith(".m3u");
        }
    }

    /** Asks the portal for this channel's current playable address. */
    interface Link {
        String resolve() throws IOException;
    }

    /**
     * Re-creates an archive stream to cover playback from a position,
     * or returns null when that isn't possible.
     */
    interface Resume {
        Stream from(long positionMs);
    }

    /** What the engine can pass through to the receiver untouched. */
    private static final AudioCapabilities SURROUND = new AudioCapabilities(
        new int[] {
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_AC3,
            AudioFormat.ENCODING_E_AC3,
            AudioFormat.ENCODING_DTS
        }, 8
    );

    /** The renderers factory's own audio sink. */
    static final int PASSTHROUGH_AUTO = 0;
    /** A sink with the default audio capabilities. */
    static final int PASSTHROUGH_OFF = 1;
    /** Surround codecs travel over HDMI to the receiver untouched. */
    static final int PASSTHROUGH_ALWAYS = 2;

    private static final String TAG = "ForgeStandalone";

    interface Listener {
        void state(String state, String reason);
    }

    /**
     * Reports the stream's frame rate, on the main thread and only for
     * the stream that is still playing.
     */
    interface FrameRateListener {
        void frameRate(String channel, float frameRate);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final OkHttpClient http;
    private final DnsCache dns;
    private final String defaultUserAgent;
    private final Listener listener;
    private final PlaybackRecovery recovery;

    private ExoPlayer player;
    private Stream stream;
    private String status = "stopped";
    private String videoDecoder = "";
    private int reconnects;
    private float frameRate;
    private FrameRateListener frameRateListener;
    private Runnable tracksListener;

    /** The stream whose frame rate is still being measured. */
    private volatile Probing probing;

    private static final AtomicReferenceFieldUpdater<DirectPlayback, Probing> PROBING =
        AtomicReferenceFieldUpdater.newUpdater(DirectPlayback.class, Probing.class, "probing");

    /** Microseconds added to the audio sink's reported position. */
    private volatile long audioDelayUs;

    /** Resolves stream links off the main thread, one at a time. */
    private final ThreadPoolExecutor links = newLinks();

    private static ThreadPoolExecutor newLinks() {
        // One thread, shut down after 30 s idle; daemon so it never keeps the process alive.
        ThreadPoolExecutor executor =
            new ThreadPoolExecutor(
                1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "stream-link");
                    thread.setDaemon(true);
                    return thread;
                }
            );
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** A stream being measured, collecting frame times as they render. */
    private static final class Probing {
        final String id;
        final FrameRateMatch.Probe probe = new FrameRateMatch.Probe();

        Probing(String id) {
            this.id = id;
        }
    }

    DirectPlayback(Context context, OkHttpClient http, DnsCache dns,
                   String defaultUserAgent, Listener listener) {
        this.context = context;
        this.http = http;
        this.dns = dns;
        this.defaultUserAgent = defaultUserAgent;
        this.listener = listener;
        this.recovery = new PlaybackRecovery(
            SystemClock::elapsedRealtime,
            new PlaybackRecovery.Scheduler() {
                // The task itself is the token, so cancel can remove exactly that callback.
                @Override public Object post(Runnable task, long delayMs) {
                    main.postDelayed(task, delayMs);
                    return task;
                }
                @Override public void cancel(Object token) {
                    main.removeCallbacks((Runnable) token);
                }
            },
            new PlaybackRecovery.Host() {
                @Override public void restart() { start(); }
                // A stall that fires after stop or release is ignored.
                @Override public void stalled() {
                    if (player == null || stream == null) {
                        return;
                    }
                    fail("stall", "The stream stopped sending video");
                }
            },
            message -> Log.i(TAG, message)
        );
    }

    ExoPlayer create(int audioOffset, int passthrough) {
        // Only one player exists at a time; this also releases recovery's pending work.
        release();

        /*
         * The start buffer is the requested offset; the rebuffer target
         * is twice that, at least 2.5 s, and the minimum buffer at
         * least 15 s.
         */
        int buffer = Math.max(2_500, audioOffset * 2);
        // Arguments are minimum, maximum, start and rebuffer targets. With an offset of 1_000 ms
        // that gives 15_000, 50_000, 1_000 and 2_500; with 10_000 it gives 20_000, 50_000, 10_000
        // and 20_000. The minimum must stay at or below the 50 s maximum, which holds for offsets
        // up to 25 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                Math.max(15_000, buffer), 50_000, audioOffset, buffer
            )
            .build();

        /*
         * The video renderer re-sorts the decoders so hardware is tried
         * before software.
         */
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context) {
            @Override
            protected AudioSink buildAudioSink(
                    Context unusedContext, boolean enableFloat,
                    boolean enableAudioTrackPlaybackParams) {
                /*
                 * Every sink comes wrapped, because the delay only works
                 * by moving the reported position.
                 */
                AudioSink base;
                if (passthrough == PASSTHROUGH_AUTO) {
                    base = super.buildAudioSink(
                        unusedContext, enableFloat, enableAudioTrackPlaybackParams
                    );
                } else {
                        base = new DefaultAudioSink.Builder()
                            .setAudioCapabilities(
                                passthrough == PASSTHROUGH_ALWAYS
                                    ? SURROUND
                                    : AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
                            )
                            .setEnableFloatOutput(enableFloat)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .build();
                }
                // A null base stays null rather than being wrapped.
                return base == null ? null : new DelayedAudioSink(base);
            }

            @Override
            protected void buildVideoRenderers(
                    Context unusedContext, int extensionRendererMode,
                    MediaCodecSelector mediaCodecSelector,
                    boolean enableDecoderFallback, Handler unusedEventHandler,
                    VideoRendererEventListener eventListener,
                    long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
                // Mirrors the default video renderer's settings, only swapping in the class that
                // reorders decoders.
                out.add(new HardwareFirstVideoRenderer(
                    new MediaCodecVideoRenderer.Builder(unusedContext)
                        .setCodecAdapterFactory(getCodecAdapterFactory())
                        .setMediaCodecSelector(mediaCodecSelector)
                        .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
                        .setEnableDecoderFallback(enableDecoderFallback)
                        .setEventHandler(unusedEventHandler)
                        .setEventListener(eventListener)
                        .setMaxDroppedFramesToNotify(50)
                ));
            }
        }.setEnableDecoderFallback(true);

        /* Live playback always stays at normal speed. */
        DefaultLivePlaybackSpeedControl speedControl =
            new DefaultLivePlaybackSpeedControl.Builder()
                .setFallbackMinPlaybackSpeed(1.0f)
                .setFallbackMaxPlaybackSpeed(1.0f)
                .build();

        player = new ExoPlayer.Builder(context, renderers)
            .setLoadControl(loadControl)
            .setLivePlaybackSpeedControl(speedControl)
            .build();
        player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoDecoderInitialized(
                    EventTime eventTime, String decoderName,
                    long initializedTimestampMs, long initializationDurationMs) {
                videoDecoder = decoderName;
            }
        });
        /*
         * Frame arrivals, for frame-rate matching. The callback runs on
         * the playback thread, main gets the verdict.
         */
        player.setVideoFrameMetadataListener(
            (presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
                // Read the volatile once, so the checks and the clear below all see the same
                // segment even if main replaces it meanwhile.
                Probing segment = probing;
                if (segment == null) {
                    return;
                }
                /*
                 * What the stream declares is trusted first; only an
                 * undeclared rate gets measured from the timestamps.
                 */
                float measured = FrameRateMatch.snap(format.frameRate);
                // Written as a negated comparison so that NaN, zero and negative rates all fall
                // through to the measurement.
                if (!(measured > 0f)) {
                    measured = segment.probe.add(presentationTimeUs);
                }
                // A negative result means no verdict yet; the segment stays in place and collects
                // the next frame.
                if (measured < 0f) {
                    return;
                }
                // Only the segment just measured is cleared; a new one set by play or resume in
                // the meantime is kept.
                PROBING.compareAndSet(DirectPlayback.this, segment, null);
                String id = segment.id;
                float fps = measured;
                main.post(() -> {
                    // The post may arrive after another stream has started; a rate for an older id
                    // is dropped.
                    if (stream == null || !stream.id.equals(id)) return;
                    frameRate = fps;
                    if (frameRateListener != null) {
                        frameRateListener.frameRate(id, fps);
                    }
                });
            }
        );
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                recovery.stateChanged(state);
                if (state == Player.STATE_READY) {
                    // The wanted speed depends on whether the stream is VOD, so it is reapplied
                    // once the player is ready; an equal speed is left alone.
                    if (player.getPlaybackParameters().speed != wantedSpeed()) {
                        player.setPlaybackParameters(
                            new PlaybackParameters(wantedSpeed())
                        );
                    }
                    report("playing", "");
                } else if (state == Player.STATE_BUFFERING) {
                    /*
                     * While starting or reconnecting the status already
                     * says so and stays as it is.
                     */
                    if (!status.equals("starting") && !status.equals("reconnecting")) {
                        report("buffering", "");
                    }
                } else if (state == Player.STATE_ENDED && stream != null) {
                    if (stream.vod) {
                        /* A finished film isn't a dead stream. */
                        recovery.finished();
                        report("ended", "");
                    } else {
                        fail("ended", "The provider closed the stream");
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                recovery.playingChanged(isPlaying);
                // Only checked when playback begins; with a video track selected, progress comes
                // from onRenderedFirstFrame instead.
                if (isPlaying && !player.getCurrentTracks().isTypeSelected(
                        C.TRACK_TYPE_VIDEO)) {
                    /* Without video no frame is rendered, so playing counts as progress. */
                    recovery.progressed();
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (tracksListener != null) {
                    tracksListener.run();
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                recovery.progressed();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.w(TAG, "Playback failed: " + error.getErrorCodeName(), error);
                if (stream == null) return;

                /* Fallen behind the live window: jump back to the live edge. */
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // After an error the player is idle, so prepare is needed to load again; this
                    // path doesn't count as a failure with recovery.
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                /*
                 * Progressive sniffing is a guess about a URL's shape, so
                 * a container the extractors can't read is re-read as a
                 * playlist.
                 */
                if (!stream.hls && (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)) {
                    // asHls sets hls to true, so the fallback happens once per stream; a second
                    // container error reaches fail below.
                    stream = stream.asHls();
                    start();
                    return;
                }
                fail("error", reason(error));
            }
        });
        return player;
    }

    /** A player like {@link #create}, without audio focus and muted. */
    ExoPlayer createSecondary(int audioOffset, int audioPassthrough) {
        // This goes through create, so the muted player replaces whatever player() returned before
        // and receives every stream started afterwards.
        ExoPlayer secondary = create(audioOffset, audioPassthrough);
        secondary.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ false);
        secondary.setVolume(0f);
        return secondary;
    }

    /** Turns the player's sound on or off. */
    void setSound(boolean on) {
        // Does nothing before create or after release.
        if (player != null) player.setVolume(on ? 1f : 0f);
    }

    ExoPlayer player() { return player; }

    Stream stream() { return stream; }

    String status() { return status; }

    String videoDecoder() { return videoDecoder; }

    int reconnects() { return reconnects; }

    float frameRate() { return frameRate; }

    void setFrameRateListener(FrameRateListener listener) { frameRateListener = listener; }

    /** Run whenever the player's tracks change. */
    void setTracksListener(Runnable listener) { tracksListener = listener; }

    /** Shifts the audio sink's reported position, in ms. */
    void setAudioDelayMs(int delayMs) { audioDelayUs = delayMs * 1_000L; }

    /* ---------- speed ---------- */

    void setSpeed(float value) {
        recovery.setSpeed(value);
        // Recovery keeps the speed for every stream, but it is applied only to VOD; live stays at
        // 1.0.
        if (player != null && stream != null && stream.vod) {
            player.setPlaybackParameters(new PlaybackParameters(recovery.speed()));
        }
    }

    float speed() {
        return wantedSpeed();
    }

    private float wantedSpeed() {
        // Live, and no stream at all, always play at normal speed.
        return stream == null || !stream.vod ? 1.0f : recovery.speed();
    }

    /* ---------- transport ---------- */

    void setPlaying(boolean playing) {
        recovery.setPlayWhenReady(playing);
        if (player != null) {
            player.setPlayWhenReady(playing);
        }
    }

    boolean playing() {
        return recovery.playWhenReady();
    }

    void play(Stream stream) {
        play(stream, 0);
    }

    /** Starts a stream, from a position when it is VOD. */
    void play(Stream stream, long startMs) {
        // The stream must be set before start, which returns early without one.
        this.stream = stream;
        reconnects = 0;
        recovery.select(stream.vod, startMs);
        frameRate = 0;
        // A fresh segment restarts frame-rate measurement for the new stream.
        probing = new Probing(stream.id);
        report("starting", "");
        start();
    }

    /**
     * Re-opens the stream already selected at a position, keeping the
     * reconnect count; any other stream is played afresh.
     */
    void resume(Stream stream, long startMs) {
        // Only the same id of the same kind keeps the reconnect count; anything else resets it
        // through play.
        if (this.stream != null && this.stream.id.equals(stream.id)
                && this.stream.vod == stream.vod) {
            this.stream = stream;
            recovery.resume(stream.vod, startMs);
            frameRate = 0;
            probing = new Probing(stream.id);
            report("starting", "");
            start();
        } else {
            play(stream, startMs);
        }
    }

    void stop() {
        recovery.stop();
        // Cleared first, so pending link results, stalls and error callbacks for the old stream
        // find none and do nothing.
        stream = null;
        if (player != null) {
            player.stop();
        }
        report("stopped", "");
    }

    /** The viewer asked: try again now. */
    void retryNow() {
        retryNow("viewer");
    }

    void networkAvailable() {
        retryNow("network");
    }

    private void retryNow(String reason) {
        if (stream == null || player == null) {
            return;
        }
        // Recovery is told whether the player is idle, i.e. whether it has stopped after an error.
        recovery.retryNow(reason, player.getPlaybackState() == Player.STATE_IDLE);
    }

    void release() {
        recovery.release();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /* ---------- opening ---------- */

    private void start() {
        // Both may be gone when a delayed restart from recovery runs.
        if (player == null || stream == null) return;
        recovery.attemptStarting();
        if (stream.link == null) {
            begin(stream.url);
            return;
        }
        Stream requested = stream;
        // The executor has one thread and an unbounded queue, so resolves run in order. The check
        // on main compares by identity: a fallback, a refreshed archive stream, a new play or stop
        // all replace the object, so the outcome of an older resolve is dropped.
        links.execute(() -> {
            String url;
            try {
                url = requested.link.resolve();
            } catch (IOException | RuntimeException error) {
                // An exception without a message still gets a readable reason.
                String detail = error.getMessage();
                if (detail == null || detail.isEmpty()) {
                    detail = "The portal didn't give an address";
                }
                String message = detail;
                main.post(() -> {
                    /* Someone may have pressed stop meanwhile. */
                    if (stream == requested && player != null) fail("link", message);
                });
                return;
            }
            main.post(() -> {
                if (stream == requested && player != null) begin(url);
            });
        });
    }

    private void begin(String url) {
        OkHttpDataSource.Factory data = new OkHttpDataSource.Factory(http)
            .setUserAgent(stream.userAgent == null || stream.userAgent.isEmpty()
                ? defaultUserAgent : stream.userAgent);
        if (stream.referer != null && !stream.referer.isEmpty()) {
            data.setDefaultRequestProperties(
                Collections.singletonMap("Referer", stream.referer)
            );
        }

        /* Each load is retried at least three times before an error surfaces. */
        DefaultLoadErrorHandlingPolicy loadPolicy = new DefaultLoadErrorHandlingPolicy(3);
        BaseMediaSource source;
        MediaItem.Builder media = new MediaItem.Builder().setUri(url);
        // The resolved address is checked too, since a link may answer with a playlist even when
        // the stream wasn't marked HLS.
        if (stream.hls || Stream.looksHls(url)) {
            media.setMimeType(MimeTypes.APPLICATION_M3U8);
            /* Live streams play at normal speed instead of chasing the edge. */
            if (!stream.vod) {
                media.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(1.0f).setMaxPlaybackSpeed(1.0f).build());
            }
            source = new HlsMediaSource.Factory(data)
                .setAllowChunklessPreparation(true)
                .setLoadErrorHandlingPolicy(loadPolicy)
                .createMediaSource(media.build());
        } else {
            DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
            source = new ProgressiveMediaSource.Factory(data, extractors)
                .setLoadErrorHandlingPolicy(loadPolicy)
                .createMediaSource(media.build());
        }
        /* VOD restarts from the position recovery kept. */
        long resumeAt = recovery.resumeAt();
        // Zero or less starts at the default position, which for live is the live edge.
        if (stream.vod && resumeAt > 0) {
            player.setMediaSource(source, resumeAt);
        } else {
            player.setMediaSource(source);
        }
        player.setPlaybackParameters(new PlaybackParameters(wantedSpeed()));
        player.prepare();
        // The wanted play state comes from recovery, so a paused viewer stays paused across
        // retries.
        player.setPlayWhenReady(recovery.playWhenReady());
    }

    private void fail(String event, String reason) {
        Stream stream = this.stream;
        if (stream == null) return;

        /* Archive streams can be re-created from a position for the retry. */
        PlaybackRecovery.Archive resume = stream.resume == null ? null : positionMs -> {
            // When the archive re-creates the stream, this.stream is replaced, so the next start
            // opens the refreshed one.
            Stream refreshed = stream.resume.from(positionMs);
            if (refreshed == null) return false;
            this.stream = refreshed;
            return true;
        };
        /* VOD retries continue from the current content position. */
        long failedAt = stream.vod && player != null
            ? player.getCurrentPosition()
            : 0;
        // On a negative answer nothing below runs: the host stays cached, reconnects is unchanged
        // and no status is reported.
        if (recovery.failed(event, failedAt, resume) < 0) {
            return;
        }

        /* The next attempt looks the host up again. */
        HttpUrl url = HttpUrl.parse(stream.url);
        if (url != null) {
            dns.forget(url.host());
        }
        reconnects++;

        /*
         * The first failure shows as buffering; later ones as
         * reconnecting, with the reason.
         */
        int failures = recovery.failures();
        // With one failure so far the status is buffering with an empty reason; from the second on
        // it is reconnecting with this reason.
        report(failures > 1 ? "reconnecting" : "buffering",
            failures > 1 ? reason : "");
    }

    private void report(String state, String reason) {
        status = state;
        listener.state(state, reason);
    }

    /** A plain answer for whatever the stream died of. */
    static String reason(PlaybackException error) {
        // The whole cause chain is searched, so an HTTP status anywhere in it wins over the
        // generic error code.
        Throwable cause = error;
        while (cause != null) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                if (code == 401 || code == 403) {
                    return "The provider refused this channel (" + code + ")";
                }
                if (code == 404 || code == 410) {
                    return "This channel is offline at the provider (" + code + ")";
                }
                if (code == 429 || code == 458 || code == 509) {
                    return "The provider says this account has too many streams open (" + code + ")";
                }
                return "The provider answered with an error (" + code + ")";
            }
            cause = cause.getCause();
        }
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                return "Can't reach the provider";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return "The provider is not responding";
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                return "This TV can't decode this channel's video";
            default:
                return "The stream was interrupted";
        }
    }

    /**
     * Puts hardware decoders that can take the stream first, keeping
     * every other decoder after them.
     */
    static final class HardwareFirstVideoRenderer extends MediaCodecVideoRenderer {
        HardwareFirstVideoRenderer(MediaCodecVideoRenderer.Builder builder) {
            super(builder);
        }

        @Override
        protected List<MediaCodecInfo> getDecoderInfos(
                MediaCodecSelector selector, Format format, boolean requiresSecureDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            List<MediaCodecInfo> infos = super.getDecoderInfos(
                selector, format, requiresSecureDecoder
            );
            List<MediaCodecInfo> ordered = DecoderOrder.preferFirst(
                infos, codec -> hardwareFor(codec, format)
            );
            // Logged only when the reordering changed which decoder is tried first.
            if (!infos.isEmpty() && ordered.get(0) != infos.get(0)) {
                Log.i(TAG, "Using hardware decoder " + ordered.get(0).name
                    + " instead of " + infos.get(0).name);
            }
            return ordered;
        }

        private static boolean hardwareFor(MediaCodecInfo codec, Format format) {
            // A codec must report hardware acceleration and not be software-only.
            if (!codec.hardwareAccelerated || codec.softwareOnly) {
                return false;
            }
            /*
             * A codec that reports no capabilities counts as capable —
             * only a size it rejects in both orientations disqualifies.
             */
            if (format.width > 0 && format.height > 0 && codec.capabilities != null) {
                android.media.MediaCodecInfo.VideoCapabilities video =
                    codec.capabilities.getVideoCapabilities();
                // A size accepted in either orientation counts, so rotated video isn't excluded.
                if (video != null && !video.isSizeSupported(format.width, format.height)
                        && !video.isSizeSupported(format.height, format.width)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Shifts the sink's reported position by the audio delay, never
     * below zero.
     */
    private final class DelayedAudioSink extends ForwardingAudioSink {
        DelayedAudioSink(AudioSink sink) {
            super(sink);
        }

        /**
         * The delay is read on every call, so a change from setAudioDelayMs applies at once
         * without rebuilding the sink.
         */
        @Override
        public long getCurrentPositionUs(boolean sourceEnded) {
            long position = super.getCurrentPositionUs(sourceEnded);
            // The sentinel passes through unchanged; adding the delay to it would make it look
            // like a real position.
            if (position == AudioSink.CURRENT_POSITION_NOT_SET) return position;
            // A negative delay can pull the position below zero, so it is clamped there: with a
            // delay of -200 ms a raw 150_000 µs reports 0, while +200 ms turns the same 150_000 µs
            // into 350_000.
            return Math.max(0, position + audioDelayUs);
        }
    }
}
