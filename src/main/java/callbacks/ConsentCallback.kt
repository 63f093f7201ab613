package callbacks

import errors.ConsentResult

/** Told how a consent call ended: [success], or the [error] that stopped it. */
interface ConsentCallback {
    fun onComplete(success: Boolean, error: ConsentResult?)
}
