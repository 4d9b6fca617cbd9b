package analytics

/** Screen events, for the event log. */
enum class AnalyticsEvent { STORIES, CATALOG_CATEGORIES, SIDE_MENU, SORT_CATALOG, BONUSES_IN_CATALOG }
