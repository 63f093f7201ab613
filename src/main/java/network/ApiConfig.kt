package network

/**
 * The base address of one of the SDK's services. When the system property [BACKEND_PROPERTY] is set (for example
 * to `http://127.0.0.1:8080`), it takes the place of the scheme and host of every address the SDK names, so that
 * all of them reach that machine; the path stays. Unset, the address is the one given.
 */
class ApiConfig(url: String) {
    val baseUrl: String = System.getProperty(BACKEND_PROPERTY)?.takeIf { it.isNotBlank() }?.let { backend ->
        backend.trimEnd('/') + url.replace(Regex("^[a-z]+://[^/]*"), "").ifEmpty { "/" }
    } ?: url

    companion object {
        const val BACKEND_PROPERTY = "selmemex.backend"
    }
}
