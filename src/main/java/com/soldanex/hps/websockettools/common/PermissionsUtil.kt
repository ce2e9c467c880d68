/*
 * Requests at runtime every permission the app's manifest declares, but only on API levels above
 * 22 and only when at least one of them is not yet granted. askPermissions reads the declared list
 * through getPermissions, checks each entry with checkPermissions, then asks for the whole list in
 * one request tagged with PERMISSION_ALL. Any exception thrown along the way, including a missing
 * package, is printed and swallowed.
 */
package com.soldanex.hps.websockettools.common

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionsUtil {
    /**
     * Request code passed to requestPermissions, so the activity's result callback can recognise
     * this request.
     */
    const val PERMISSION_ALL = 1
    private fun doesAppNeedPermissions(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getPermissions(context: Context): Array<String> {
        val pm = context.packageManager
        val packageInfo: PackageInfo =
            pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        return packageInfo.requestedPermissions
    }

    fun askPermissions(activity: Activity) {
        if (doesAppNeedPermissions()) {
            try {
                val permissions: Array<String> = getPermissions(activity)
                // The array is spread into the vararg parameter.
                if (!checkPermissions(activity, *permissions)) {
                    ActivityCompat.requestPermissions(
                        activity,
                        permissions,
                        PERMISSION_ALL
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun checkPermissions(context: Context?, vararg permissions: String): Boolean {
        // Below API 23, or with a null context, the loop is skipped and true is returned, so no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Stops at the first permission that is not granted.
                    return false
                }
            }
        }
        return true
    }
}
