/*
 * Stand-in for React Native's TaskInterface: the outcome of a surface's start or stop.
 */
package com.facebook.react.interfaces

class TaskInterface<T> {
  @Volatile var isCompleted = false
    private set
  @Volatile var isFaulted = false
    private set
  val isCancelled = false
  @Volatile var error: Exception? = null
    private set

  fun complete(failure: Exception? = null) = apply {
    error = failure
    isFaulted = failure != null
    isCompleted = true
  }
}
