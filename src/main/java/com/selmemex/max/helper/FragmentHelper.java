/*
 * Switches screens by showing, hiding, adding and removing fragments in R.id.layout_content, all
 * found by string tag. The top-level screens use FRAGMENT_PROGRESS, FRAGMENT_ACTIVITY and
 * FRAGMENT_SETTINGS, and the settings sub-screens use FRAGMENT_SETTINGS_* tags. hideAllFragment
 * hides every one of these in one transaction, and showFragment calls it before showing its
 * target, so a shown fragment replaces whatever was visible. A new tag has to be added to
 * hideAllFragment and to both settings methods, or it will not be hidden or shown with the rest.
 */
package com.selmemex.max.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.selmemex.bsport.R;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.ProgressFragment;
import com.selmemex.max.main.SettingsFragment;

public class FragmentHelper {

	/**
	 * Manager taken from the constructor's activity. hideAllFragment always uses this one, even
	 * when other methods are given a different manager.
	 */
	private FragmentManager fMgr = null;

	public FragmentHelper(Activity context) {
		fMgr = context.getFragmentManager();
	}
	
	/**
	 * Removes every settings sub-screen that exists, each in its own transaction, then shows the
	 * settings screen or adds a new one. Unlike showFragmentSettings, the add path here does not
	 * hide other fragments first.
	 */
	public void removeSettingSonFragmentAndShowSettingsFragment(){
		
		Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if (fragment_profile != null){
			removeFragment(fMgr, fragment_profile);
		}
		
		Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if (fragment_goal != null){
			removeFragment(fMgr, fragment_goal);
		}
		
		Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if (fragment_reminder != null){
			removeFragment(fMgr, fragment_reminder);
		}
		
		Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if (fragment_alarm != null){
			removeFragment(fMgr, fragment_alarm);
		}
		
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us != null){
			removeFragment(fMgr, fragment_about_us);
		}
		
		Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if (fragment_manual != null){
			removeFragment(fMgr, fragment_manual);
		}
		
		Fragment fragment_lost_mode = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");
		if (fragment_lost_mode != null){
			removeFragment(fMgr, fragment_lost_mode);
		}
		
		//remind function 
		Fragment fragment_remind_function = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null){
			removeFragment(fMgr, fragment_remind_function);
		}
		
		//only use for test
		Fragment fragment_test = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_TEST");
		if (fragment_test != null){
			removeFragment(fMgr, fragment_test);
		}
		
		Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null) {
			showFragment(fMgr, fragment_settings);
		}else {
			fragment_settings = new SettingsFragment();
			addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
		}
	}
	
	/**
	 * Adds the progress screen the first time, after hiding everything; later calls show the
	 * existing one, which hides the rest through showFragment.
	 */
	public void showFragmentProgress() {
		Fragment fragment_progress = fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		if (fragment_progress == null) {
			hideAllFragment();
			fragment_progress = new ProgressFragment();
			addFragment(fMgr, fragment_progress, "FRAGMENT_PROGRESS");
		}else {
			showFragment(fMgr, fragment_progress);
		}
	}

	/**
	 * Follows the same pattern as showFragmentProgress, for the FRAGMENT_ACTIVITY tag.
	 */
	public void showFragmentActivity() {
		Fragment fragment_activity = fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		if (fragment_activity == null) {
			hideAllFragment();
			fragment_activity = new ActivityFragment();
			addFragment(fMgr, fragment_activity, "FRAGMENT_ACTIVITY");
		}else{
			showFragment(fMgr, fragment_activity);
		}
	}

	/**
	 * Reopens the settings area: any existing sub-screen is shown again, and the main settings
	 * screen is shown or added only when no sub-screen exists.
	 */
	public void showFragmentSettings() {
		
		// Each showFragment hides everything first, so when several sub-screens exist only the
		// last one found in this order stays visible. For example, with profile and alarm both
		// present, alarm wins.
		Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if (fragment_profile != null){
			showFragment(fMgr, fragment_profile);
		}
		
		Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if (fragment_goal != null){
			showFragment(fMgr, fragment_goal);
		}
		
		Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if (fragment_reminder != null){
			showFragment(fMgr, fragment_reminder);
		}
		
		Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if (fragment_alarm != null){
			showFragment(fMgr, fragment_alarm);
		}
		
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us != null){
			showFragment(fMgr, fragment_about_us);
		}
		
		Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if (fragment_manual != null){
			showFragment(fMgr, fragment_manual);
		}
		
		Fragment fragment_lost_mode = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");
		if (fragment_lost_mode != null){
			showFragment(fMgr, fragment_lost_mode);
		}
		
		Fragment fragment_remind_function = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null){
			showFragment(fMgr, fragment_remind_function);
		}
		
		//only use for test
		Fragment fragment_test = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_TEST");
		if (fragment_test != null){
			showFragment(fMgr, fragment_test);
		}
		
		if(fragment_profile == null 
				&& fragment_goal == null
				&& fragment_reminder == null
				&& fragment_alarm == null
				&& fragment_about_us == null
				&& fragment_manual == null
				&& fragment_lost_mode == null
				&& fragment_remind_function == null
				&& fragment_test == null){
			Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
			if (fragment_settings == null){
				hideAllFragment();
				fragment_settings = new SettingsFragment();
				addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
			}else{
				showFragment(fMgr, fragment_settings);
			}
		}		
	}

	public void hideAllFragment() {

		// Collects a hide for each known tag into one transaction, so a single commit covers them
		// all; tags with no fragment are skipped.
		FragmentTransaction ft = fMgr.beginTransaction();
		Fragment fragment_progress = fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		if (fragment_progress != null) {
			ft.hide(fragment_progress);
		}
		Fragment fragment_activity = fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		if (fragment_activity != null) {
			ft.hide(fragment_activity);
		}

		Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null) {
			ft.hide(fragment_settings);
		}

		Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if (fragment_profile != null) {
			ft.hide(fragment_profile);
		}
		
		Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if (fragment_goal != null) {
			ft.hide(fragment_goal);
		}
		
		Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if (fragment_reminder != null) {
			ft.hide(fragment_reminder);
		}
		
		Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if (fragment_alarm != null) {
			ft.hide(fragment_alarm);
		}
		
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if(fragment_about_us != null){
			ft.hide(fragment_about_us);
		}
		
		Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if(fragment_manual != null){
			ft.hide(fragment_manual);
		}
		
		Fragment framgent_lost_mode = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");
		if(framgent_lost_mode != null){
			ft.hide(framgent_lost_mode);
		}
		
		Fragment fragment_remind_function = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null){
			ft.hide(fragment_remind_function);
		}
		
		//only use for test
		Fragment fragment_test = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_TEST");
		if (fragment_test != null){
			ft.hide(fragment_test);
		}
		
		ft.commit();
	}

	/**
	 * The tag given here is the key every findFragmentByTag lookup in this class relies on. A null
	 * manager or a null fragment makes the call do nothing.
	 */
	public void addFragment(FragmentManager fMgr, Fragment fragment, String fragmentTag) {
		if (fMgr != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			if (fragment != null) {

				ft.add(R.id.layout_content, fragment, fragmentTag);
				ft.commit();
			}
		}
	}

	/**
	 * Hides through the field manager, then shows through the given one, in two separate commits.
	 */
	public void showFragment(FragmentManager fMgr, Fragment fragment) {
		hideAllFragment();
		FragmentTransaction ft = fMgr.beginTransaction();
		if (fragment != null) {
			ft.show(fragment);
			ft.commit();
		}
	}
	
	/**
	 * A null fragment makes this do nothing.
	 */
	public void removeFragment(FragmentManager fMgr, Fragment fragment){
		if (fragment != null){
			FragmentTransaction ft = fMgr.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
	}

	/**
	 * Removes the fragment through its own manager, then adds a fresh SettingsFragment under
	 * FRAGMENT_SETTINGS whether or not one already exists. actionBack reuses an existing one
	 * instead.
	 */
	public void removeThisAndShowSettingFragment(Fragment fragment) {
	
		FragmentManager fMgr = fragment.getFragmentManager();
		removeFragment(fMgr, fragment);
		
		Fragment fragment_settings = new SettingsFragment();
		addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
	}

	public void hideSettingFragment(FragmentManager fMgr) {
		// The cast requires any fragment tagged FRAGMENT_SETTINGS to be a SettingsFragment, or
		// ClassCastException is thrown.
		SettingsFragment fragment_settings = (SettingsFragment)fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			ft.hide(fragment_settings);
			ft.commit();
		}
	}
	
	/**
	 * Removes the given sub-screen and returns to settings using the activity's manager. An
	 * existing settings screen is reused; otherwise a new one is added without hiding the others.
	 */
	public void actionBack(Activity activity, Fragment fragment_remove){
		FragmentManager fMgr = activity.getFragmentManager();
		
		removeFragment(fMgr, fragment_remove);
		
		Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null) {
			showFragment(fMgr, fragment_settings);
		}else {
			fragment_settings = new SettingsFragment();
			addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
		}
		
	}

}
