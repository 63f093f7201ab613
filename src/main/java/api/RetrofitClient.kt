package api

/** The translations' name for the one service client. */
typealias RetrofitClient = network.ApiConfig
