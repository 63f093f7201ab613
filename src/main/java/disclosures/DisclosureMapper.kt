package disclosures

import com.selmemex.mobilesdk.model.Disclosure
import com.selmemex.mobilesdk.model.DisclosureType
import network.DisclosureEntry

/** Turns the entries of a disclosure file into disclosures; an unknown type becomes null. */
class DisclosureMapper {
    fun map(entries: List<DisclosureEntry>): List<Disclosure> = entries.map {
        Disclosure(
            identifier = it.identifier,
            type = DisclosureType.values().firstOrNull { type -> type.name.equals(it.type, ignoreCase = true) },
            maxAgeSeconds = it.maxAgeSeconds,
            cookieRefresh = it.cookieRefresh,
            domain = it.domain,
            purposes = it.purposes,
        )
    }
}
