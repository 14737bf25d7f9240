package com.zenroto

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

/** The app's Application; its React host is the one the customer display renders with. */
class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy { ReactHost() }
}
