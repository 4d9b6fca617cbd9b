package ru.obterel.android.feature.cart.confirmation.dialog.card

import androidx.fragment.app.Fragment

class ChooseCardFragment : Fragment()
