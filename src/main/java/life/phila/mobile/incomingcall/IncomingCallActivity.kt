package life.phila.mobile.incomingcall

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.view.WindowCompat

/**
 * Full-screen incoming telehealth consultation screen, built from plain native views.
 *
 * It shows over the lock screen, closes itself after [AUTO_CLOSE_MS] or when the ring for its
 * consultation is cancelled, and rebinds when a new intent arrives. Accept stops ringing and opens
 * the consultation through the app's deep link; Reject stops ringing and queues a pending rejection.
 */
class IncomingCallActivity : Activity() {
  private val autoCloseHandler = Handler(Looper.getMainLooper())
  /**
   * The isFinishing check keeps a late timer from finishing a screen that is already closing.
   */
  private val autoClose = Runnable { if (!isFinishing) finishAndRemoveTask() }

  // Closes this screen when the ring for the same consultation is cancelled.
  private val ringCancelledReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context, received: Intent) {
          val cid = received.getStringExtra(EXTRA_CONSULTATION_ID)
          // A missing or blank id never matches, so a cancellation without an id leaves the screen
          // open. The id is compared with the activity's current intent.
          if (!cid.isNullOrBlank() && cid == intent.getStringExtra(EXTRA_CONSULTATION_ID)) {
            if (!isFinishing) finishAndRemoveTask()
          }
        }
      }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Instant accept: skip the ringing UI behind a translucent theme and accept right away.
    val instantAccept = intent.getBooleanExtra(EXTRA_INSTANT_ACCEPT, false)
    // The theme must be set before super.onCreate, because the window is built from it there.
    if (instantAccept) {
      setTheme(android.R.style.Theme_Translucent_NoTitleBar)
    }
    super.onCreate(savedInstanceState)

    if (instantAccept) {
      onAccept(intent.getStringExtra(EXTRA_CONSULTATION_ID) ?: "")
      // This returns before the timer and receiver are set up, so onDestroy must tolerate a
      // receiver that was never registered.
      return
    }

    autoCloseHandler.postDelayed(autoClose, AUTO_CLOSE_MS)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // RECEIVER_NOT_EXPORTED on API 33 and later keeps other apps from delivering this action.
      registerReceiver(
          ringCancelledReceiver,
          IntentFilter(ACTION_RING_CANCELLED),
          Context.RECEIVER_NOT_EXPORTED,
      )
    } else {
      @Suppress("DEPRECATION") registerReceiver(ringCancelledReceiver, IntentFilter(ACTION_RING_CANCELLED))
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
              WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    // This keeps the display awake for as long as the ringing screen is shown.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    val theme = ringTheme()
    // Match the system bars to the ringing background and use light bars (dark icons) unless
    // that background is dark.
    @Suppress("DEPRECATION")
    window.statusBarColor = theme.background
    @Suppress("DEPRECATION")
    window.navigationBarColor = theme.background
    // 0.179 is the luminance where contrast with black equals contrast with white, since (0.179 +
    // 0.05) / 0.05 ≈ 1.05 / (0.179 + 0.05) ≈ 4.58.
    val lightBars = !isDarkColor(theme.background)
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    insetsController.isAppearanceLightStatusBars = lightBars
    insetsController.isAppearanceLightNavigationBars = lightBars

    bindFromIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    if (intent.getBooleanExtra(EXTRA_INSTANT_ACCEPT, false)) {
      // Instant accept on an already running screen goes straight to accepting.
      onAccept(intent.getStringExtra(EXTRA_CONSULTATION_ID) ?: "")
      return
    }
    // The intent is stored so the cancellation receiver compares against the newest consultation
    // id.
    setIntent(intent)
    bindFromIntent(intent)
    autoCloseHandler.removeCallbacks(autoClose)
    // Each new intent restarts the full 75-second window.
    autoCloseHandler.postDelayed(autoClose, AUTO_CLOSE_MS)
  }

  override fun onDestroy() {
    autoCloseHandler.removeCallbacks(autoClose)
    // unregisterReceiver throws if the receiver was never registered, as happens on the
    // instant-accept path.
    runCatching { unregisterReceiver(ringCancelledReceiver) }
    super.onDestroy()
  }

  private fun bindFromIntent(source: Intent) {
    val consultationId = source.getStringExtra(EXTRA_CONSULTATION_ID) ?: ""
    val firstName = source.getStringExtra(EXTRA_PATIENT_FIRST_NAME).orEmpty().ifBlank { "A patient" }
    // The whole content view is replaced, so a rebind never keeps views from the previous
    // consultation.
    setContentView(buildLayout(consultationId, firstName))
  }

  private fun buildLayout(consultationId: String, firstName: String): LinearLayout {
    val theme = ringTheme()
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(theme.background)
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(24), dp(64), dp(24), dp(48))
    }

    // The accent is used for the label only where it contrasts enough with the background;
    // otherwise the text color is used.
    val labelColor = readableOn(theme.background, theme.accent, theme.text)
    root.addView(TextView(this).apply {
      text = "INCOMING CONSULTATION"
      setTextColor(labelColor)
      textSize = 13f
      typeface = Typeface.DEFAULT_BOLD
      letterSpacing = 0.18f
      gravity = Gravity.CENTER
    })
    // The two weighted spacers split the leftover height 1 : 1.4, so about 58% of it falls below
    // the name.
    root.addView(spacer(1f))

    root.addView(TextView(this).apply {
      text = firstName
      setTextColor(theme.text)
      textSize = 34f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
    })
    root.addView(TextView(this).apply {
      text = "is waiting in the telehealth waiting room"
      setTextColor(softened(theme.text))
      textSize = 16f
      gravity = Gravity.CENTER
      setPadding(0, dp(8), 0, 0)
    })
    root.addView(spacer(1.4f))

    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    actions.addView(
        actionColumn(
            label = "Reject",
            color = RED,
            iconRes = android.R.drawable.ic_menu_close_clear_cancel,
            labelColor = theme.text,
        ) { onReject(consultationId) }
    )
    actions.addView(spacerHorizontal())
    actions.addView(
        actionColumn(
            label = "Accept",
            color = GREEN,
            iconRes = android.R.drawable.sym_action_call,
            labelColor = theme.text,
        ) { onAccept(consultationId) }
    )
    root.addView(actions)
    return root
  }

  private fun actionColumn(
      label: String,
      color: Int,
      iconRes: Int,
      labelColor: Int,
      action: () -> Unit,
  ): LinearLayout =
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(
            ImageButton(this@IncomingCallActivity).apply {
              background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
              setImageResource(iconRes)
              setColorFilter(Color.WHITE)
              // 84 dp gives a round touch target. At density 2.0 that is 168 px.
              layoutParams = LinearLayout.LayoutParams(dp(84), dp(84))
              contentDescription = label
              setOnClickListener { action() }
            }
        )
        addView(
            TextView(this@IncomingCallActivity).apply {
              text = label
              setTextColor(labelColor)
              textSize = 15f
              gravity = Gravity.CENTER
              setPadding(0, dp(10), 0, 0)
            }
        )
      }

  private fun onAccept(consultationId: String) {
    // Stop ringing and clear the ring notification, then open the consultation through the
    // app's deep link, dismissing the keyguard first when the device is locked.
    IncomingCallNotifier.stopRingingFor(this, consultationId)
    val nm = IncomingCallNotifier.notificationManager(this)
    // A notification is cancelled only when both the tag and the id match those it was posted
    // with.
    nm.cancel(IncomingCallNotifier.RING_TAG, IncomingCallNotifier.notificationIdFor(consultationId))
    val deepLink =
        Intent(Intent.ACTION_VIEW, Uri.parse("$SCHEME://incoming-consultation?consultationId=${Uri.encode(consultationId)}&autoAccept=1"))
            .apply {
              // setPackage limits resolution of the deep link to this app.
              setPackage(packageName)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
    val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
    if (keyguardManager.isKeyguardLocked) {
      keyguardManager.requestDismissKeyguard(
          this,
          object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() {
              startActivity(deepLink)
              finish()
            }

            // The consultation opens even when dismissing the keyguard fails.
            override fun onDismissError() {
              startActivity(deepLink)
              finish()
            }

            // A cancelled unlock closes the instant-accept screen, which shows nothing and has no
            // auto-close timer; the ringing screen stays for another try.
            override fun onDismissCancelled() {
              if (intent.getBooleanExtra(EXTRA_INSTANT_ACCEPT, false)) finishAndRemoveTask()
            }
          },
      )
    } else {
      startActivity(deepLink)
      finish()
    }
  }

  private fun onReject(consultationId: String) {
    // Stop ringing, clear the ring notification and queue the rejection for the app.
    IncomingCallNotifier.stopRingingFor(this, consultationId)
    val nm = IncomingCallNotifier.notificationManager(this)
    nm.cancel(IncomingCallNotifier.RING_TAG, IncomingCallNotifier.notificationIdFor(consultationId))
    // A blank id is never queued as a rejection.
    if (consultationId.isNotBlank()) {
      IncomingCallPrefs.addPendingRejection(this, consultationId)
    }
    // Reject also removes the task from recents, while accept only finishes.
    finishAndRemoveTask()
  }

  /** Reads the ringing color palette. */
  private fun ringTheme(): IncomingCallPrefs.RingTheme = IncomingCallPrefs.readRingTheme(this)

  private fun spacer(weight: Float): Space =
      Space(this).apply { layoutParams = LinearLayout.LayoutParams(0, 0, weight) }

  private fun spacerHorizontal(): Space =
      Space(this).apply { layoutParams = LinearLayout.LayoutParams(dp(72), 0) }

  private fun dp(value: Int): Int =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

  companion object {
    // Time after which the ringing screen closes itself.
    private const val AUTO_CLOSE_MS = 75_000L

    // Minimum contrast ratio for the accent to be used as the label color.
    private const val MIN_TEXT_CONTRAST = 3.0

    private const val RED = 0xFFEF4444.toInt()
    private const val GREEN = 0xFF22C55E.toInt()

    const val EXTRA_CONSULTATION_ID = "consultationId"
    const val EXTRA_PATIENT_FIRST_NAME = "patientFirstName"
    const val EXTRA_INSTANT_ACCEPT = "instantAccept"
    const val ACTION_RING_CANCELLED = "life.phila.mobile.incomingcall.RING_CANCELLED"
    private const val SCHEME = "phila"

    /**
     * Returns [preferred] when it clears the contrast floor against [background], else [fallback].
     */
    private fun readableOn(background: Int, preferred: Int, fallback: Int): Int =
        if (contrastRatio(preferred, background) >= MIN_TEXT_CONTRAST) preferred else fallback

    /** WCAG contrast ratio between two colors; 1.0 is identical, 21.0 is black-on-white. */
    private fun contrastRatio(foreground: Int, background: Int): Double {
      val foregroundLuminance = luminance(foreground)
      val backgroundLuminance = luminance(background)
      val lighter = maxOf(foregroundLuminance, backgroundLuminance)
      val darker = minOf(foregroundLuminance, backgroundLuminance)
      // For example, luminances 0.2 and 0.0 give 0.25 / 0.05 = 5.0.
      return (lighter + 0.05) / (darker + 0.05)
    }

    /** WCAG relative luminance of an sRGB color, 0.0 (black) to 1.0 (white). */
    private fun luminance(color: Int): Double {
      fun channel(value: Int): Double {
        val c = value / 255.0
        // Channels up to 0.03928 use the linear segment. For 128, c ≈ 0.502 gives about 0.216.
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
      }
      // The weights sum to 1.0, so white maps to exactly 1.0.
      return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color))
    }

    /** True when [color] reads as dark, used to pick the system bar appearance. */
    private fun isDarkColor(color: Int): Boolean = luminance(color) < 0.179

    private fun softened(color: Int): Int =
        Color.argb(200, Color.red(color), Color.green(color), Color.blue(color))
  }
}
