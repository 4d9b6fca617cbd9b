package ru.obterel.android.feature.burger.address

import androidx.fragment.app.Fragment

class SavedAddressesRedesignFragment : Fragment()
