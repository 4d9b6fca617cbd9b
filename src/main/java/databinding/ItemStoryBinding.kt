package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.obterel.android.R

/** Views of item_story.xml: a story's preview square and its title. */
class ItemStoryBinding private constructor(val root: View) {
    val storyPreview: View = root.requireViewById(R.id.storyPreview)
    val storyTitle: TextView = root.requireViewById(R.id.storyTitle)

    companion object {
        fun bind(view: View) = ItemStoryBinding(view)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_story, parent, attachToParent))
    }
}
