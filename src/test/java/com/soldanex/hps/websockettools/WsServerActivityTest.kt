/*
 * Robolectric tests drive the WebSocket server screen with real OkHttp clients. A test opens the
 * screen, waits until it reports wsRunning with an enabled button, and reads the URL from the
 * title. Clients then connect to that URL, and the status text, one line per event, is checked
 * through its last lines. Teardown stops the screen's server, so the next test can bind port 12345
 * again.
 */
package com.soldanex.hps.websockettools

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WsServerActivityTest {

    /** A real client. It drops its TCP connection first, so that the server's port is free again at once. */
    class Client(url: String) : WebSocketListener() {
        val received = LinkedBlockingQueue<String>()
        /**
         * Connecting starts as soon as the object is built, and text frames arrive on OkHttp's
         * threads into the queue.
         */
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)
        override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
        /**
         * Returns null after ten seconds without a message.
         */
        fun next() = received.poll(10, TimeUnit.SECONDS)
    }

    /**
     * Nullable so that tearDown still works if a test fails before any screen is opened.
     */
    private var a: WsServerActivity? = null
    private val screen get() = a!!

    private val button get() = screen.findViewById<Button>(R.id.aws_btn_start_send)
    private val sendBox get() = screen.findViewById<AutoCompleteTextView>(R.id.aws_txt_send)
    private val sendContainer get() = screen.findViewById<LinearLayout>(R.id.aws_ll_send_container)
    private val status get() = screen.findViewById<TextView>(R.id.aws_tv_status).text.toString()
    private val lastLine get() = status.lines().last()

    @After
    fun tearDown() {
        a?.mServer?.stop()
    }

    /** Opens the screen and returns the URL that it shows once it listens. */
    private fun open(): String {
        a = openFromMain(R.id.am_btn_server, WsServerActivity::class.java)
        return listening()
    }

    /** Waits until the server listens and returns the URL in the title. */
    private fun listening(): String {
        // Waits on both the running flag and the enabled button, so Send is usable once this
        // returns.
        waitUntil { screen.wsRunning && button.isEnabled }
        return screen.findViewById<TextView>(R.id.aw_title).text.removePrefix("Server -> ").toString()
    }

    private fun connect(url: String): Client {
        val client = Client(url)
        // Every client is greeted first, so the greeting proves the handshake finished; only then
        // must the status show the connection.
        assertEquals("Welcome to the server", client.next())
        waitUntil { lastLine.startsWith("Connected from: ") }
        return client
    }

    private fun disconnect(client: Client) {
        // Counting disconnect lines, rather than reading the last line, tells this disconnect
        // apart from earlier ones and from any later events.
        val left = { status.lines().count { it.startsWith("Disconnected from: ") } }
        val before = left()
        client.socket.cancel()
        waitUntil { left() > before }
    }

    @Test
    fun startListensOnTheShownUrl() {
        val url = open()
        // The expected URL is a dotted IPv4 address on fixed port 12345.
        assertTrue(url, url.matches(Regex("ws://\\d+\\.\\d+\\.\\d+\\.\\d+:12345")))
        assertEquals("Server started-> $url", status)
        assertEquals("Send", button.text.toString())
        assertEquals(View.VISIBLE, sendContainer.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<LinearLayout>(R.id.aws_ll_extra_container).visibility)
        disconnect(connect(url))
    }

    @Test
    fun clientsAreGreetedAndLogged() {
        val client = connect(open())
        client.socket.send("hello")
        waitUntil { lastLine.endsWith(": hello") }

        // Two lines that come in before the screen shows either are both kept.
        client.socket.send("one")
        client.socket.send("two")
        // The pause lets both frames arrive before the looper runs the screen's updates.
        Thread.sleep(300)
        waitUntil { lastLine.endsWith(": two") }
        // The line before the last must hold the first message, so neither line was lost.
        assertTrue(status, status.lines().dropLast(1).last().endsWith(": one"))
        disconnect(client)
    }

    @Test
    fun broadcastReachesEveryClientWithEscapesAndSuffixes() {
        val url = open()
        val first = connect(url)
        val second = connect(url)
        // With both boxes ticked, each client gets x, tab, y, newline and carriage return, while
        // the status shows the text as typed.
        sendBox.setText("x\\ty")
        screen.findViewById<CheckBox>(R.id.aws_cb_line).isChecked = true
        screen.findViewById<CheckBox>(R.id.aws_cb_enter).isChecked = true
        button.performClick()
        waitUntil { lastLine == "Broadcasted: x\\ty" }
        assertEquals("x\ty\n\r", first.next())
        assertEquals("x\ty\n\r", second.next())
        assertEquals("", sendBox.text.toString())
        // Unlike the client screen, the history here keeps the typed text, not the expanded one.
        assertEquals("x\\ty", sendBox.adapter.getItem(0))

        val before = status
        // Input of only spaces leaves the status untouched.
        sendBox.setText("  ")
        button.performClick()
        assertEquals(before, status)
        disconnect(first)
        disconnect(second)
    }

    @Test
    fun stopThenStartAgainAndBackStops() {
        open()
        // Long press asks first, and after yes the server stops and the send controls hide.
        button.performLongClick()
        answerYes()
        assertFalse(screen.wsRunning)
        assertEquals("Server stopped", lastLine)
        assertEquals("Start", button.text.toString())
        assertEquals(View.GONE, sendContainer.visibility)

        // Starting runs in the background: the button stays disabled and reads Starting… until the
        // server listens.
        button.performClick()
        assertFalse(button.isEnabled)
        assertEquals("Starting…", button.text.toString())
        listening()
        assertTrue(lastLine.startsWith("Server started-> ws://"))

        // While the server runs, back asks first, then stops it and finishes the screen.
        screen.onBackPressed()
        answerYes()
        assertFalse(screen.wsRunning)
        assertEquals("Server stopped", lastLine)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aScreenRecreatedBySystemStopsItsServerAndTheNewOneListensAgain() {
        // The screen is built directly rather than through MainActivity, so its controller can
        // recreate it.
        val controller = Robolectric.buildActivity(WsServerActivity::class.java).setup()
        a = controller.get()
        val url = listening()
        connect(url)
        // Recreation destroys the old screen while a client is still connected. The new screen can
        // listen on the same URL only if the old server released the port.
        a = controller.recreate().get()
        assertEquals(url, listening())
    }

    @Test
    fun longPressOnTheStatusClearsItAndTheCrossClearsTheSendBox() {
        open()
        screen.findViewById<TextView>(R.id.aws_tv_status).performLongClick()
        answerYes()
        assertEquals("", status)

        val cross = screen.findViewById<ImageView>(R.id.aws_iv_cross)
        assertCrossClears(cross, sendBox)
    }

    @Test
    fun aFailedBindGivesStartBackAndAClientErrorLeavesTheServerRunning() {
        // Holding port 12345 makes the bind fail, so Start comes back and the status ends with
        // Error.
        ServerSocket().use { held ->
            held.bind(InetSocketAddress(12345))
            a = openFromMain(R.id.am_btn_server, WsServerActivity::class.java)
            waitUntil { button.isEnabled }
            assertFalse(screen.wsRunning)
            assertEquals("Start", button.text.toString())
            assertEquals("Error", lastLine)
        }

        // The use block has closed the held socket, so Start now binds.
        button.performClick()
        val client = connect(listening())
        // onError is called directly with a live connection, to check that a client error is
        // logged without stopping the server.
        screen.mServer!!.onError(screen.mServer!!.connections.first(), RuntimeException("client"))
        waitUntil { lastLine == "Error" }
        assertTrue(screen.wsRunning)
        assertEquals("Send", button.text.toString())
        disconnect(client)
    }
}
