package com.soldanex.hps.websockettools

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Opens a screen as a person does: MainActivity's button, then the intent that it starts. */
fun <T : Activity> openFromMain(buttonId: Int, type: Class<T>): T {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<Button>(buttonId).performClick()
    // The intent the button actually fired, so the screen starts the way a real tap would start
    // it.
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The network calls back on its own threads and the screens post to the main looper. */
fun waitUntil(condition: () -> Boolean) {
    // Ten seconds; after that the assertion fails the test instead of hanging it.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs the callbacks posted to the main looper, which would otherwise stay queued while
        // this thread sleeps.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}

/** The cross shows while the send box holds text, and clears the box. */
fun assertCrossClears(cross: View, sendBox: TextView) {
    // Any non-blank text makes the cross show at once.
    sendBox.text = "x"
    assertEquals(View.VISIBLE, cross.visibility)
    cross.performClick()
    assertEquals("", sendBox.text.toString())
    assertEquals(View.GONE, cross.visibility)
}

fun answerYes() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // The dialog's handler may post work, and idling runs it before the next assertion.
    shadowOf(Looper.getMainLooper()).idle()
}
