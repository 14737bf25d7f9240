/*
 * Stand-in for the Epson ePOS2 SDK's exception: errorStatus is one of the ERR_ constants.
 */
package com.epson.epos2

class Epos2Exception(val errorStatus: Int) : Exception("Epos2 error $errorStatus") {
  companion object {
    const val ERR_PARAM = 1
    const val ERR_CONNECT = 2
    const val ERR_TIMEOUT = 3
    const val ERR_ILLEGAL = 5
    /** The printer is still busy; the same call may succeed a moment later. */
    const val ERR_PROCESSING = 6
    const val ERR_DISCONNECT = 11
  }
}
