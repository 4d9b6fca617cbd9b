/*
 * Shows stop-list items as text rows, each labelled with the item's name.
 */
package adapters

import entities.StopListItem

class StopListAdapter(items: List<StopListItem>) : TextRowsAdapter<StopListItem>(items, { it.name })
