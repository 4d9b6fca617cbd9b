package ru.obterel.android.feature.bonus.registration

import androidx.fragment.app.Fragment

class RegistrationBonusFragment : Fragment()
