package com.soldanex.hps.websockettools

import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WsClientActivityTest {

    /** The peer: a Java-WebSocket server on the loopback. */
    class Peer : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        /**
         * These are text frames from the screen in arrival order; a poll that returns null after
         * its timeout proves nothing was sent.
         */
        val received = LinkedBlockingQueue<String>()
        /**
         * Close codes reported by the peer, so a test can check for 1000, the normal closure code.
         */
        val closeCodes = LinkedBlockingQueue<Int>()
        /**
         * Volatile because the server thread sets it in onOpen while the test thread reads it in
         * connect().
         */
        @Volatile var conn: WebSocket? = null
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { this.conn = conn }
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) { closeCodes.add(code) }
        override fun onMessage(conn: WebSocket, message: String) { received.add(message) }
        override fun onError(conn: WebSocket?, ex: Exception) {}
        override fun onStart() {}
    }

    private val peer = Peer()
    private lateinit var url: String
    private lateinit var a: WsClientActivity

    private val ip get() = a.findViewById<AutoCompleteTextView>(R.id.awc_txt_ip)
    private val button get() = a.findViewById<Button>(R.id.awc_btn_connect_send)
    private val sendBox get() = a.findViewById<AutoCompleteTextView>(R.id.awc_txt_send)
    private val sendContainer get() = a.findViewById<LinearLayout>(R.id.awc_ll_send_container)
    private val log get() = a.findViewById<ListView>(R.id.awc_lv_data)
    private val title get() = a.findViewById<TextView>(R.id.aw_title).text.toString()

    @Before
    fun setUp() {
        peer.start()
        // Port 0 asked the OS for any free port, and the real port is readable only after the
        // server has bound, so the URL waits for it.
        waitUntil { peer.port != 0 }
        url = "ws://127.0.0.1:${peer.port}"
        a = openFromMain(R.id.am_btn_client, WsClientActivity::class.java)
    }

    @After
    fun tearDown() {
        peer.stop()
        // The client's close callbacks post to the main looper: they run within this test.
        repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * A connection counts only when both sides agree: the screen shows its send controls and the
     * peer has recorded it, so later peer.conn!! calls find it set.
     */
    private fun connect() {
        ip.setText(url)
        button.performClick()
        waitUntil { sendContainer.visibility == View.VISIBLE && peer.conn != null }
    }

    /** What the address box suggests once "ws" is typed. */
    private fun suggestions(): List<Any?> {
        // Filtering runs off the main thread and reports through the listener, so the adapter
        // count is read only after the flag flips.
        var done = false
        (ip.adapter as Filterable).filter.filter("ws") { done = true }
        waitUntil { done }
        return (0 until ip.adapter.count).map { ip.adapter.getItem(it) }
    }

    /**
     * Builds the view for log row i without attaching it, so its text, colour and typeface can be
     * read.
     */
    private fun row(i: Int) = log.adapter.getView(i, null, log) as TextView

    /**
     * This is the state expected before any connection and after every failure or disconnect.
     */
    private fun assertUnconnected() {
        assertTrue(button.isEnabled)
        assertEquals("Connect", button.text.toString())
        assertTrue(ip.isEnabled)
        assertEquals(View.VISIBLE, ip.visibility)
        assertEquals(View.GONE, sendContainer.visibility)
        assertEquals("Client", title)
    }

    @Test
    fun connectShowsSendControlsAndRemembersTheUrl() {
        // While connecting, both the button and the address box are disabled, and the title
        // already names the target URL.
        ip.setText(url)
        button.performClick()
        assertFalse(button.isEnabled)
        assertFalse(ip.isEnabled)
        assertEquals("Connecting…", button.text.toString())
        assertEquals("Client -> $url", title)

        waitUntil { sendContainer.visibility == View.VISIBLE }
        assertTrue(button.isEnabled)
        assertEquals("Send", button.text.toString())
        assertEquals(View.GONE, ip.visibility)
        assertEquals(View.VISIBLE, a.findViewById<LinearLayout>(R.id.awc_ll_extra_container).visibility)

        // A fresh screen shows the last URL prefilled and lists it as the only suggestion.
        a = openFromMain(R.id.am_btn_client, WsClientActivity::class.java)
        assertEquals(url, ip.text.toString())
        assertEquals(listOf(url), suggestions())
    }

    @Test
    fun sendExpandsEscapesAppendsSuffixesAndLogsInSentStyle() {
        connect()
        // The box holds literal backslash sequences. With both boxes ticked, a\tb\n goes out as a,
        // tab, b, newline, then a newline and a carriage return from the two suffixes.
        sendBox.setText("a\\tb\\n")
        a.findViewById<CheckBox>(R.id.awc_cb_line).isChecked = true
        a.findViewById<CheckBox>(R.id.awc_cb_enter).isChecked = true
        button.performClick()

        assertEquals("a\tb\n\n\r", peer.received.poll(10, TimeUnit.SECONDS))
        // The log row keeps the text as typed, while the history at index 0 keeps the expanded
        // text that was sent.
        assertEquals("a\\tb\\n", row(0).text.toString())
        assertEquals(Color.parseColor("#ffff8800"), row(0).currentTextColor)
        assertEquals(Typeface.BOLD, row(0).typeface.style)
        assertEquals("", sendBox.text.toString())
        assertEquals("a\tb\n\n\r", sendBox.adapter.getItem(0))

        // Input of only spaces sends nothing and adds no row; the null from the 300 ms poll is the
        // proof.
        sendBox.setText("   ")
        button.performClick()
        assertEquals(1, log.adapter.count)
        assertNull(peer.received.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun receivedTextIsLoggedTrimmedInReceivedStyleAndBinaryIsNot() {
        connect()
        // Edge spaces and the inner newline and carriage return are all dropped in the log, so "
        // a\n\rb " shows as ab.
        peer.conn!!.send(" a\n\rb ")
        waitUntil { log.adapter.count == 1 }
        assertEquals("ab", row(0).text.toString())
        assertEquals(Color.parseColor("#00acee"), row(0).currentTextColor)
        // A plain row may have no typeface set, and that case counts as NORMAL.
        assertEquals(Typeface.NORMAL, row(0).typeface?.style ?: Typeface.NORMAL)

        // A binary frame adds no row. Waiting for more than one row and then requiring exactly two
        // would catch a row for it.
        peer.conn!!.send(ByteBuffer.wrap(byteArrayOf(1, 2)))
        peer.conn!!.send("after")
        waitUntil { log.adapter.count > 1 }
        assertEquals(2, log.adapter.count)
        assertEquals("after", row(1).text.toString())
    }

    @Test
    fun longPressOnSendDisconnectsAndAReconnectListsTheAddressOnce() {
        connect()
        // Long press only raises a confirmation dialog; after yes, the peer must see the normal
        // close code.
        button.performLongClick()
        answerYes()
        assertEquals(1000, peer.closeCodes.poll(10, TimeUnit.SECONDS))
        assertUnconnected()

        // The peer's connection is cleared so that connect() waits for the new connection, not the
        // closed one.
        peer.conn = null
        connect()
        // Reconnecting to the same URL must not add a second suggestion.
        assertEquals(listOf(url), suggestions())
    }

    @Test
    fun backAsksBeforeDisconnectingOnlyWhileConnected() {
        connect()
        // While connected, back only raises the dialog, and the screen finishes after yes and the
        // close.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        answerYes()
        assertEquals(1000, peer.closeCodes.poll(10, TimeUnit.SECONDS))
        assertTrue(a.isFinishing)

        a = openFromMain(R.id.am_btn_client, WsClientActivity::class.java)
        // With no connection, back finishes the screen at once.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun longPressOnTheLogClearsItAndTheCrossClearsTheSendBox() {
        connect()
        peer.conn!!.send("hello")
        waitUntil { log.adapter.count == 1 }
        log.onItemLongClickListener.onItemLongClick(log, row(0), 0, 0)
        answerYes()
        assertEquals(0, log.adapter.count)

        val cross = a.findViewById<ImageView>(R.id.awc_iv_cross)
        // Text of only spaces keeps the cross hidden.
        sendBox.setText("  ")
        assertEquals(View.GONE, cross.visibility)
        assertCrossClears(cross, sendBox)
    }

    @Test
    fun connectErrorsShowTheirMessageAndGiveTheControlsBack() {
        // An empty address is rejected without a toast.
        ip.setText("")
        button.performClick()
        assertUnconnected()
        assertNull(ShadowToast.getTextOfLatestToast())

        ip.setText("hello")
        button.performClick()
        // The expected toast is the message that OkHttp's Request.Builder throws for the same
        // text.
        val malformed = runCatching { Request.Builder().url("hello") }.exceptionOrNull()!!.message
        assertEquals(malformed, ShadowToast.getTextOfLatestToast())
        assertUnconnected()

        // Binding port 0 and closing at once leaves a port with no listener, so the connection is
        // refused, and the toast must name that port.
        val closedPort = ServerSocket(0).use { it.localPort }
        ip.setText("ws://127.0.0.1:$closedPort")
        button.performClick()
        // The failure arrives on a network thread, so the test waits for the button to come back.
        waitUntil { button.isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast().contains(":$closedPort"))
        assertUnconnected()
        // The peer never saw a connection.
        assertNull(peer.conn)
    }
}
