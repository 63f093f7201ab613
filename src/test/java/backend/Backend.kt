package backend

import network.ApiConfig

/** Starts the backend stand-in and points the SDK's addresses at it (or at [url] when given). */
fun startBackend(country: String = "DE"): BackendServer =
    BackendServer(country = country).start().also { System.setProperty(ApiConfig.BACKEND_PROPERTY, it.baseUrl) }

/** Points the SDK's addresses at a port where nothing listens. */
fun backendOffline() = System.setProperty(ApiConfig.BACKEND_PROPERTY, "http://127.0.0.1:9")
