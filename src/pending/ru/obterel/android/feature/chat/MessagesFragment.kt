package ru.obterel.android.feature.chat

import androidx.fragment.app.Fragment

class MessagesFragment : Fragment()
