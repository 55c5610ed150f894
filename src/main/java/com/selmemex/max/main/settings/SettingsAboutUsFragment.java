/*
 * Shows the app name and the installed version name on a settings page. Its title-logo and back
 * buttons hand off to ActivityFragment and FragmentHelper.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmemex.bsport.R;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;

/**
 * App name and version.
 */
public class SettingsAboutUsFragment extends Fragment {

	/**
	 * Created in onCreateView before the listeners are attached, so the back click always finds it
	 * set.
	 */
	private FragmentHelper fHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_about_us, container, false);
		fHelper = new FragmentHelper(getActivity());
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.button_back).setOnClickListener(myOnClickListener);
		// Stays empty when the package lookup fails, so the version line then shows only the
		// Version label and a space.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) view.findViewById(R.id.text_about_us)).setText(R.string.app_name);
		((TextView) view.findViewById(R.id.text_version)).setText(getString(R.string.Version) + " " + version);
		return view;
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				fHelper.actionBack(getActivity(), SettingsAboutUsFragment.this);
				break;
			}
		}
	};
}
