package ru.obterel.android.feature.cart.confirmation

import androidx.fragment.app.Fragment

class CartConfirmationFragment : Fragment()
