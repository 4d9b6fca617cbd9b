/*
 * One login option: its auth type, its label and a selection flag.
 */
package login

import auth.AuthType

data class LoginType(val type: AuthType, val title: String, val isSelected: Boolean = false)
