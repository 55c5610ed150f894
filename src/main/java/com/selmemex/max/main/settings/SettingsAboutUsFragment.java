package com.selmemex.max.main.settings;

import android.app.Fragment;

// SKELETON: to be written
public class SettingsAboutUsFragment extends Fragment {
}
