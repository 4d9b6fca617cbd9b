package appsettings

/** The shop's settings for the app. */
data class Settings(val bonusSystem: BonusSystem?, val latestVersion: String?) {
    data class BonusSystem(val isEnabled: Boolean?)
}
