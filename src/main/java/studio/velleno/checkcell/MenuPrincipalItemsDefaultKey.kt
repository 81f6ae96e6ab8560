package studio.velleno.checkcell

// Default content type for the menu grid items: none.
object MenuPrincipalItemsDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null type, so any cell may be reused for another.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
