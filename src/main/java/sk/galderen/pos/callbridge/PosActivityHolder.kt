/*
 * Activity-supplied callbacks for requesting permissions and reacting when they are granted.
 */
package sk.galderen.pos.callbridge

object PosActivityHolder {
    var requestPermissions: (() -> Unit)? = null
    var onPermissionsGranted: (() -> Unit)? = null
}
