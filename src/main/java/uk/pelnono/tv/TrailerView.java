package uk.pelnono.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Plays a trailer inside the player.
 *
 * The player is YouTube's own iframe player inside a WebView. The embed
 * is loaded under a fixed origin, which is what YouTube checks to tell
 * who is embedding the video.
 */
final class TrailerView extends FrameLayout {

  /** The embedder origin. */
  static final String HOST = "https://forge-tv.example";

  /**
   * A player that will not start looks like the app has locked up.
   * After this long without the player reporting ready, the trailer is
   * reported unavailable instead.
   */
  private static final long START_TIMEOUT_MS = 15_000;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Runs on the main looper through fail(), which does nothing once the player is already closed,
   * so a late timeout is harmless.
   */
  private final Runnable startTimeout = () -> fail("the player never started");

  private WebView web;
  private boolean open;
  private Listener listener;

  TrailerView(Context context) {
    super(context);
    setBackgroundColor(0xFF000000);
    // 200 is scaled by screen density, so at density 2.0 the elevation is 400 px, which lifts the
    // player above the views it covers.
    setElevation(200 * context.getResources().getDisplayMetrics().density);
    // A clickable view consumes touches, so taps on the player do not reach the screen underneath.
    setClickable(true);
    setVisibility(GONE);
  }

  /** Creates the WebView lazily, on first use. */
  private boolean ensureWeb() {
    if (web != null) return true;
    try {
      WebView w = new WebView(getContext());
      w.setBackgroundColor(0xFF000000);
      // Focus stays with the app, so remote keys reach the app and play/pause goes through
      // toggle().
      w.setFocusable(false);

      WebSettings s = w.getSettings();
      s.setJavaScriptEnabled(true);
      // The trailer plays the instant the player appears.
      s.setMediaPlaybackRequiresUserGesture(false);
      s.setDomStorageEnabled(true);

      w.setWebChromeClient(new WebChromeClient());
      w.setWebViewClient(new WebViewClient() {
        @Override public void onReceivedError(WebView view, WebResourceRequest req,
                                              WebResourceError err) {
          // Only the page itself or the YouTube API failing counts.
          if (!req.isForMainFrame() && !req.getUrl().toString().contains("iframe_api"))
              return;
          // fail() runs on the main thread, and only the first error counts: after it, open is
          // false and later errors do nothing.
          main.post(() -> fail("no connection to YouTube"));
        }
      });
      // The page script calls this object as Forge.ready(), Forge.ended() and Forge.failed(), so
      // the name must match page().
      w.addJavascriptInterface(new Bridge(), "Forge");

      addView(w, new LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      web = w;
      return true;
    } catch (RuntimeException e) {
      // No usable WebView. The caller is told the trailer is unavailable
      // rather than failing silently.
      return false;
    }
  }

  boolean showing() { return open; }

  void play(String youtubeId, Listener cb) {
    if (!ensureWeb()) {
      if (cb != null) cb.unavailable("no WebView on this TV");
      return;
    }
    this.listener = cb;
    this.open = true;
    setVisibility(VISIBLE);
    bringToFront();
    // Cancelling first means a second play() restarts the 15 s window instead of leaving an older
    // timer to fire early.
    main.removeCallbacks(startTimeout);
    main.postDelayed(startTimeout, START_TIMEOUT_MS);
    // The base URL gives the page the HOST origin, which must match the origin passed to the
    // player in page().
    web.loadDataWithBaseURL(HOST + "/", page(youtubeId), "text/html", "utf-8", null);
  }

  /** Play/pause from the remote. */
  boolean toggle() {
    if (web != null) web.evaluateJavascript("forgeToggle()", null);
    return true;
  }

  /** Hides the player and tells the listener it closed. */
  void close() {
    // While open is true, web is set, because play() sets open only after ensureWeb() succeeds and
    // release() clears both.
    if (!open) return;
    open = false;
    main.removeCallbacks(startTimeout);
    setVisibility(GONE);
    web.loadUrl("about:blank");
    // The listener is cleared before the callback, so a callback that calls play() keeps its new
    // listener.
    Listener cb = listener;
    listener = null;
    if (cb != null) cb.closed();
  }

  /** Tears down and reports why, so the caller can say instead of nothing. */
  private void fail(String reason) {
    if (!open) return;
    open = false;
    main.removeCallbacks(startTimeout);
    setVisibility(GONE);
    web.loadUrl("about:blank");
    Listener cb = listener;
    listener = null;
    if (cb != null) cb.unavailable(reason);
  }

  /** Activity teardown: the WebView must not outlive the activity. */
  void release() {
    // No listener is called here, unlike close() and fail().
    open = false;
    main.removeCallbacks(startTimeout);
    if (web != null) {
      web.destroy();
      web = null;
    }
  }

  static interface Listener {
    void closed();
    void unavailable(String reason);
  }

  private final class Bridge {
    @JavascriptInterface
    public void ready() {
      // JavaScript interface methods run off the main thread, so every bridge call is posted to
      // it. ready() only cancels the start timeout.
      main.post(() -> main.removeCallbacks(startTimeout));
    }

    @JavascriptInterface
    public void ended() {
      main.post(TrailerView.this::close);
    }

    @JavascriptInterface
    public void failed(int code) {
      main.post(() -> fail(reason(code)));
    }
  }

  /**
   * What YouTube's error numbers mean to somebody holding a remote.
   * 101 and 150 share a message: both mean the owner opted out of
   * embedding.
   */
  static String reason(int code) {
    switch (code) {
      case 150:
      case 101: return "the owner blocks playing it outside YouTube";
      case 153: return "YouTube would not accept this app as the embedder";
      case 100: return "the video is gone or private";
      case 2:   return "YouTube rejected the video id";
      case 5:   return "YouTube's player hit an error";
      default:  return "YouTube error " + code;
    }
  }

  static String page(String id) {
    // Only video id characters may reach the script.
    String safeId = String.valueOf(id).replaceAll("[^A-Za-z0-9_-]", "");
    // The ids 'p' and pl, forgeToggle, and the player states 0 (ended) and 1 (playing) tie the
    // script to the bridge and to toggle().
    return "<!doctype html><html><head>"
      + "<meta name=referrer content=origin>"
      + "<meta name=viewport content='width=device-width,initial-scale=1'>"
      + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}"
      + "#p{position:fixed;inset:0;width:100%;height:100%}</style></head><body>"
      + "<div id=p></div>"
      + "<script src='https://www.youtube.com/iframe_api'></script>"
      + "<script>var pl;"
      + "function onYouTubeIframeAPIReady(){"
      + "pl=new YT.Player('p',{videoId:'" + safeId + "',playerVars:{"
      + "autoplay:1,controls:0,rel:0,playsinline:1,fs:0,"
      + "iv_load_policy:3,modestbranding:1,"
      + "origin:'" + HOST + "'},"
      + "events:{onReady:function(e){Forge.ready();e.target.playVideo()},"
      + "onStateChange:function(e){if(e.data===0)Forge.ended()},"
      + "onError:function(e){Forge.failed(e.data)}}})}"
      + "function forgeToggle(){if(!pl)return;"
      + "pl.getPlayerState()===1?pl.pauseVideo():pl.playVideo()}"
      + "</script></body></html>";
  }
}
