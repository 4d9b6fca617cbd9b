/*
 * Holds an exception type whose message is the detail text it carries.
 */
package remote

object RemoteErrors {

    class DetailedException(val detail: String) : Exception(detail)
}
