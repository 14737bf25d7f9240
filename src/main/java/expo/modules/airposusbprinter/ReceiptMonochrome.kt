/*
 * Decides per pixel whether a thermal dot prints, after flattening alpha onto white.
 */
package expo.modules.airposusbprinter

object ReceiptMonochrome {
  /** Artwork gets ordered dithering; everything else uses a fixed threshold. */
  fun black(argb: Int, x: Int, y: Int, artwork: Boolean): Boolean {
    val alpha = (argb ushr 24) and 0xff
    val red = (argb ushr 16) and 0xff
    val green = (argb ushr 8) and 0xff
    val blue = argb and 0xff
    val gray = ((red * 299) + (green * 587) + (blue * 114)) / 1000
    // Transparent pixels flatten to 255, which is above every threshold, so they never print.
    val flattened = ((gray * alpha) + (255 - alpha) * 255) / 255
    // Artwork thresholds run from 8 to 248; for example, x=1, y=0 gives 8·16+8 = 136.
    val threshold = if (artwork) ditherValue[(y and 3) * 4 + (x and 3)] * 16 + 8 else NEUTRAL_THRESHOLD
    return flattened < threshold
  }

  private const val NEUTRAL_THRESHOLD = 144
  private val ditherValue = intArrayOf(
    0, 8, 2, 10,
    12, 4, 14, 6,
    3, 11, 1, 9,
    15, 7, 13, 5,
  )
}
