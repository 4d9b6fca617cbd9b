package ru.obterel.android.feature.cart.delivery

import androidx.fragment.app.Fragment

class CartDeliveryFragment : Fragment()
