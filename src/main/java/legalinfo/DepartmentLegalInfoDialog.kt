/*
 * Shows a department's legal details as one block of text and offers to close, copy or share it.
 * The info is read from the arguments; if it is absent, the sheet dismisses itself. Otherwise the
 * non-blank fields are joined into a single string. That string is both displayed and captured by
 * the copy and share listeners, so all three always use the same text.
 */
package legalinfo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import app.base.BaseBottomSheet
import base.viewBinding
import databinding.DialogDepartmentLegalInfoBinding
import model.Department.DepartmentLegalInfo
import ru.obterel.android.R

internal class DepartmentLegalInfoDialog : BaseBottomSheet() {

	override fun getLayoutRes() = R.layout.dialog_department_legal_info

	private val binding by viewBinding(DialogDepartmentLegalInfoBinding::bind)

	/**
	 * Read lazily from the arguments on first access; the value is null when no info was stored
	 * under the key.
	 */
	private val legalInfo: DepartmentLegalInfo? by lazy {
		BundleCompat.getParcelable(
			requireArguments(),
			"ru.goulash.losossir.DepartmentLegalInfoDialog.ARG_LEGAL_INFO",
			DepartmentLegalInfo::class.java
		)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(binding) {
		super.onViewCreated(view, savedInstanceState)
		val info = legalInfo
		if (info != null) {
			val legalInfoText = buildLegalText(info)
			tvLegalInfo.text = legalInfoText
			setupButtons(legalInfoText)
		} else {
			dismiss()
		}
	}

	/**
	 * A newline follows a field only when a later field is non-blank, so there is no trailing or
	 * doubled newline: a title "A", a blank primary field, a secondary "B" and a blank additional
	 * field give "A\nB".
	 */
	private fun buildLegalText(info: DepartmentLegalInfo): String = buildString {
		if (!info.title.isBlank()) {
			append(info.title)
			if (anyNotBlank(info.primaryInfo, info.secondaryInfo, info.additionalInfo)) {
				append("\n")
			}
		}
		if (!info.primaryInfo.isBlank()) {
			append(info.primaryInfo)
			if (anyNotBlank(info.secondaryInfo, info.additionalInfo)) {
				append("\n")
			}
		}
		if (!info.secondaryInfo.isBlank()) {
			append(info.secondaryInfo)
			if (anyNotBlank(info.additionalInfo)) {
				append("\n")
			}
		}
		if (!info.additionalInfo.isBlank()) {
			append(info.additionalInfo)
		}
	}

	/**
	 * Called only after the info was found, so the text passed in is never built from missing
	 * data.
	 */
	private fun setupButtons(legalInfoText: String) = with(binding) {
		btnClose.setOnClickListener(::onCloseClick)
		val clipManager = requireContext().getSystemService(
			Context.CLIPBOARD_SERVICE
		) as ClipboardManager
		inputLayoutCopy.setOnClickListener { onCopyClick(legalInfoText, clipManager, this, it) }
		btnShare.setOnClickListener { onShareClick(legalInfoText, it) }
	}

	private fun anyNotBlank(vararg strings: String?): Boolean {
		return strings.any { it != null && !it.isBlank() }
	}

	private fun onCloseClick(view: View) {
		dismiss()
	}

	private fun onCopyClick(
		legalInfoText: String,
		clipManager: ClipboardManager,
		binding: DialogDepartmentLegalInfoBinding,
		view: View
	) {
		val clipData = ClipData.newPlainText("Legal Info Department", legalInfoText)
		clipManager.setPrimaryClip(clipData)
		// The checkmark serves as copy feedback; nothing in this class switches the icon back.
		binding.inputLayoutCopy.setEndIconDrawable(R.drawable.ic_checkmark)
	}

	private fun onShareClick(legalInfoText: String, view: View) {
		val intent = Intent().apply {
			action = Intent.ACTION_SEND
			putExtra(Intent.EXTRA_TEXT, legalInfoText)
			type = "text/plain"
		}
		// The chooser title reuses the info's title, read again through the lazy property.
		startActivity(Intent.createChooser(intent, legalInfo?.title))
	}

	companion object {

		fun newInstance(info: DepartmentLegalInfo): DepartmentLegalInfoDialog {
			return DepartmentLegalInfoDialog().apply {
				arguments = bundleOf(
					"ru.goulash.losossir.DepartmentLegalInfoDialog.ARG_LEGAL_INFO" to info
				)
			}
		}
	}
}
