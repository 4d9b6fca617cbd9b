/*
 * Declares the two chat action kinds, phone and URL, nested in an empty class.
 */
package actions

class ChatAction {
    enum class ChatActionType { PHONE, URL }
}
