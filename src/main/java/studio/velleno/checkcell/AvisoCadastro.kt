/*
 * Carries a title and a message, with a permitirReenvio flag that defaults to false.
 */
package studio.velleno.checkcell

data class AvisoCadastro(
    val titulo: String,
    val mensagem: String,
    val permitirReenvio: Boolean = false,
)
