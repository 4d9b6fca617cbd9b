/*
 * Enumerates five auth channels, from SMS to Call.
 */
package auth

enum class AuthType {
    SMS, WhatsApp, WhatsAppSms, Telegram, Call
}
