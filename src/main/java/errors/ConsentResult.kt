package errors

/** Why an SDK call failed. The SDK's one error type, also known as common, result and results.ConsentResult. */
class ConsentResult(val message: String) {
    override fun toString() = message
}
