package com.soldanex.hps.websockettools

import android.Manifest
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startAsksForPermissionsAndOpensBothScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertArrayEquals(
            arrayOf(Manifest.permission.INTERNET),
            shadowOf(main).lastRequestedPermission.requestedPermissions
        )

        val client = openFromMain(R.id.am_btn_client, WsClientActivity::class.java)
        assertEquals("Client", client.findViewById<TextView>(R.id.aw_title).text.toString())

        val server = openFromMain(R.id.am_btn_server, WsServerActivity::class.java)
        // The server title is read only once the screen reports it is running, and the server is
        // stopped here so that no listener outlives the test.
        waitUntil { server.wsRunning }
        server.mServer?.stop()
        assertTrue(server.findViewById<TextView>(R.id.aw_title).text.startsWith("Server -> ws://"))
    }
}
