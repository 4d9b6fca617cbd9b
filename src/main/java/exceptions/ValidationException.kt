/*
 * Exception carrying an optional code and field violations, given either directly or inside
 * result. Each Reason holds a code string.
 */
package exceptions

class ValidationException(
    message: String?,
    val code: String? = null,
    val violations: List<Violation>? = null,
    val result: Result? = null
) : Exception(message) {

    class Violation(val field: String?, val message: String?)

    class Result(val violations: List<Violation>?)

    enum class Reason(val code: String) {
        INVALID_DEPARTMENT_DELIVERY("invalid_department_delivery")
    }
}
