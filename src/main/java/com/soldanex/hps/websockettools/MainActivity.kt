/*
 * Start screen: on creation it asks PermissionsUtil for permissions, then wires its two buttons,
 * one opening the WebSocket client screen and the other the server screen, each through an
 * explicit intent.
 */
package com.soldanex.hps.websockettools

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.soldanex.hps.websockettools.common.PermissionsUtil

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        PermissionsUtil.askPermissions(this)

        findViewById<Button>(R.id.am_btn_client).setOnClickListener {
            startActivity(Intent(this, WsClientActivity::class.java))
        }
        findViewById<Button>(R.id.am_btn_server).setOnClickListener {
            startActivity(Intent(this, WsServerActivity::class.java))
        }
    }
}
