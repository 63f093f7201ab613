package com.selmemex.mobilesdk

/** The TCF API's event status names. */
enum class CmpEvent { TC_LOADED, CMP_UI_SHOWN, USER_ACTION_COMPLETE }

/** The TCF API's CMP and UI status names. */
enum class CmpState { STUB, LOADING, LOADED, ERROR, VISIBLE, HIDDEN, DISABLED }
