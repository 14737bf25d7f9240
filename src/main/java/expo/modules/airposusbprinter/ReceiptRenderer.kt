/*
 * Turns a JSON array of receipt rows into a byte list for a raster printer. The first pass of
 * encode works out each row's left edge, wrapped lines, paint, top and height, and adds them up to
 * find the total height. The second pass draws every row onto a white bitmap of that height, and
 * encodeBitmap packs it into 1-bit rows. The layout pass must finish before drawing because the
 * bitmap height depends on it. The only state shared between rows is the open box top, which links
 * a boxStart row to a later boxEnd row.
 */
package expo.modules.airposusbprinter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal object ReceiptRenderer {
  fun encode(json: String, paper: Int, cut: Boolean, context: Context): List<Int> {
    // Only these two paper values are accepted, and any other value throws before the JSON is
    // parsed.
    require(paper == 58 || paper == 80)
    require(json.length <= 250_000)
    val rows = JSONArray(json)
    // An empty array is rejected, as is any array of more than 501 rows.
    require(rows.length() in 1..501)
    val width = if (paper == 80) 576 else 384
    val margin = 20f
    val rendered = ArrayList<Row>()
    // y is the top of the next row, starting below a 26-pixel top margin.
    var y = 26f
    for (index in 0 until rows.length()) {
      val row = rows.getJSONObject(index)
      // imageUrl takes precedence over the brand icon when a row has both.
      val image = when {
        row.has("imageUrl") -> logo(row.getString("imageUrl"))
        row.optString("icon") == "brand" ->
          BitmapFactory.decodeResource(context.resources, R.drawable.receipt_brand)
        else -> null
      }
      // A row whose image could not be fetched or decoded is dropped and takes up no height.
      if (row.has("imageUrl") && image == null) continue
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        // The size defaults to 30 for tall rows and 23 otherwise, then is clamped, so a size of 60
        // draws at 48.
        textSize = (row.optDouble("size", if (row.optBoolean("tall")) 30.0 else 23.0).toFloat())
          .coerceIn(14f, 48f)
        typeface = Typeface.create("sans-serif", if (row.optBoolean("bold")) Typeface.BOLD else Typeface.NORMAL)
      }
      val text = row.optString("text", "")
      val right = row.optString("right", "")
      require(text.length <= 4_000 && right.length <= 1_000)
      val depth = row.optInt("depth", if (row.optBoolean("indent")) 1 else 0).coerceIn(0, 8)
      val padding = row.optDouble("padding", 0.0).toFloat().coerceIn(0f, 24f)
      // For example, on 80 paper with depth 2, no padding and a star icon, left is 20+84+36=140,
      // rightX is 556 and textWidth is 416.
      val left = margin + padding + depth * (if (paper == 80) 42 else 26) +
        (if (row.optString("icon") == "star") 36 else if (row.optBoolean("schedule")) 76 else 0)
      val rightX = width - margin - padding
      val textWidth = rightX - left
      // On 58 paper with depth 8, padding 24 and schedule, left is 328 and rightX is 340, so
      // textWidth is 12 and this throws.
      require(textWidth >= 30f) { "Nested options exceed the paper width." }
      // The right column is capped at 57% of the text width, and the left column also gives up a
      // 16-pixel gap. Schedule rows wrap both texts at full width because they stack them
      // vertically.
      val rightWidth = if (right.isEmpty()) 0f else paint.measureText(right).coerceAtMost(textWidth * 0.57f)
      val leftLines = wrap(text, paint, if (row.optBoolean("schedule")) textWidth else textWidth - if (right.isEmpty()) 0f else rightWidth + 16)
      val rightLines = if (right.isEmpty()) emptyList()
        else wrap(right, paint, if (row.optBoolean("schedule")) textWidth else rightWidth)
      // ascent is negative, so descent minus ascent is the font height, plus 4 pixels of leading.
      val lineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent + 4
      // The cases are checked in order: image, rule, schedule, empty text, then the taller text
      // column. boxStart rows get 30 pixels instead of 9 for their deeper baseline offset.
      val height = when {
        image != null -> if (row.has("imageUrl")) 116f else 42f
        row.optBoolean("rule") -> 34f
        row.optBoolean("schedule") -> max(88f, (leftLines.size + rightLines.size) * lineHeight + 16)
        text.isEmpty() && right.isEmpty() -> 16f
        else -> max(leftLines.size, rightLines.size) * lineHeight +
          if (row.optBoolean("boxStart")) 30 else 9
      }
      rendered.add(Row(row, leftLines, rightLines, paint, y, height, left, rightX, image))
      // The gap is clamped to 0..60, and the length is checked after every row so a long receipt
      // throws before any bitmap is allocated.
      y += height + row.optDouble("gap", 0.0).toFloat().coerceIn(0f, 60f)
      require(y <= HEIGHT_LIMIT) { "Receipt is too long; no paper was sent." }
    }
    // Adds a 24-pixel bottom margin and rounds up to whole pixels.
    val bitmap = Bitmap.createBitmap(width, ceil(y + 24).toInt(), Bitmap.Config.ARGB_8888)
    try {
      val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = 1.5f }
      val stroke = Paint(paint).apply { style = Paint.Style.STROKE; strokeWidth = 2f }
      // boxTop is set by a boxStart row and used by the next boxEnd row. A boxEnd with no open box
      // draws nothing, and a second boxStart replaces the earlier top.
      var boxTop: Float? = null
      for (item in rendered) {
        val row = item.data
        val top = item.top
        val bottom = top + item.height
        val logo = item.image
        if (logo != null) {
          val maxWidth = if (row.has("imageUrl")) 150f else 132f
          val maxHeight = if (row.has("imageUrl")) 96f else 30f
          // The image is scaled to fit the box with its aspect ratio kept, centered horizontally
          // and aligned to the row top, then recycled because each bitmap is drawn only once.
          val scale = min(maxWidth / logo.width, maxHeight / logo.height)
          val drawWidth = logo.width * scale
          val drawHeight = logo.height * scale
          canvas.drawBitmap(
            logo,
            null,
            RectF((width - drawWidth) / 2, top, (width + drawWidth) / 2, top + drawHeight),
            paint,
          )
          logo.recycle()
          continue
        }
        if (row.optBoolean("rule")) {
          canvas.drawLine(margin, top + 17, width - margin, top + 17, paint)
          continue
        }
        if (row.optBoolean("boxStart")) boxTop = top
        if (row.optBoolean("inverse")) {
          canvas.drawRoundRect(RectF(margin, top, width - margin, bottom), 12f, 12f, paint)
          // With boxStart, the square fill covers the lower corners, so only the top corners stay
          // rounded where the box continues below.
          if (row.optBoolean("boxStart")) canvas.drawRect(margin, top + 12, width - margin, bottom, paint)
        }
        if (row.optBoolean("schedule")) {
          // Draws the outline, then fills only a 64-pixel strip on the left through a clip, giving
          // a solid tab with rounded left corners for the white alarm icon.
          canvas.drawRoundRect(RectF(margin, top, width - margin, bottom), 12f, 12f, stroke)
          canvas.save()
          canvas.clipRect(margin, top, margin + 64, bottom)
          canvas.drawRoundRect(RectF(margin, top, width - margin, bottom), 12f, 12f, paint)
          canvas.restore()
          drawIcon(context, canvas, "alarm", margin + 18, top + (item.height - 28) / 2, 28f, true)
        }
        // Reads the unclamped depth, but only its sign matters here, and a guide line is drawn 16
        // pixels left of the text.
        if (row.optInt("depth", if (row.optBoolean("indent")) 1 else 0) > 0) {
          canvas.drawLine(item.left - 16, top, item.left - 16, bottom, paint)
        }
        // The row's paint is changed in place so inverse rows draw white text on their black fill.
        item.paint.color = if (row.optBoolean("inverse")) Color.WHITE else Color.BLACK
        val lineHeight = item.paint.fontMetrics.descent - item.paint.fontMetrics.ascent + 4
        val baseline = top + (if (row.optBoolean("boxStart")) 15 else 4) - item.paint.fontMetrics.ascent
        for ((lineIndex, lineText) in item.lines.withIndex()) {
          val centered = row.optBoolean("center") && item.right.isEmpty()
          val x = if (centered) (width - item.paint.measureText(lineText)) / 2 else item.left
          canvas.drawText(lineText, x, baseline + lineIndex * lineHeight, item.paint)
        }
        // Schedule rows draw the right text in bold below the left lines at the left edge. Other
        // rows right-align each line to rightEdge.
        for ((lineIndex, lineText) in item.right.withIndex()) {
          if (row.optBoolean("schedule")) item.paint.typeface = Typeface.DEFAULT_BOLD
          val rowIndex = lineIndex + if (row.optBoolean("schedule")) item.lines.size else 0
          canvas.drawText(
            lineText,
            if (row.optBoolean("schedule")) item.left else item.rightEdge - item.paint.measureText(lineText),
            baseline + rowIndex * lineHeight,
            item.paint,
          )
        }
        // The star goes into the 36 pixels that the layout pass reserved to the left of the text.
        if (row.optString("icon") == "star") {
          drawIcon(context, canvas, "star", margin + 14, top + (item.height - 25) / 2, 25f, row.optBoolean("inverse"))
        }
        if (row.optBoolean("boxEnd") && boxTop != null) {
          canvas.drawRoundRect(RectF(margin, boxTop, width - margin, bottom + 5), 12f, 12f, stroke)
          boxTop = null
        }
      }
      return encodeBitmap(bitmap, cut, context)
    } finally {
      bitmap.recycle()
    }
  }

  /**
   * Control characters become spaces so they neither measure nor print as glyphs.
   */
  private fun clean(value: String) = value.replace(Regex("\\p{Cntrl}"), " ")
  private fun drawIcon(
    context: Context,
    canvas: Canvas,
    name: String,
    left: Float,
    top: Float,
    size: Float,
    white: Boolean,
  ) {
    val icon = BitmapFactory.decodeResource(
      context.resources,
      if (name == "star") R.drawable.receipt_star else R.drawable.receipt_alarm,
    )
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // SRC_IN keeps the icon's alpha but paints all of its visible pixels white.
    if (white) paint.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(icon, null, RectF(left, top, left + size, top + size), paint)
    icon.recycle()
  }

  /**
   * Wraps greedily: it takes as many characters as breakText fits, then steps back to the last
   * space so words stay whole. For example, if "Large coffee" fits 8 characters, the space at
   * index 5 gives "Large", and trimStart removes the space before "coffee". Blank text yields one
   * empty line, and a width too narrow for a single character throws.
   */
  private fun wrap(value: String, paint: Paint, maxWidth: Float): List<String> {
    val lines = mutableListOf<String>()
    clean(value).let { source ->
      var line = source.trim()
      if (line.isEmpty()) lines += ""
      while (line.isNotEmpty()) {
        var count = paint.breakText(line, true, maxWidth, null)
        require(count > 0) { "Receipt text cannot fit paper width." }
        if (count < line.length) {
          // Steps back one so a surrogate pair is never split, which can drop count to 0 and
          // trigger the second check.
          if (Character.isHighSurrogate(line[count - 1])) count--
          count = line.lastIndexOf(' ', count).takeIf { it > 0 } ?: count
        }
        require(count > 0) { "Receipt character cannot fit paper width." }
        lines += line.substring(0, count)
        line = line.substring(count).trimStart()
      }
    }
    return lines
  }

  /**
   * width is expected to be a multiple of 8, as 576 and 384 are, because widthBytes and the
   * 8-pixel packing loop both rely on it. Pixels inside an artwork rectangle are flagged to
   * ReceiptMonochrome.black.
   */
  fun encodeBitmap(
    bitmap: Bitmap,
    cut: Boolean,
    context: Context,
    artwork: List<Rect> = emptyList(),
  ): List<Int> {
    val width = bitmap.width
    // Keep a PNG copy of the rendered receipt in the cache directory.
    File(context.cacheDir, "receipt-preview.png").outputStream().use {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    val payload = ByteArrayOutputStream()
    val widthBytes = width / 8
    val row = IntArray(width)
    // Emits the image in chunks of at most 128 rows. Each header holds the width in bytes (72 for
    // 576) and the chunk height (44 for the last chunk of a 300-row image).
    for (startY in 0 until bitmap.height step 128) {
      val chunkHeight = min(128, bitmap.height - startY)
      payload.write(byteArrayOf(
        29, 118, 48, 0,
        widthBytes.toByte(), 0,
        chunkHeight.toByte(), 0,
      ))
      for (y in startY until startY + chunkHeight) {
        bitmap.getPixels(row, 0, width, 0, y, width, 1)
        val rowArtwork = artwork.filter { y >= it.top && y < it.bottom }
        var x = 0
        while (x < width) {
          var packed = 0
          for (bit in 0 until 8) {
            val pixel = row[x + bit]
            val isArtworkPixel = rowArtwork.any { region -> x + bit >= region.left && x + bit < region.right }
            if (ReceiptMonochrome.black(pixel, x + bit, y, isArtworkPixel)) {
              // The leftmost pixel of each group maps to the high bit 0x80.
              packed = packed or (0x80 shr bit)
            }
          }
          payload.write(packed)
          x += 8
        }
      }
    }
    if (cut) payload.write(byteArrayOf(29, 86, 66, 0))
    // Converts the signed bytes to 0..255, so -128 becomes 128.
    return payload.toByteArray().map { it.toInt() and 0xff }
  }

  /**
   * Accepts only HTTPS with 3-second timeouts, and any failure returns null. It reads one byte
   * past 1,000,000 so larger bodies are caught. Dimensions are checked from a bounds-only decode,
   * and inSampleSize is the longest side divided by 320, so 4,096 gives 12.
   */
  private fun logo(url: String): Bitmap? {
    var connection: HttpsURLConnection? = null
    return try {
      require(url.startsWith("https://"))
      connection = URL(url).openConnection() as HttpsURLConnection
      connection.connectTimeout = 3_000
      connection.readTimeout = 3_000
      val bytes = connection.inputStream.use { it.readNBytes(1_000_001) }
      require(bytes.size <= 1_000_000)
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      require(bounds.outWidth in 1..4_096 && bounds.outHeight in 1..4_096)
      val options = BitmapFactory.Options().apply {
        inSampleSize = max(1, max(bounds.outWidth, bounds.outHeight) / 320)
      }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    } catch (_: Exception) {
      null
    } finally {
      connection?.disconnect()
    }
  }

  /**
   * Holds one row's layout from the first pass for use in the drawing pass, with right holding the
   * right column's wrapped lines.
   */
  private data class Row(
    val data: JSONObject,
    val lines: List<String>,
    val right: List<String>,
    val paint: Paint,
    val top: Float,
    val height: Float,
    val left: Float,
    val rightEdge: Float,
    val image: Bitmap? = null,
  )
}
