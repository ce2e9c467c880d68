/*
 * Runs a WebSocket server on this device's first non-loopback IPv4 address at a fixed port, and
 * lets the user broadcast typed text to every connected client. One button starts the server and,
 * once it runs, sends; a long press on it or the back key asks before stopping. Server callbacks
 * run on the server's own threads and report back through appendStatus, showIpTitle and
 * changeConnectionState, which move the work to the UI thread. wsRunning becomes true only in
 * onStart and false on a stop, a missing address or a server-level error, and it decides what the
 * button does.
 */
package com.soldanex.hps.websockettools

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.nio.ByteBuffer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class WsServerActivity : AppCompatActivity() {
    /**
     * Dialog builders inside the listeners take the activity through this alias.
     */
    val wsContext = this
    private var historyAdapter: ArrayAdapter<String>? = null
    /**
     * Chooses whether the main button starts or broadcasts; it is written by
     * changeConnectionState, which server callbacks call from their own thread.
     */
    var wsRunning = false
    var mServer: MySocketServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ws_server)

        // The clear icon and the send and option rows stay hidden until there is text to clear or
        // a running server to send to.
        findViewById<ImageView>(R.id.aws_iv_cross).visibility = GONE
        findViewById<LinearLayout>(R.id.aws_ll_send_container).visibility = GONE
        findViewById<LinearLayout>(R.id.aws_ll_extra_container).visibility = GONE

        findViewById<AutoCompleteTextView>(R.id.aws_txt_send).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A field holding only spaces counts as empty, so the clear icon stays hidden for
                // it.
                if (s.toString().trim().isEmpty()) findViewById<ImageView>(R.id.aws_iv_cross).visibility = GONE else findViewById<ImageView>(
                    R.id.aws_iv_cross
                ).visibility = VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        findViewById<Button>(R.id.aws_btn_start_send).setOnClickListener {
            // After a failed start wsRunning is still false, so the same press tries to start
            // again.
            if (!wsRunning) {
                createWebSocketServer()
            } else {
                val msg = findViewById<AutoCompleteTextView>(R.id.aws_txt_send).text.toString().trim()
                if (msg.isNotEmpty()) {
                    // The log and the history keep the trimmed text as typed, before escapes are
                    // replaced, so a history pick gives back the same input.
                    showStatus(getOldStatus() + getString(R.string.broadcasted) + ": " + msg)
                    historyAdapter?.add(msg)
                    historyAdapter?.notifyDataSetChanged()
                    // Typed escape sequences are turned into real control characters
                    var sendMsg = msg.replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t")
                    // Example: typing hi\n with both boxes checked sends "hi", a line feed from
                    // the escape, another line feed, then a carriage return.
                    if (findViewById<CheckBox>(R.id.aws_cb_line).isChecked) sendMsg += "\n"
                    if (findViewById<CheckBox>(R.id.aws_cb_enter).isChecked) sendMsg += "\r"
                    // Every open connection gets the text; with no server object the send is
                    // skipped without a message.
                    mServer?.broadcast(sendMsg)
                    findViewById<AutoCompleteTextView>(R.id.aws_txt_send).text.clear()
                }
            }
        }

        findViewById<Button>(R.id.aws_btn_start_send).setOnLongClickListener {
            if (wsRunning) {
                AlertDialog.Builder(wsContext)
                    .setTitle(R.string.stop)
                    .setMessage(Html.fromHtml(getString(R.string.do_you_want_to) + " " + getString(R.string.stop) + "<b><font color='#00acee'> " + getString(R.string.server) + "</font></b>?"))
                    .setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
                        mServer?.stop()
                        showStatus(getOldStatus() + getString(R.string.server_stopped))
                        // State is reset at once rather than through a server callback, since only
                        // onError and onStart report back.
                        changeConnectionState(false)
                        hideKeyboard()
                    }
                    .setNegativeButton(R.string.no, null)
                    .show()
            }
            // Returning true consumes the long press, so the ordinary click does not also run and
            // broadcast or start.
            true
        }

        findViewById<ImageView>(R.id.aws_iv_cross).setOnClickListener { findViewById<AutoCompleteTextView>(R.id.aws_txt_send).text.clear() }
        findViewById<TextView>(R.id.aws_tv_status).setOnLongClickListener {
            // The clear dialog is offered only when the log has visible text; Yes empties it
            // through showStatus("").
            if (findViewById<TextView>(R.id.aws_tv_status).text.trim().isNotEmpty()) {
                AlertDialog.Builder(wsContext)
                    .setTitle(R.string.clear)
                    .setMessage(getString(R.string.do_you_want_to) + " " + getString(R.string.clear))
                    .setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int -> showStatus("") }
                    .setNegativeButton(R.string.no, null)
                    .show()
            }
            true
        }

        // The server starts as soon as the screen opens; the history adapter is attached after,
        // and the send path reaches it only through null-safe calls.
        createWebSocketServer()
        historyAdapter = ArrayAdapter(wsContext, android.R.layout.simple_list_item_1)
        findViewById<AutoCompleteTextView>(R.id.aws_txt_send).setAdapter(historyAdapter)
    }

    // A screen destroyed by the system, e.g. on rotation, frees the port for the one that replaces it.
    override fun onDestroy() {
        mServer?.stop()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (wsRunning) {
            AlertDialog.Builder(wsContext)
                .setTitle(R.string.stop)
                .setMessage(Html.fromHtml(getString(R.string.do_you_want_to) + " " + getString(R.string.stop) + "<b><font color='#00acee'> " + getString(R.string.server) + "</font></b>?"))
                .setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
                    mServer?.stop()
                    showStatus(getOldStatus() + getString(R.string.server_stopped))
                    changeConnectionState(false)
                    // onDestroy, which runs after finish, calls stop on the same server again.
                    finish()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        } else {
            finish()
        }
    }

    private fun createWebSocketServer() {
        // The button stays disabled with the Starting label until changeConnectionState runs, from
        // onStart, onError or the missing-address branch below.
        findViewById<Button>(R.id.aws_btn_start_send).isEnabled = false
        findViewById<Button>(R.id.aws_btn_start_send).setText(R.string.starting)
        val host = inetAddress?.hostAddress
        // With no usable IPv4 address no server is made and the button returns to Start.
        if (host == null) {
            changeConnectionState(false)
            return
        }
        mServer = MySocketServer(InetSocketAddress(host, SERVER_PORT))
        // Closed connections hold the port for a while after a stop; the new server binds it anyway.
        mServer!!.isReuseAddr = true
        // start returns at once; the bind happens on the server's thread and its result arrives as
        // onStart or onError.
        mServer!!.start()
    }

    fun changeConnectionState(running: Boolean) {
        wsRunning = running
        runOnUiThread {
            // The button is enabled again for both states, which ends the disabled Starting phase.
            findViewById<Button>(R.id.aws_btn_start_send).isEnabled = true
            if (wsRunning) {
                findViewById<Button>(R.id.aws_btn_start_send).setText(R.string.send_stop)
                findViewById<LinearLayout>(R.id.aws_ll_send_container).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.aws_ll_extra_container).visibility = VISIBLE
            } else {
                findViewById<Button>(R.id.aws_btn_start_send).setText(R.string.start)
                findViewById<LinearLayout>(R.id.aws_ll_send_container).visibility = GONE
                findViewById<LinearLayout>(R.id.aws_ll_extra_container).visibility = GONE
                // Passing an empty title drops the address, leaving only the server label.
                showIpTitle("")
            }
        }
    }

    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<AutoCompleteTextView>(R.id.aws_txt_send).windowToken, 0)
    }

    /**
     * An empty log gives "" so the first entry has no blank line above it; otherwise a newline is
     * added so the next entry starts on its own line.
     */
    fun getOldStatus() = findViewById<TextView>(R.id.aws_tv_status).text.toString().let { if (it.isEmpty()) "" else it + "\n" }

    fun showStatus(s: String) {
        runOnUiThread { findViewById<TextView>(R.id.aws_tv_status).text = s }
    }

    // Server callbacks read the old status on the UI thread too, so no line is lost when they race.
    private fun appendStatus(line: String) {
        runOnUiThread { showStatus(getOldStatus() + line) }
    }

    private fun showIpTitle(title: String) {
        var msg = getString(R.string.server)
        // Example: showIpTitle("x") shows the server label followed by " -> x".
        if (title.isNotEmpty()) msg += " -> $title"
        runOnUiThread { findViewById<TextView>(R.id.aw_title).text = msg }
    }

    inner class MySocketServer(address: InetSocketAddress) : WebSocketServer(address) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            // Runs on a server thread, so a slow host-name lookup here does not block the UI.
            appendStatus(getString(R.string.connected_from) + ": " + conn.remoteSocketAddress.hostName)
            // The welcome goes only to the client that just connected.
            conn.send(getString(R.string.welcome_to_the_server))
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
            appendStatus(getString(R.string.disconnected_from) + ": " + conn.remoteSocketAddress.hostName)
        }

        override fun onMessage(conn: WebSocket, message: String) {
            // Text frames are logged with the full remote address, port included, unlike the
            // connect and disconnect lines, which show only the host name.
            appendStatus(conn.remoteSocketAddress.toString() + ": " + message)
        }

        override fun onMessage(conn: WebSocket, message: ByteBuffer) {
            // Binary frames are only printed to standard output and never reach the status log.
            println("received ByteBuffer from " + conn.remoteSocketAddress)
        }

        // conn is null for server-level errors such as a failed bind
        override fun onError(conn: WebSocket?, ex: Exception) {
            // A failed bind arrives here rather than in onStart; the server is then not running, so
            // the button comes back as Start. A client's error leaves the server's state alone.
            appendStatus(getString(R.string.error))
            if (conn == null) changeConnectionState(false)
        }

        override fun onStart() {
            // The address comes from the server's own bound address, with the fixed port appended.
            val msg = getString(R.string.ws) + mServer?.address?.address?.hostAddress + ":" + SERVER_PORT
            appendStatus(getString(R.string.server_started) + "-> " + msg)
            showIpTitle(msg)
            // This is the only place wsRunning becomes true, so the button turns into Send only
            // after the bind has succeeded.
            changeConnectionState(true)
        }
    }

    companion object {
        /**
         * Every start binds this same port; a second bind while the first server still holds it
         * fails and is reported through onError.
         */
        private const val SERVER_PORT = 12345

        // First non-loopback IPv4 address of this device
        private val inetAddress: InetAddress?
            get() {
                // Interfaces and their addresses are walked in the order the system enumerates
                // them, skipping loopback and IPv6 entries; the first match is returned.
                try {
                    val interfaces = NetworkInterface.getNetworkInterfaces()
                    while (interfaces.hasMoreElements()) {
                        val networkInterface = interfaces.nextElement()
                        val addresses = networkInterface.inetAddresses
                        while (addresses.hasMoreElements()) {
                            val address: InetAddress = addresses.nextElement()
                            if (!address.isLoopbackAddress && address is Inet4Address) return address
                        }
                    }
                } catch (e: SocketException) {
                    // A failed lookup is only logged, and the code falls through to the null
                    // result.
                    e.printStackTrace()
                    print("Error getting the network interface information")
                }
                // Null also comes back when no interface has such an address, which
                // createWebSocketServer handles by not starting.
                return null
            }
    }
}
