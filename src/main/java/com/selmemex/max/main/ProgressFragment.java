package com.selmemex.max.main;

import android.app.Fragment;

// SKELETON: to be written
public class ProgressFragment extends Fragment {
}
