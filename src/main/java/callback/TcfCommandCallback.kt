package callback

import com.selmemex.mobilesdk.model.tcfcommands.TCData

/** Gets the result of a TCF API command: the TC data, and whether the command succeeded. */
interface TcfCommandCallback {
    fun onResult(tcData: TCData?, success: Boolean)
}
