/*
 * Shows a legal document, fetched by name from the shop API, as plain text on a scrollable white
 * page built in code. The request starts in onViewCreated. It writes the response's text field
 * into the page's single TextView, or a generic error string on failure. The request is disposed
 * together with the view.
 */
package ru.obterel.android.feature.login

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.disposables.Disposable
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import schedulers.io

class TermsFragment : Fragment() {

    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(requireContext()).apply {
            setBackgroundColor(Color.WHITE)
            // Clickable so that taps are consumed by this page and do not reach views underneath.
            isClickable = true
            addView(TextView(context).apply { setPadding(48, 48, 48, 48) })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout built in onCreateView always has the TextView as its only child.
        val text = (view as ScrollView).getChildAt(0) as TextView
        disposable = (requireActivity().application as ObterelApplication).component.shopApi().terms(arguments?.getString("document"))
            .io()
            .subscribe({ text.text = it["text"].asString }, { text.setText(R.string.error_app) })
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(document: String) = TermsFragment().apply { arguments = bundleOf("document" to document) }
    }
}
