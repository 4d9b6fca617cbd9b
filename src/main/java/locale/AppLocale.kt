package locale

/** The country the shop works in: addresses in the Emirates (AE) have no flats, entrances or private houses. */
enum class AppLocale { RU, AE }
