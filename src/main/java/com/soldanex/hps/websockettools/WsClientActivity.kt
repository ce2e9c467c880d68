/*
 * Runs a WebSocket client screen: the user types a URL, connects through OkHttp, then sends text
 * frames and sees sent and received text in a list. One button opens the connection while
 * wcConnected is false and sends the typed message once it is true, and a long press on it
 * disconnects. EchoWebSocketListener callbacks arrive off the UI thread and report back through
 * changeConnectionState, which flips wcConnected and swaps the layout between the URL field and
 * the send controls. DataListAdapter keeps the message log in memory only, while PrefManager keeps
 * the last URL and the set of URLs used before.
 */
package com.soldanex.hps.websockettools

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.soldanex.hps.websockettools.common.PrefManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class WsClientActivity : AppCompatActivity() {

    /**
     * Alias of the activity, used as a Context inside anonymous objects and dialog builders.
     */
    internal val wcContext = this

    /**
     * Socket of the latest connection attempt; listener callbacks compare against it so that
     * events from a replaced socket leave the state alone. It is not cleared when the connection
     * closes.
     */
    internal var mWebSocket: WebSocket? = null
    private var mOkHttpClient: OkHttpClient? = null

    internal var adapter: DataListAdapter? = null

    /**
     * Read by the button handlers to choose between connecting and sending; assigned only in
     * changeConnectionState.
     */
    internal var wcConnected = false
    /**
     * Suggestions for the message field, filled with each sent message after escape conversion and
     * the added line endings; kept in memory only.
     */
    private var historyAdapter: ArrayAdapter<String>? = null
    private var ipHistoryAdapter: ArrayAdapter<String>? = null
    private var prefManager: PrefManager? = null
    /**
     * Distinct URLs used before; the HashSet drops repeats, so the suggestion order is not the
     * order of use.
     */
    private var ipHistoryList: HashSet<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ws_client)

        // Start in the disconnected layout: only the URL field and the connect button show until
        // onOpen reports a connection.
        findViewById<ImageView>(R.id.awc_iv_cross).visibility = View.GONE
        findViewById<LinearLayout>(R.id.awc_ll_send_container).visibility = View.GONE
        findViewById<LinearLayout>(R.id.awc_ll_extra_container).visibility = View.GONE

        findViewById<AutoCompleteTextView>(R.id.awc_txt_send).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear icon shows only while the field holds something other than whitespace.
                if (s.trim().toString().isEmpty()) {
                    findViewById<ImageView>(R.id.awc_iv_cross).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.awc_iv_cross).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })


        findViewById<Button>(R.id.awc_btn_connect_send).setOnClickListener {
            if (!wcConnected) {
                openConnection()
            } else {
                val msg = findViewById<AutoCompleteTextView>(R.id.awc_txt_send).text.toString().trim()
                if (msg.isNotEmpty()) {
                    // The log shows the text as typed, before the escape sequences below are
                    // converted.
                    adapter?.addData(DataAdapterClass(msg, true))
                    adapter?.notifyDataSetChanged()

                    // Typed two-character escapes become control characters, e.g. the input a,
                    // backslash, n, b is sent as a, newline, b.
                    var msgs = msg.replace("\\n", "\n")
                            .replace("\\r", "\r")
                            .replace("\\t", "\t")

                    // With both boxes checked the frame ends in a newline followed by a carriage
                    // return.
                    if (findViewById<CheckBox>(R.id.awc_cb_line).isChecked)
                        msgs += "\n"
                    if (findViewById<CheckBox>(R.id.awc_cb_enter).isChecked)
                        msgs += "\r"
                    // send queues the text frame and returns at once without waiting for delivery.
                    mWebSocket?.send(msgs)
                    historyAdapter?.add(msgs)
                    historyAdapter?.notifyDataSetChanged()

                    // Clearing the field also hides the clear icon through the TextWatcher above.
                    findViewById<AutoCompleteTextView>(R.id.awc_txt_send).text.clear()
                }
            }
        }

        // A long press is the way to disconnect while staying on this screen; when not connected
        // it shows nothing but still consumes the press.
        findViewById<Button>(R.id.awc_btn_connect_send).setOnLongClickListener {
            if (wcConnected)
                AlertDialog.Builder(wcContext)
                        .setTitle(R.string.disconnect)
                        .setMessage(Html.fromHtml(getString(R.string.do_you_want_to) + " "
                                + getString(R.string.disconnect) + "<b><font color='#00acee'> " + getString(R.string.server) + "</font></b>?"))
                        .setPositiveButton(R.string.yes) { _, _ ->
                            mWebSocket?.close(NORMAL_CLOSURE_STATUS, null)
                            // close only starts the close handshake; the state is reset here
                            // without waiting for onClosing, which later resets it a second time
                            // to the same value unless a new connection has replaced this one.
                            changeConnectionState(false)
                            hideKeyboard()
                        }
                        .setNegativeButton(R.string.no, null).show()
            // Returning true marks the long press as handled, so the click listener does not also
            // fire.
            true
        }

        findViewById<ImageView>(R.id.awc_iv_cross).setOnClickListener {
            findViewById<AutoCompleteTextView>(R.id.awc_txt_send).text.clear()
        }

        val lv = findViewById<ListView>(R.id.awc_lv_data)
        // A long press on any row offers to clear the whole log, not just that row.
        lv.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, _, _ ->
            AlertDialog.Builder(wcContext)
                    .setTitle(R.string.clear)
                    .setMessage(getString(R.string.do_you_want_to) + " " + getString(R.string.clear))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        adapter?.clear()
                        adapter?.notifyDataSetChanged()
                    }
                    .setNegativeButton(R.string.no, null).show()
            true
        }

        // Each AutoCompleteTextView filters its adapter against the typed text to offer earlier
        // entries.
        historyAdapter = ArrayAdapter(wcContext, android.R.layout.simple_list_item_1)
        findViewById<AutoCompleteTextView>(R.id.awc_txt_send).setAdapter<ArrayAdapter<String>>(historyAdapter)

        ipHistoryAdapter = ArrayAdapter(wcContext, android.R.layout.simple_list_item_1)
        findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).setAdapter<ArrayAdapter<String>>(ipHistoryAdapter)


        adapter = DataListAdapter()
        findViewById<ListView>(R.id.awc_lv_data).adapter = adapter

        // Built once and reused for every connection attempt from this screen; the connect timeout
        // bounds how long an attempt runs before onFailure reports it.
        mOkHttpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

        prefManager = PrefManager(wcContext)
        // Copies the stored URLs into a mutable set so new ones can be added and written back; if
        // PrefManager gives null, the set stays null and no URL history is kept.
        ipHistoryList = prefManager?.ipList?.toCollection(HashSet())
        ipHistoryList?.let { ipHistoryAdapter?.addAll(it) }
        ipHistoryAdapter?.notifyDataSetChanged()

        // Prefill the last URL and put the cursor at its end.
        findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).setText(prefManager?.previousIp)
        findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).setSelection(findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).text.length)
    }

    // A screen destroyed by the system, e.g. on rotation, closes its connection.
    override fun onDestroy() {
        mWebSocket?.close(NORMAL_CLOSURE_STATUS, null)
        super.onDestroy()
    }

    /**
     * Leaving while connected asks first; confirming closes the socket, resets the state and
     * finishes, while declining keeps the screen open.
     */
    override fun onBackPressed() {
        if (wcConnected) {
            AlertDialog.Builder(wcContext)
                    .setTitle(R.string.disconnect)
                    .setMessage(Html.fromHtml(getString(R.string.do_you_want_to) + " "
                            + getString(R.string.disconnect) + "<b><font color='#00acee'> " + getString(R.string.server) + "</font></b>?"))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        mWebSocket?.close(NORMAL_CLOSURE_STATUS, null)
                        changeConnectionState(false)
                        finish()
                    }
                    .setNegativeButton(R.string.no, null).show()
        } else {
            finish()
        }
    }

    /**
     * Locks the button and URL field so a second attempt cannot start; changeConnectionState
     * unlocks both, at once for an empty URL or a thrown exception, otherwise when the listener
     * reports open, closing or failure.
     */
    private fun openConnection() {
        findViewById<Button>(R.id.awc_btn_connect_send).isEnabled = false
        findViewById<Button>(R.id.awc_btn_connect_send).setText(R.string.connecting)
        findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).isEnabled = false
        val url = findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).text.toString()
        if (url.isNotEmpty())
            createWebSocketClient(url)
        else
            changeConnectionState(false)
    }

    /**
     * newWebSocket returns at once and connects in the background, so the title and URL history
     * are updated before the server answers, even for a URL that later fails.
     */
    private fun createWebSocketClient(url: String) {
        try {
            // Request.Builder.url throws IllegalArgumentException for text that is not an http,
            // https, ws or wss URL, which lands in the catch below.
            val request = Request.Builder().url(url).build()
            val listener = EchoWebSocketListener()
            mWebSocket = mOkHttpClient!!.newWebSocket(request, listener)
            showIpTitle(url)
            prefManager?.previousIp = url
            ipHistoryList?.add(url)
            // The whole set is written back each time; clearing the adapter before addAll keeps
            // each URL listed once.
            prefManager?.ipList = ipHistoryList?.toMutableSet()
            ipHistoryAdapter?.clear()
            ipHistoryList?.let { ipHistoryAdapter?.addAll(it) }
            ipHistoryAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            showMessage(e.message)
            changeConnectionState(false)
        }
    }

    /**
     * wcConnected changes at once on the caller's thread, while the view changes are posted to the
     * UI thread, so OkHttp's callback threads may call this. Both controls are unlocked in either
     * state, undoing openConnection's lock.
     */
    internal fun changeConnectionState(state: Boolean) {
        wcConnected = state
        runOnUiThread {
            findViewById<Button>(R.id.awc_btn_connect_send).isEnabled = true
            findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).isEnabled = true
            if (wcConnected) {
                findViewById<Button>(R.id.awc_btn_connect_send).setText(R.string.send_disconnect)
                findViewById<LinearLayout>(R.id.awc_ll_send_container).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.awc_ll_extra_container).visibility = View.VISIBLE
                findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).visibility = View.GONE
            } else {
                findViewById<Button>(R.id.awc_btn_connect_send).setText(R.string.connect)
                findViewById<LinearLayout>(R.id.awc_ll_send_container).visibility = View.GONE
                findViewById<LinearLayout>(R.id.awc_ll_extra_container).visibility = View.GONE
                showIpTitle("")
                findViewById<AutoCompleteTextView>(R.id.awc_txt_ip).visibility = View.VISIBLE
            }
        }
    }

    internal fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(findViewById<AutoCompleteTextView>(R.id.awc_txt_send).windowToken, 0)
    }

    /**
     * The title is the client label alone for an empty ip, otherwise the label followed by an
     * arrow and the URL.
     */
    private fun showIpTitle(ip: String) {
        var text = getString(R.string.client)
        if (ip.isNotEmpty()) {
            text = "$text -> $ip"
        }

        runOnUiThread { findViewById<TextView>(R.id.aw_title).text = text }
    }

    private fun showMessage(msg: String?) {
        runOnUiThread { Toast.makeText(wcContext, msg, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Callbacks run on OkHttp's threads, so every UI change goes through runOnUiThread or
     * changeConnectionState.
     */
    inner class EchoWebSocketListener : WebSocketListener() {
        /**
         * The button turns into Send and the send controls appear only once the handshake
         * succeeds.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            changeConnectionState(true)
        }

        /**
         * Received text frames go into the log as incoming entries; the list is changed only on
         * the UI thread.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            runOnUiThread {
                adapter?.addData(DataAdapterClass(text, false))
                adapter?.notifyDataSetChanged()
            }
        }

        /**
         * Binary frames are written to standard output as hex and never reach the on-screen log.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            System.out.print("Receiving bytes : " + bytes.hex())
        }

        /**
         * The UI goes back to the disconnected state as soon as the peer starts closing, before
         * onClosed. A socket that a new connection has replaced leaves the state alone.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket == mWebSocket) changeConnectionState(false)
        }

        /**
         * A non-null response means the handshake got an HTTP reply, so its status message is
         * shown; otherwise the exception message is shown, such as for a timeout or refused
         * connection.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (response != null)
                showMessage(response.message)
            else
                showMessage(t.message)
            // Only the current socket resets the state, as in onClosing.
            if (webSocket == mWebSocket) changeConnectionState(false)
        }
    }

    /**
     * Caches the row's TextView in the view tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        internal var mData: TextView? = null
    }

    /**
     * Backs the on-screen log; its list is changed only from the UI thread, and callers call
     * notifyDataSetChanged after addData or clear.
     */
    inner class DataListAdapter : BaseAdapter() {

        private val mData = ArrayList<DataAdapterClass>()
        private val mInflator: LayoutInflater = this@WsClientActivity.layoutInflater

        fun addData(data: DataAdapterClass) {
            mData.add(data)
        }

        fun clear() {
            mData.clear()
        }

        override fun getCount(): Int {
            return mData.size
        }

        override fun getItem(i: Int): Any {
            return mData[i]
        }

        /**
         * The row position doubles as the id, since entries carry no identity of their own.
         */
        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Reuses the recycled view when one is offered; colour and typeface are set on every call
         * because a recycled row may still carry the style of the other direction.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            var mView = view
            val viewHolder: ViewHolder
            // General ListView optimization code.
            if (mView == null) {
                mView = mInflator.inflate(R.layout.list_item_textview, null)
                viewHolder = ViewHolder()
                viewHolder.mData = mView!!.findViewById(R.id.lit_tv_data)

                mView.tag = viewHolder
            } else {
                viewHolder = mView.tag as ViewHolder
            }

            val data = mData[i]
            // type true marks an outgoing entry, drawn orange and bold; incoming entries are blue
            // and normal weight.
            if (data.type) {
                viewHolder.mData?.setTextColor(Color.parseColor("#ffff8800"))
                viewHolder.mData?.setTypeface(null, Typeface.BOLD)
            } else {
                viewHolder.mData?.setTextColor(Color.parseColor("#00acee"))
                viewHolder.mData?.setTypeface(null, Typeface.NORMAL)
            }


            if (viewHolder.mData != null) {
                // Display only: surrounding whitespace is trimmed and each
                // newline-then-carriage-return pair is removed, e.g. a\n\rb shows as ab, while the
                // stored text keeps them.
                viewHolder.mData?.text = data.data?.trim()?.replace("\n\r", "")
            }
            return mView
        }
    }

    /**
     * One log entry; sending becomes type, the flag getView reads to pick the style.
     */
    inner class DataAdapterClass(data: String, sending: Boolean) {
        var data: String? = data
        var type = sending
    }

    companion object {
        /**
         * WebSocket status code for a normal closure, sent with every close from this screen.
         */
        private const val NORMAL_CLOSURE_STATUS = 1000
    }
}
