/*
 * Fixed set of constants; ordinals follow declaration order, from MENU first to AUTORIZAR_APARELHO
 * last.
 */
package studio.velleno.checkcell

enum class Tela {
    MENU,
    TOUCH,
    CORES,
    ALTO_FALANTE,
    AURICULAR,
    MICROFONE,
    CAMERAS,
    FLASH,
    VIBRACAO,
    PROXIMIDADE,
    SENSORES,
    BATERIA,
    CONFIGURACOES,
    AUTORIZAR_APARELHO
}
