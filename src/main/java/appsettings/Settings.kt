/*
 * Nullable feature switches for the bonus and referral programs, plus latest version and service
 * chat.
 */
package appsettings

data class Settings(val bonusSystem: Program?, val referralProgram: Program?, val latestVersion: String?, val serviceChat: Boolean?) {
    data class Program(val isEnabled: Boolean?)
}
