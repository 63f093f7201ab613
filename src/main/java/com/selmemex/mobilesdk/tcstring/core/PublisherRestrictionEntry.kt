package com.selmemex.mobilesdk.tcstring.core

/** A publisher restriction of a TC string: the purpose, the restriction type and the vendors it applies to. */
data class PublisherRestrictionEntry(val purposeId: Int, val restrictionType: Int, val vendors: Set<Int>?)
