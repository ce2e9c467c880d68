/*
 * Stores the last entered WebSocket address and a set of saved addresses in a private
 * SharedPreferences file. Both setters write through one shared editor and commit synchronously.
 */
package com.soldanex.hps.websockettools.common

import android.content.Context
import android.content.SharedPreferences

class PrefManager(context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val editor: SharedPreferences.Editor = pref.edit()

    var previousIp: String
        get() = pref.getString(PREVIOUS_IP, "ws://").toString()
        set(ip) {
            editor.putString(PREVIOUS_IP, ip)
            editor.commit()
        }

    var ipList: MutableSet<String>?
        get() {
            // Gives an empty set when the key is absent.
            return pref.getStringSet(IP_LIST, hashSetOf())
        }
        set(ipList) {
            editor.putStringSet(IP_LIST, ipList)
            editor.commit()
        }

    companion object {
        private const val IP_LIST = "IpList"
        private const val PREF_NAME = "HpS_WebSocket_Preference"
        private const val PREVIOUS_IP = "PreviousIp"
    }
}
