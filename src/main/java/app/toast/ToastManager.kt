/*
 * Keeps at most one toast on screen through a single instance created on first use. Every show
 * call first stops any running dismiss timer and removes the current view, then builds a new view
 * and stores it in toastView. Timed variants start a coroutine that waits on a background
 * dispatcher and dismisses the view on the main thread. showToast starts no timer, so its toast
 * stays until hideToast or the next show call.
 */
package app.toast

import android.app.Activity
import jsapi.loading.ToastStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import toastview.ToastPosition
import toastview.ToastView

class ToastManager private constructor() {
  /**
   * Runs the dismiss timers; only the wait happens here, because the view work switches to Main.
   */
  private val scope by lazy { CoroutineScope(Dispatchers.Default) }
  private var dismissJob: Job? = null
  private var toastView: ToastView? = null

  companion object {
    private val sharedToastManager = SharedHolder.instance

    fun getInstance() = sharedToastManager
  }

  /**
   * Holder object, so the instance is created the first time the companion reads it.
   */
  private object SharedHolder {
    val instance = ToastManager()
  }

  private fun cancelAutoDismiss() {
    // Only a running timer is cancelled and cleared; a finished job stays referenced until the
    // next schedule replaces it.
    if (dismissJob?.isActive == true) {
      dismissJob?.cancel()
      dismissJob = null
    }
  }

  private fun dismissView() {
    toastView?.let {
      it.dismiss()
      toastView = null
    }
  }

  private fun toMillis(seconds: Int): Long {
    // Zero or negative falls back to three seconds; for example, 2 becomes 2000 ms.
    return if (seconds <= 0) 3000L else seconds * 1000L
  }

  private fun scheduleAutoDismiss(millis: Long) {
    dismissJob = scope.launch {
      delay(millis)
      // The view is dismissed only on the main thread, even though the delay ran on Default.
      withContext(Dispatchers.Main) { dismissView() }
    }
  }

  private fun showStyled(activity: Activity, content: String, seconds: Int, style: Int) {
    // Cancelled first so an older timer cannot dismiss the view created below.
    cancelAutoDismiss()
    dismissView()

    val view = ToastView(activity).apply {
      setStyle(style)
      setText(content)
      show()
    }
    toastView = view
    val ms = toMillis(seconds)
    scheduleAutoDismiss(ms)
  }

  fun showToast(activity: Activity, content: String, enableClickBg: Boolean = true) {
    cancelAutoDismiss()
    dismissView()
    val view = ToastView(activity).apply {
      setup()
      setText(content)
      setFocusable(enableClickBg)
      show()
    }
    toastView = view
    // No timer is scheduled here, unlike the styled and positioned variants.
    view.setHidden(false)
  }

  /** A loading toast, with the background not clickable through it. */
  fun showLoading(activity: Activity, content: String) = showToast(activity, content)

  fun showInfo(activity: Activity, content: String, seconds: Int) {
    showStyled(activity, content, seconds, ToastStyle.INFO)
  }

  fun showWarning(activity: Activity, content: String, seconds: Int) {
    showStyled(activity, content, seconds, ToastStyle.WARNING)
  }

  fun showError(activity: Activity, content: String, seconds: Int) {
    showStyled(activity, content, seconds, ToastStyle.ERROR)
  }

  fun showSuccess(activity: Activity, content: String, seconds: Int) {
    showStyled(activity, content, seconds, ToastStyle.SUCCESS)
  }

  fun showAtPosition(activity: Activity, content: String, position: ToastPosition, seconds: Int) {
    cancelAutoDismiss()
    dismissView()
    val view = ToastView(activity).apply {
      setText(content)
      show(position)
    }
    toastView = view
    val ms = toMillis(seconds)
    scheduleAutoDismiss(ms)
  }

  fun hideToast() {
    // Hidden first, then the timer is stopped and the view is dismissed and dropped.
    toastView?.setHidden(true)
    cancelAutoDismiss()
    dismissView()
  }
}
