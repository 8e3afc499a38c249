/*
 * Holds the fixed texts for each message kind shared by SMS and WhatsApp: a default body, an intro
 * for landing-page SMS, and a landing page title and body. The texts use the placeholders {nome},
 * {tessera} and {punti}. WhatsAppHelper.formatMessage replaces every occurrence of them with the
 * holder name ("Cliente" if blank), the card number and the points to two decimals.
 */
package it.garvaren.fidelity.ui

/**
 * Tipologia di messaggio condiviso da SMS e WhatsApp. Ogni tipo ha un corpo
 * predefinito, un testo introduttivo per gli SMS con landing page e il titolo e il
 * testo della landing page dedicata.
 */
enum class MessageTemplateType(
    val label: String,
    val defaultBody: String,
    val smsLandingText: String,
    val landingTitle: String,
    val landingBody: String
) {
    /**
     * The "\n" breaks split the landing body into four lines: greeting, offer text, balance and
     * closing.
     */
    VOLANTINO(
        label = "Volantino",
        defaultBody = "Ciao {nome}, e' arrivato il nuovo Volantino Promozioni! " +
            "Scopri le offerte riservate alla tua tessera {tessera} " +
            "(hai {punti} punti). Ti aspettiamo in negozio!",
        smsLandingText = "Ciao {nome}, sfoglia il nostro nuovo Volantino Promozioni " +
            "riservato alla tua tessera {tessera}:",
        landingTitle = "Nuovo Volantino Promozioni!",
        landingBody = "Ciao {nome},\n" +
            "scopri tutte le offerte esclusive del nostro nuovo volantino " +
            "riservate ai titolari di tessera Fidelity ({tessera}).\n" +
            "Saldo attuale: {punti} punti.\n" +
            "Ti aspettiamo in negozio!"
    ),
    /**
     * As in every type, smsLandingText has no {punti}, so the points appear only in the body and
     * on the landing page.
     */
    PUNTI(
        label = "Punti",
        defaultBody = "Ciao {nome}, ti ricordiamo che sulla tua tessera Fidelity " +
            "{tessera} hai accumulato {punti} punti! Vieni a trovarci per scoprire " +
            "i premi e i vantaggi riservati.",
        smsLandingText = "Ciao {nome}, consulta il saldo punti aggiornato della " +
            "tua tessera {tessera}:",
        landingTitle = "Il tuo Saldo Punti Fidelity",
        landingBody = "Ciao {nome},\n" +
            "sulla tua tessera Fidelity {tessera} risultano {punti} punti accumulati.\n" +
            "Passa in negozio per utilizzarli!"
    ),
    /**
     * The body and the landing page both put the points in parentheses next to the card number.
     */
    PROMOZIONE(
        label = "Promozione",
        defaultBody = "Ciao {nome}, abbiamo una promozione speciale in corso riservata " +
            "alla tua tessera {tessera} (hai {punti} punti)! Approfittane subito in negozio.",
        smsLandingText = "Ciao {nome}, scopri la promozione in corso riservata alla " +
            "tua tessera {tessera}:",
        landingTitle = "Promozione in Corso!",
        landingBody = "Ciao {nome},\n" +
            "non perdere la promozione in corso riservata ai clienti Fidelity " +
            "(tessera {tessera}, saldo {punti} punti).\n" +
            "Ti aspettiamo in negozio!"
    ),
    /**
     * Here defaultBody and smsLandingText are empty, so this type has no preset message text. Its
     * landing title and body are still fixed and use all three placeholders.
     */
    PERSONALIZZATO(
        label = "Personalizzato",
        defaultBody = "",
        smsLandingText = "",
        landingTitle = "Comunicazione Fidelity",
        landingBody = "Ciao {nome},\n" +
            "questa comunicazione e' dedicata alla tua tessera {tessera} " +
            "(saldo: {punti} punti)."
    )
}
