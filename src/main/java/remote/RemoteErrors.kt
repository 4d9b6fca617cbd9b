package remote

object RemoteErrors {

    /** The server refused a request and explained why in [detail]. */
    class DetailedException(val detail: String) : Exception(detail)
}
