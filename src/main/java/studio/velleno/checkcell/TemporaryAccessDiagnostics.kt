package studio.velleno.checkcell

/**
 * Being a singleton object, every caller shares this one logging entry point.
 */
object TemporaryAccessDiagnostics {
    private const val TAG = "CheckCellTempFlow"

    // Diagnostic output is disabled; messages are discarded.
    fun log(message: String) {
    }
}
