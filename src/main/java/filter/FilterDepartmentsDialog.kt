/*
 * Lets the user toggle department filter tags and returns the ids of the selected ones. The tag
 * models live in filteredTags and are read first from saved state, otherwise from the arguments
 * written by newInstance. onViewCreated builds one checkable view per model, each with a
 * TagToggleListener that calls back into onTagToggled. That method replaces the list with updated
 * copies. Apply turns the current list into an IntArray of selected ids, posts it as a fragment
 * result and dismisses.
 */
package filter

import android.os.Bundle
import android.view.View
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import base.viewBinding
import databinding.DialogFilterDepartmentsBinding
import models.SerialParcelable
import ru.obterel.android.R
import tags.TagListener
import tags.TagViewFactory

class FilterDepartmentsDialog : BaseBottomSheet() {

	override fun getLayoutRes() = R.layout.dialog_filter_departments

	private var filteredTags: List<FilterDepartmentTagModel>? = null

	private val binding by viewBinding(DialogFilterDepartmentsBinding::bind)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Saved state takes priority so that toggles made before the fragment is recreated are
		// kept; both bundles use the same key.
		filteredTags = if (
			savedInstanceState != null &&
			savedInstanceState.containsKey("ru.goulash.losossir.FilterDepartmentsDialog.ARG_FILTERED_TAGS")
		) {
			BundleCompat.getParcelableArrayList(
				savedInstanceState,
				"ru.goulash.losossir.FilterDepartmentsDialog.ARG_FILTERED_TAGS",
				FilterDepartmentTagModel::class.java
			)
		} else {
			BundleCompat.getParcelableArrayList(
				requireArguments(),
				"ru.goulash.losossir.FilterDepartmentsDialog.ARG_FILTERED_TAGS",
				FilterDepartmentTagModel::class.java
			)
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putParcelableArrayList(
			"ru.goulash.losossir.FilterDepartmentsDialog.ARG_FILTERED_TAGS",
			ArrayList(filteredTags.orEmpty())
		)
		super.onSaveInstanceState(outState)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val tagViews = filteredTags?.createTagViews()
		// Only a missing list reaches the dismiss branch; an empty list passes this check and
		// leaves the tag group empty.
		if (tagViews != null) {
			for (tagView in tagViews) {
				binding.cgTags.addView(tagView)
			}

		} else {
			dismiss()
		}

		binding.btnApply.setOnClickListener(::onApplyClick)
	}

	private fun onApplyClick(v: View) {
		sendResult()
	}

	private fun List<FilterDepartmentTagModel>.createTagViews(): List<View> {
		val factory = TagViewFactory()

		return map { tag ->
			val listener = TagToggleListener(
				tagModel = tag,
				hostFragment = this@FilterDepartmentsDialog,
			)
			// Each view's checked state comes from the model's current isSelected, so views built
			// after a restore match the restored selection.
			factory.createView(binding.root.context, listener).apply {
				text = tag.text
				isChecked = tag.isSelected
			}
		}
	}

	private fun onTagToggled(tagId: Int) {
		// Models are immutable, so the whole list is rebuilt: with ids 1 (selected) and 2 (not),
		// toggling 2 leaves both selected, and toggling 2 again restores the original state.
		filteredTags = filteredTags?.map { tag ->
			tag.copy(isSelected = if (tagId == tag.id) tag.isSelected.not() else tag.isSelected)
		}
	}

	private fun sendResult() {
		// For the example above, the result is [1, 2]; when there is no list, an empty array is
		// sent.
		val selected = filteredTags
			?.filter(FilterDepartmentTagModel::isSelected)
			?.map(FilterDepartmentTagModel::id)
			?.toIntArray()
			?: IntArray(0)
		setFragmentResult(
			"ru.goulash.losossir.FilterDepartmentsDialog.REQUEST_KEY",
			bundleOf(
				"ru.goulash.losossir.FilterDepartmentsDialog.REQUEST_KEY.REQUEST_FILTER_TAGS" to selected
			)
		)
		dismiss()
	}

	data class FilterDepartmentTagModel(
		val id: Int,
		val icon: String,
		val text: String,
		val isSelected: Boolean
	) : SerialParcelable() {
		companion object CREATOR : android.os.Parcelable.Creator<FilterDepartmentTagModel> by SerialParcelable.Creator({ arrayOfNulls(it) })
	}

	/**
	 * Only the captured model's id is read, so its possibly stale isSelected value never affects
	 * the toggle.
	 */
	class TagToggleListener(
		private val tagModel: FilterDepartmentTagModel,
		private val hostFragment: FilterDepartmentsDialog,
	) : TagListener {

		override fun onViewSelected(view: View) {
			hostFragment.onTagToggled(tagModel.id)
		}
	}

	companion object {

		fun newInstance(filteredTags: List<FilterDepartmentTagModel>): FilterDepartmentsDialog {
			return FilterDepartmentsDialog().apply {
				arguments = bundleOf(
					"ru.goulash.losossir.FilterDepartmentsDialog.ARG_FILTERED_TAGS" to filteredTags
				)
			}
		}
	}
}
