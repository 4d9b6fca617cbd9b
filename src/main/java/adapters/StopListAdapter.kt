package adapters

import entities.StopListItem

/** The dishes that can't be made, a row each. */
class StopListAdapter(items: List<StopListItem>) : TextRowsAdapter<StopListItem>(items, { it.name })
