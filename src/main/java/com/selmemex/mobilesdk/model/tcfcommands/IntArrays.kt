package com.selmemex.mobilesdk.model.tcfcommands

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/** True for a null or empty array (the vendor-id filters of the TCF commands). */
@OptIn(ExperimentalContracts::class)
internal fun IntArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}
