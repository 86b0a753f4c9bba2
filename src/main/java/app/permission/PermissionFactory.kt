package app.permission

import app.permission.item.BluetoothPermission
import app.permission.item.CameraPermission
import app.permission.item.StoragePermission

/**
 * The permission a page names by type; null for a type it does not know.
 */
object PermissionFactory {
    fun createPermission(type: String): Permission? = when (type) {
        "camera" -> CameraPermission()
        "storage" -> StoragePermission()
        "bluetooth" -> BluetoothPermission()
        else -> null
    }
}
