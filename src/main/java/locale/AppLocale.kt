/*
 * Enumerates the two supported app locales, RU and AE.
 */
package locale

enum class AppLocale { RU, AE }
