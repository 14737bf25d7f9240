/*
 * Turns receipt HTML into a white-backed bitmap at the printer's dot width. It loads the HTML into
 * an offscreen WebView on the main looper while the calling thread blocks on a latch. When the
 * page finishes loading, a script marks the page ready once fonts and images settle, and
 * completeWhenReady polls for that. It then resizes the view to the measured height and draws it
 * after a visual-state callback. finish runs once only, tears down the WebView and releases the
 * caller, which gets the bitmap plus logo image bounds.
 */
package expo.modules.airposusbprinter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

private const val HTML_LIMIT = 1_500_000
internal const val HEIGHT_LIMIT = 20_000
private const val RENDER_TIMEOUT_MS = 15_000L

object HtmlReceiptRenderer {
  data class Rendered(val bitmap: Bitmap, val artwork: List<Rect>)

  fun render(html: String, paper: Int, context: Context): Rendered {
    /**
     * Only 58 and 80 mm paper are accepted; 80 maps to 576 dots wide, 58 to 384.
     */
    require(paper == 58 || paper == 80)
    require(html.length in 1..HTML_LIMIT) {
      "Receipt HTML exceeds the render limit."
    }
    /**
     * The WebView work is posted to the main looper, so waiting on the latch from that same thread
     * could never let it run.
     */
    check(Looper.myLooper() != Looper.getMainLooper()) {
      "Receipt rendering must run off the UI thread."
    }
    val width = if (paper == 80) 576 else 384
    val mainHandler = Handler(Looper.getMainLooper())
    val completed = CountDownLatch(1)
    /**
     * Whichever of success, failure or timeout calls finish first wins; later calls return at once
     * and leave the result untouched.
     */
    val finished = AtomicBoolean(false)
    /**
     * These are written on the main thread and read by the caller only after await returns, which
     * the latch countdown orders.
     */
    var output: Bitmap? = null
    var regions: List<Rect> = emptyList()
    var failure: Throwable? = null
    var web: WebView? = null

    fun finish(error: Throwable? = null) {
      if (!finished.compareAndSet(false, true)) return
      failure = error
      web?.stopLoading()
      web?.destroy()
      web = null
      completed.countDown()
    }

    fun completeWhenReady(view: WebView) {
      if (finished.get()) return
      view.evaluateJavascript("""
        (() => ({height: window.receiptReady ? Math.ceil(document.getElementById('receipt').getBoundingClientRect().height) : 0,
          artwork: Array.from(document.querySelectorAll('.logo img')).map(image => {
            const r = image.getBoundingClientRect(); return [Math.floor(r.left), Math.floor(r.top), Math.ceil(r.right), Math.ceil(r.bottom)];
          })}))()
      """.trimIndent()) { value ->
        if (finished.get()) return@evaluateJavascript
        runCatching {
          val result = JSONObject(value)
          val height = result.getInt("height")
          val areas = result.getJSONArray("artwork")
          // Replaced on every poll, so the bounds returned come from the poll that finished.
          regions = List(areas.length()) { index ->
            val area = areas.getJSONArray(index)
            Rect(area.getInt(0), area.getInt(1), area.getInt(2), area.getInt(3))
          }
          // Height 0 means receiptReady is not set yet; re-poll every 50 ms until it is or the
          // timeout fires.
          if (height == 0) {
            mainHandler.postDelayed({ completeWhenReady(view) }, 50)
            return@runCatching
          }
          require(height in 1..HEIGHT_LIMIT) { "Receipt exceeds the printable height." }
          // Sizing the view to the exact document height lets one draw cover the whole receipt.
          view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
          )
          view.layout(0, 0, width, height)

          val callback = object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) {
              if (finished.get()) return
              val bitmap = runCatching {
                // At 80 mm and the 20,000 height limit this is 576 × 20,000 × 4 = 46,080,000
                // bytes, so allocation failure is caught and reported.
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
              }.getOrElse {
                finish(it)
                return
              }
              runCatching {
                Canvas(bitmap).apply {
                  drawColor(Color.WHITE)
                  view.draw(this)
                }
                output = bitmap
                finish()
              }.onFailure {
                // The bitmap never reaches output, so its pixels are freed here.
                bitmap.recycle()
                finish(it)
              }
            }
          }
          // Drawing waits until the resized layout has actually been rendered.
          view.postVisualStateCallback(1, callback)
        }.onFailure { finish(it) }
      }
    }

    fun create() {
      runCatching {
        // Draw the whole document, not only the visible part.
        WebView.enableSlowWholeDocumentDraw()
        val view = WebView(context).also { web = it }
        view.setBackgroundColor(Color.WHITE)
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        view.settings.apply {
          // Script is needed for the readiness check, while file, content and DOM storage access
          // stay off.
          javaScriptEnabled = true
          allowFileAccess = false
          allowContentAccess = false
          domStorageEnabled = false
          textZoom = 100
          useWideViewPort = true
          loadWithOverviewMode = false
        }
        view.setInitialScale(100)
        // A one-pixel-tall layout at the final width makes the page lay out at printer width
        // before its height is known.
        view.measure(
          View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, width, 1)
        view.webViewClient = object : WebViewClient() {
          override fun onPageFinished(view: WebView, url: String) {
            if (finished.get()) return
            // Images that fail to decode resolve to null, so one broken image still lets the
            // receipt become ready.
            view.evaluateJavascript("""
              Promise.all([document.fonts.ready, ...Array.from(document.images).map(image =>
                image.decode().catch(() => null))]).then(() => { window.receiptReady = true; });
            """.trimIndent(), null)
            completeWhenReady(view)
          }
        }
        // The document is loaded under an unresolvable base URL.
        view.loadDataWithBaseURL("https://receipt.invalid/", html, "text/html", "UTF-8", null)
      }.onFailure { finish(it) }
    }

    mainHandler.post(::create)
    /**
     * This fires 3 s before the latch wait ends, at 12 s against 15 s, so the WebView is destroyed
     * and a clear error is returned in time.
     */
    mainHandler.postDelayed({
      finish(IllegalStateException("Receipt rendering timed out. No paper was sent."))
    }, RENDER_TIMEOUT_MS - 3_000)
    if (!completed.await(RENDER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
      error("Receipt renderer did not respond.")
    }
    failure?.let { throw IllegalStateException(it.message ?: "Receipt rendering failed", it) }
    /**
     * On success, finish is called only after output is set.
     */
    return Rendered(requireNotNull(output), regions)
  }
}
