/*
 * Stand-in for the SPRT printer SDK's port: open, write raw bytes (returns the count written, or
 * -1), close.
 */
package com.printer.sdk

abstract class BasePrinterPort {
  abstract fun open(): Boolean
  abstract fun write(data: ByteArray): Int
  abstract fun close()
}
