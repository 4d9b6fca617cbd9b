package appsettings

data class Settings(val bonusSystem: Program?, val referralProgram: Program?, val latestVersion: String?) {
    data class Program(val isEnabled: Boolean?)
}
