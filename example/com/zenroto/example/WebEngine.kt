package com.zenroto.example

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * A plain stand-in for the web engine behind WebView, which Robolectric does not have. It runs no
 * JavaScript: the page's tags are dropped, block tags start a new line, text wraps at whole words
 * at the view's width in one font, and an <img> is a solid box of its width and height attributes.
 * The receipt renderer's readiness and measuring scripts are answered from that layout.
 */
@Implements(WebView::class)
class PlainWebEngine : ShadowWebView() {
  @RealObject
  private lateinit var real: WebView
  private val main = Handler(Looper.getMainLooper())
  private val paint = Paint().apply { color = Color.BLACK; textSize = 22f }
  private var html = ""
  private var ready = false

  /** One line of the layout: its text, or null for an image, and its box. */
  private class Line(val text: String?, val box: Rect, val logo: Boolean = false)

  @Implementation
  override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    html = data
    ready = false
    main.post { webViewClient?.onPageFinished(real, baseUrl) }
  }

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    when {
      // One pass decodes the images, the next resolves the promise that sets receiptReady.
      "receiptReady = true" in script -> main.post { main.post { ready = true } }
      "getElementById('receipt')" in script -> main.post { callback?.onReceiveValue(measure()) }
    }
  }

  @Implementation
  protected fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
    main.post { callback.onComplete(requestId) }
  }

  @Implementation
  protected fun onDraw(canvas: Canvas) {
    for (line in layout()) {
      if (line.text == null) canvas.drawRect(line.box, paint) else canvas.drawText(line.text, 0f, line.box.top - paint.ascent(), paint)
    }
  }

  /** What the measuring script returns: null where getElementById('receipt') finds nothing and the script throws. */
  private fun measure(): String {
    if (!Regex("""id\s*=\s*["']?receipt\b""").containsMatchIn(html)) return "null"
    val lines = layout()
    val artwork = lines.filter { it.logo }.map { JSONArray(listOf(it.box.left, it.box.top, it.box.right, it.box.bottom)) }
    return JSONObject().put("height", if (ready) lines.lastOrNull()?.box?.bottom ?: 0 else 0).put("artwork", JSONArray(artwork)).toString()
  }

  private fun layout(): List<Line> {
    val lines = mutableListOf<Line>()
    val lineHeight = paint.fontSpacing.toInt()
    var y = 0
    var text = ""
    fun flush() {
      if (text.isNotEmpty()) lines += Line(text, Rect(0, y, real.measuredWidth, y + lineHeight)).also { y += lineHeight }
      text = ""
    }
    val open = ArrayDeque<Pair<String, Boolean>>()
    val page = html.replace(Regex("<(style|script|head)\\b.*?</\\1\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")
    for (token in Regex("<[^>]*>|[^<]+").findAll(page).map { it.value }) {
      if (!token.startsWith("<")) {
        val words = token.replace("&nbsp;", "\u00a0").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").split(Regex("\\s+"))
        for (word in words.filter { it.isNotEmpty() }) {
          val joined = if (text.isEmpty()) word else "$text $word"
          if (text.isNotEmpty() && paint.measureText(joined) > real.measuredWidth) flush().also { text = word } else text = joined
        }
        continue
      }
      val name = Regex("^</?\\s*([a-zA-Z0-9]+)").find(token)?.groupValues?.get(1)?.lowercase() ?: continue
      if (name in setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "tr", "br", "img")) flush()
      fun attribute(key: String) = Regex("""\b$key\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""").find(token)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
      when {
        name == "img" -> {
          val box = Rect(0, y, attribute("width")?.toIntOrNull() ?: 0, y + (attribute("height")?.toIntOrNull() ?: 0))
          lines += Line(null, box, open.any { it.second }).also { y = box.bottom }
        }
        token.startsWith("</") -> while (open.isNotEmpty() && open.removeLast().first != name) {}
        name != "br" && !token.endsWith("/>") -> open.addLast(name to (attribute("class")?.split(Regex("\\s+"))?.contains("logo") == true))
      }
    }
    flush()
    return lines
  }
}
