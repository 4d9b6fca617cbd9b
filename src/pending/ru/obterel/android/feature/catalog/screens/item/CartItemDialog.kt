package ru.obterel.android.feature.catalog.screens.item

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import args.CartItemArgs

class CartItemDialog : DialogFragment() {
    companion object {
        fun createArguments(info: CartItemArgs, fromScreen: String): Bundle = TODO("joins later")
    }
}
