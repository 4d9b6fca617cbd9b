package analytics

/** What the user did, for the event log. */
enum class AnalyticsAction {
    DELIVERY_TYPE, CHOOSE_USER_ADDRESS, BACK_FROM_ADDRESS, CHOOSE_CITY, ADDRESS_ON_MAP, GET_CURRENT_GEOPOSITION, CONFIRM_ADDRESS
}
