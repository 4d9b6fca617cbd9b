package ru.obterel.android.feature.profile

import androidx.fragment.app.Fragment

class EditProfileFlowFragment : Fragment()
