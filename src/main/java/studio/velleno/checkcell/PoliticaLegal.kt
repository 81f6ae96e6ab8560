package studio.velleno.checkcell

/** Aviso de privacidade e suporte mostrado por PrivacyAndSupportButton. */
const val POLITICA_LEGAL_COMPLETA_BR =
    "Check Cell é uma ferramenta para técnicos testarem aparelhos.\n\n" +
        "Dados da conta: o e-mail e a senha são enviados ao nosso servidor apenas para criar a " +
        "conta e entrar. A senha não fica guardada no aparelho; fica guardado somente o token da " +
        "sessão, até você sair ou excluir a conta.\n\n" +
        "Acesso temporário: a autorização por QR Code vale por 2 horas e é guardada no aparelho " +
        "só enquanto estiver válida.\n\n" +
        "Testes: câmera, microfone, alto-falante, sensores e bateria são usados apenas no próprio " +
        "aparelho, durante cada teste. A gravação do microfone é apagada ao sair do teste e nenhum " +
        "resultado de teste é enviado.\n\n" +
        "Seus direitos (LGPD): você pode excluir a conta e os dados ligados a ela a qualquer " +
        "momento em Conta / Configurações, ou pedir ajuda ao suporte pelo e-mail abaixo."
