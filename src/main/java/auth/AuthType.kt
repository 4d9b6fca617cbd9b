package auth

/** How the login code reaches the user (the server offers some of these; handed between screens by ordinal). */
enum class AuthType {
    SMS, WhatsApp, WhatsAppSms, Telegram, Call
}
