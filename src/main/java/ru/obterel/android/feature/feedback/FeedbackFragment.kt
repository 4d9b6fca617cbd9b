/*
 * Shows a feedback page in a WebView built in code, loading the URL passed in the arguments with
 * JavaScript enabled. newInstance must be used to create it, because onCreateView throws when the
 * URL argument is missing.
 */
package ru.obterel.android.feature.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

class FeedbackFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = WebView(requireContext()).apply {
        settings.javaScriptEnabled = true
        loadUrl(requireArguments().getString(ARG_URL)!!)
    }

    companion object {
        private const val ARG_URL = "ru.goulash.losossir.extra.URL"

        fun newInstance(url: String) = FeedbackFragment().apply { arguments = bundleOf(ARG_URL to url) }
    }
}
