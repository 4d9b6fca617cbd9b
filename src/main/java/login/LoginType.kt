package login

import auth.AuthType

/** A way to get the login code that the server offers, as the login screen's grid shows it. */
data class LoginType(val type: AuthType, val title: String, val isSelected: Boolean = false)
