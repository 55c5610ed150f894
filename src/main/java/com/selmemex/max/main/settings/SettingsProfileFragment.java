/*
 * Edits the stored user profile (gender, name, language, height, weight and a daily begin and end
 * hour) and runs the account actions: log in and out, sign up, password reset, upload and
 * download. A single click listener sends each view id to an action method. Saving validates the
 * fields, inserts or updates a Profile row keyed by name, stores that name in shared preferences,
 * moves to the next fragment and notifies both listeners and the host. Each network action shows
 * the shared progress dialog and starts a NetworkHelper request; the receiver registered in
 * onCreateView closes that dialog when the result broadcast arrives. Two wheel panels, one for
 * language and one for hour and minute, are shown and hidden in turn, and clickTimeType carries
 * the chosen time field from opening a panel to its commit.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.KeyBoardHelper;
import com.selmemex.max.helper.NetworkHelper;
import com.selmemex.max.helper.ShareHelper;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsProfileFragment extends Fragment {
	
	/**
	 * Opened in onCreateView under "KEY_WRISTBAND". actionSave opens it again if it is still null
	 * before writing the profile name.
	 */
	private SharedPreferences mPrefs = null;
	
	/**
	 * Key of the profile loaded by initProfileData. It is read from "KEY_PROFILE_NAME" and falls
	 * back to "NAME", the same value actionSave stores for an unnamed profile.
	 */
	private String profile_name = null;
	/**
	 * Set only when a reset request is sent. The reset-success broadcast later passes it to
	 * NetworkHelper.setPassword, so the stored password changes only after the server confirms.
	 */
	private String passwordNew = null;
	/**
	 * In-memory password from the password dialog, used by login and sign-up. It is null until the
	 * dialog is committed and is set back to null on log out.
	 */
	private String password = null;
	
	private FragmentHelper fHelper; 	
	/**
	 * One progress dialog shared by every network action. Each action dismisses the previous
	 * dialog before it assigns a new one, and the receiver dismisses it when a result arrives.
	 */
	private ProgressDialog dialog_network = null;
	
	private RadioButton radio_man, radio_woman;
	private TextView text_name, text_language;
	private EditText edit_height, edit_weight;
	private TextView text_password;
	private TextView text_login;
	private ImageView button_upload, button_download;
	
	//wheel view
	private View view_select, view_time;
	private Button button_register, button_reset_password;
	private WheelView wheel_select, wheel_hour, wheel_minute;
	private ArrayWheelAdapter<String> adapter_language, adapter_hour_24, adapter_hour_23, adapter_minute;
	private TextView text_time_begin, text_time_end;
	/**
	 * 1 means the begin time is being edited and 2 means the end time. It is set on click and read
	 * again in actionTimeCommit. With the initial 0, neither branch runs in either method.
	 */
	private int clickTimeType = 0;
	
	/**
	 * Implemented by the host activity. It is called once after each successful save, after the
	 * fragment switch and the success broadcast.
	 */
	public interface OnProfileUpdateListener{
		public void onProfileUpdate();
	}
	
	/**
	 * Assigned in onAttach, so it is set before any save can run.
	 */
	private OnProfileUpdateListener mCallback; 

	/**
	 * The order of calls matters. initUI must bind the views before initProfileData fills them,
	 * and profile_name must be read before initProfileData uses it as the lookup key.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.fragment_settings_profile_, container, false);
		 
		 mPrefs = this.getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		 profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		 System.out.println("save name: " + profile_name);
		 
		 fHelper = new FragmentHelper(this.getActivity());
		 initUI(view);
		 initProfileData();
		 // Registered on each view creation and unregistered in onDestroy. Until then, result
		 // broadcasts update this fragment's views and dialogs.
		 initBroadcastReceiver();
		 return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.getActivity().unregisterReceiver(myNetworkBroadcastReceiver);
	}
	
	/**
	 * Casts the host immediately, so a host that does not implement the interface fails at attach
	 * time with a message naming it, not later during a save.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnProfileUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnProfileUpdateListener");
		}
	}
	
	/**
	 * Shared by every clickable view bound in initUI. Back, save and language hide the soft
	 * keyboard before they act.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionBack();
				break;
			case R.id.button_save:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionSave();
				break;
			case R.id.layout_name:
				actionClickName();
				break;
			case R.id.layout_password:
				actionClickPassword();
				break;
			case R.id.layout_language:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionClickLanguage();
				break;
			case R.id.button_upload:
				actionClickUpload();
				break;
			case R.id.button_download:
				actionClickDownload();
				break;
			case R.id.text_date_time_begin:
				// The time type must be set before actionClickTime, because both that method and
				// the later commit choose their hour array and target text view from it.
				clickTimeType = 1; 
				actionClickTime();
				break;
			case R.id.text_date_time_end:
				clickTimeType = 2; 
				actionClickTime();
				break;
			case R.id.layout_login:
				actionClickLogin();
				break;
			case R.id.button_register:
				actionClickRegister();
				break;
			case R.id.button_reset_password:
				actionClickResetPassword();
				break;
			case R.id.button_one_wheel_commit:
				actionClickLanguageCommit();
				break;
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Registered in onCreateView and unregistered in onDestroy. Each branch closes the current
	 * progress dialog before the result alert is shown.
	 */
	private BroadcastReceiver myNetworkBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Changing the row label to Log_Out matches actionClickLogin, which offers log out
			// once NetworkHelper holds credentials.
			if (action.equals("ACTION_NETWORK_LOGIN_SUCCESS")){
				text_login.setText(getString(R.string.Log_Out));
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Success), 
						getString(R.string.Log_In_Successful), null);
			}else if(action.equals("ACTION_NETWORK_LOGIN_FAIL")){
				System.out.println("receive login fall action");
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Error), 
						getString(R.string.name_or_password_error), null);
			}else if (action.equals("ACTION_NETWORK_REGISTER_SUCCESS")){	
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Success), 
						getString(R.string.Sign_Up_Successful), null);
			}else if (action.equals("ACTION_NETWORK_REGISTER_FAIL")){	
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Error), 
						getString(R.string.Account_already_exists), null);
			}else if (action.equals("ACTION_NETWORK_UPLOAD_SUCCESS")){	
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Success), 
						getString(R.string.Upload_Complete), null);
			}else if (action.equals("ACTION_NETWORK_DOWNLOAD_SUCCESS")){	
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Success), 
						getString(R.string.Download_Complete), null);
			}else if (action.equals("ACTION_NETWORK_UPLOAD_FAIL") || action.equals("ACTION_NETWORK_DOWNLOAD_FAIL")){
				// Each failed request of an upload reports; only the first, while the progress
				// dialog shows, is told.
				if (dialog_network != null && dialog_network.isShowing()){
					DialogHelper.dismissDialog(dialog_network);
					DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Error),
							getString(action.equals("ACTION_NETWORK_UPLOAD_FAIL") ? R.string.Upload_Failed : R.string.Download_Failed), null);
				}
			}else if (action.equals("ACTION_NETWORK_NO_DATA")){	
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Error), 
						getString(R.string.not_data), null);
			}else if (action.equals("ACTION_NETWORK_RESET_PASSWORD_SUCCESS")){	
				DialogHelper.dismissDialog(dialog_network);
				DialogHelper.showAlertDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Success), 
						getString(R.string.Reset_the_password_successful), null);
				// The value comes from the field set in showResetPasswordDialog when the request
				// was sent.
				NetworkHelper.setPassword(passwordNew);
			}
		}
	};
	
	/**
	 * In a new startup, going back leaves this activity for BluetoothActivity and finishes it.
	 * Otherwise FragmentHelper handles the back step.
	 */
	private void actionBack(){
		
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(this.getTag(), "is new start up: " + isNewsStartup);
		
		if (isNewsStartup){
			Intent intent = new Intent(getActivity(), BluetoothActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		}
		else{
			fHelper.actionBack(getActivity(), this);
		}
	}
	
	/**
	 * Validates the time range, height and weight before building a Profile. On success it writes
	 * the database, shared preferences and fragments in that order. On failure it shows a toast
	 * and changes nothing.
	 */
	private void actionSave(){
		
		String time_begin = text_time_begin.getText().toString();
		String time_end = text_time_end.getText().toString(); 

		// Only the two leading hour digits are compared, so minutes do not affect this check.
		boolean isTimeOk = checkDatatime(time_begin, time_end);
		
		String heightStr1 =  edit_height.getText().toString(); 
		String weightStr1 =  edit_weight.getText().toString(); 
		boolean isHeightOk = true;
		boolean isWeihtOk = true;
		
		// The field is parsed as a double, as it is further down, so "175.5" is taken too. Range
		// is 0 to 300 inclusive; an empty field passes and leaves the profile height unset.
		if ((heightStr1 != null) && (!heightStr1.equals(""))){
			double heightValue = Double.parseDouble(heightStr1); 
			if (heightValue <= 300 && heightValue >= 0)
				isHeightOk = true; 
			else
				isHeightOk = false; 
		}
		
		// Weight follows the same rule as height: 0 to 300 inclusive. An empty field passes.
		if ((weightStr1 != null) && (!weightStr1.equals(""))){
			double weightValue = Double.parseDouble(weightStr1); 
			if (weightValue <= 300 && weightValue >= 0)
				isWeihtOk = true; 
			else
				isWeihtOk = false; 
		}
		
		if (isTimeOk && isHeightOk && isWeihtOk){
			// If neither radio button is checked, setGender is not called and the Profile keeps
			// its own default.
			Profile profile = new Profile();
			if(radio_man.isChecked()){
				profile.setGender(1);
			}
			else if (radio_woman.isChecked()){
				profile.setGender(0);
			}
			
			String nameTemp = text_name.getText().toString();
			String name; 
			// Both the localized placeholder and the literal "NAME" are stored as "NAME". This
			// keeps the database key equal to the fallback that onCreateView reads from
			// preferences.
			if (nameTemp.equalsIgnoreCase(getString(R.string.NAME))||nameTemp.equalsIgnoreCase("NAME")){
				name = "NAME";
				System.out.println("NAME");
			}else{
				System.out.println("naaaa");
				name = nameTemp;
			}
			profile.setName(name);
			profile.setLanguage(text_language.getText().toString());
			
			String heightStr =  edit_height.getText().toString(); 
			if ((heightStr != null) && (!heightStr.equals(""))){
				double heightDouble = Double.parseDouble(heightStr); 
				profile.setHeight(heightDouble);
			}
			
			String weightStr =  edit_weight.getText().toString();
			if ((weightStr != null) && (!weightStr.equals(""))){
				double weightDouble = Double.parseDouble(weightStr); 
				profile.setWeight(weightDouble);
			}
			
			int hour; 
			// Only the hour is stored. For example, "07:30" gives substring "07", which becomes 7;
			// the minutes are dropped.
			if ((time_begin != null) && (!time_begin.equals(""))){
				String hourStr = time_begin.substring(0, 2); 
				hour = Integer.parseInt(hourStr); 
				profile.setDatetimeBegin(hour);
			}
			
			if ((time_end != null) && (!time_end.equals(""))){
				String hourStr = time_end.substring(0, 2); 
				hour = Integer.parseInt(hourStr); 
				profile.setDatetimeEnd(hour);
			}
			
			//check whether it exists
			Profile temp = DatabaseProvider.queryProfile(getActivity(), name);
			System.out.println("text name:" + text_name.getText().toString());
			if (temp == null) {
				System.out.println("insert");
				DatabaseProvider.insertProfile(getActivity(), profile);
			}else {
				System.out.println("update");
				DatabaseProvider.updateProfile(getActivity(), name, profile);
			}
			
			if (mPrefs == null){
				mPrefs = this.getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
			}	
			// Storing the name makes the next onCreateView load this profile through profile_name.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("KEY_PROFILE_NAME", name);
			editor.commit();
			//set profile ID 
			int profileID = BluetoothActivity.initProfileID(getActivity());
			System.out.println("profile id = " + profileID);
			
			//new start up - > goal
			boolean isNewsStartup = MainActivity.getIsNewStartup();
			Log.i(this.getTag(), "is new start up: " + isNewsStartup);
			// During a new startup, setup continues to the goal settings. Otherwise a toast
			// confirms the save and the main settings fragment replaces this one.
			if (isNewsStartup){
				FragmentManager fMgr =  getActivity().getFragmentManager();
				fHelper.removeFragment(fMgr, this);
				fHelper.addFragment(fMgr, new SettingsGoalFragment(), "FRAGMENT_SETTINGS_GOAL");
			}
			else{
				Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
				FragmentManager fMgr =  getActivity().getFragmentManager();
				fHelper.removeFragment(fMgr, this);
				fHelper.addFragment(fMgr, new SettingsFragment(), "FRAGMENT_SETTINGS");
			}
			
			// The broadcast and the host callback run after the fragment swap, so receivers see
			// the saved row.
			Intent intent = new Intent("com.selmemex.wristband.ACTION_SET_PROFILE_SUCCESS");
			getActivity().sendBroadcast(intent);
			mCallback.onProfileUpdate();
			
		}else{	
			// Only one toast is shown, checked in the order height, weight, time. For example,
			// height 320 with the end before the begin reports only height.
			if (isHeightOk == false)
				Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_height), Toast.LENGTH_SHORT).show();
			else if (isWeihtOk == false){
				Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_weight), Toast.LENGTH_SHORT).show();;
			}else if (isTimeOk == false){
				Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_datetime), Toast.LENGTH_SHORT).show();;
			}
		}
	}
	
	/**
	 * Asks for a name in a text dialog. Empty input keeps the current name and shows a toast. Any
	 * other input replaces text_name, and actionSave reads it from there.
	 */
	private void actionClickName(){
		final EditText inputServer = new EditText(getActivity());
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.Enter_your_name)
		.setView(inputServer)
		.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				DialogHelper.closeDialogByClickButton(dialog, false);
				String name =  inputServer.getEditableText().toString();
				if (!name.equals("")){
					DialogHelper.closeDialogByClickButton(dialog, true);
					text_name.setText(name);
				} else {
					Toast.makeText(getActivity(), R.string.name_can_not_be_empty, Toast.LENGTH_SHORT).show();
				}		
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogHelper.closeDialogByClickButton(dialog, true);
			}
		})
		.show();
	}
	
	/**
	 * Asks for a password that is hidden as it is typed. An accepted entry appears as asterisks of
	 * the same length; for example, "secret1" shows as "*******".
	 */
	private void actionClickPassword(){
		System.out.println("click password");
		final EditText inputServer = new EditText(getActivity());
		inputServer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.Enter_password))
		.setView(inputServer)
		.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogHelper.closeDialogByClickButton(dialog, false);
				// The field is assigned before the length check. actionClickRegister checks the
				// length again before it sends.
				password =  inputServer.getEditableText().toString();
				int length = password.length();
				if (length >= 6){
					DialogHelper.closeDialogByClickButton(dialog, true);
					String str = "";
					for (int i = 0; i < length; i++){
						str += "*";
					}
					text_password.setText(str);
				} else{
					Toast.makeText(getActivity(), getString(R.string.The_password_characters), Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogHelper.closeDialogByClickButton(dialog, true);
			}
		})
		.show();
	}
	
	/**
	 * Hides the time panel so that only one wheel panel is visible. It puts the language adapter
	 * back on the wheel and positions it on the current text before showing the panel.
	 */
	private void actionClickLanguage(){
		hideWheel(view_time);
		wheel_select.setViewAdapter(adapter_language);
		String language = text_language.getText().toString();
		WheelHelper.setWheelCurrentItem(language, Global.ARRAY_LANGUAGE, wheel_select);
		showWheel(view_select);
	}
	
	/**
	 * The wheel index maps directly into Global.ARRAY_LANGUAGE, the same array the adapter was
	 * built from.
	 */
	private void actionClickLanguageCommit(){
		hideWheel(view_select);
		String language = Global.ARRAY_LANGUAGE[wheel_select.getCurrentItem()];
		text_language.setText(language);
	}
	
	/**
	 * Hides the height and weight fields while the time panel is open; actionTimeCommit shows them
	 * again. The current text must contain a colon. For example, "07:30" splits into "07" and
	 * "30", which position the hour and minute wheels.
	 */
	private void actionClickTime(){
		edit_height.setVisibility(View.INVISIBLE);
		edit_weight.setVisibility(View.INVISIBLE);
		hideWheel(view_select);
		if (clickTimeType == 1){
			wheel_hour.setViewAdapter(adapter_hour_23);
			wheel_minute.setViewAdapter(adapter_minute);
			
			String time = text_time_begin.getText().toString();
			int index = time.indexOf(":");
			String hourStr = time.substring(0, index);
			System.out.println("hourStr = " + hourStr);
			String minuteStr = time.substring(index + 1, time.length());
			
			WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_23, wheel_hour);
			WheelHelper.setWheelCurrentItem(minuteStr, Global.ARRAY_MINUTE_ONE, wheel_minute);
		}else if (clickTimeType == 2){
			wheel_hour.setViewAdapter(adapter_hour_24);
			wheel_minute.setViewAdapter(adapter_minute);
			
			String time = text_time_end.getText().toString();
			int index = time.indexOf(":");
			String hourStr = time.substring(0, index);
			String minuteStr = time.substring(index + 1, time.length());
			
			WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_24, wheel_hour);
			WheelHelper.setWheelCurrentItem(minuteStr, Global.ARRAY_MINUTE_ONE, wheel_minute);
		} 
		showWheel(view_time);
	}
	
	/**
	 * Rebuilds "hour:minute" from the wheel positions. The hour array must be the one whose
	 * adapter actionClickTime set for the same clickTimeType, otherwise the index would select
	 * from a different list.
	 */
	private void actionTimeCommit(){	
		edit_height.setVisibility(View.VISIBLE);
		edit_weight.setVisibility(View.VISIBLE);
		hideWheel(view_time);
		String minute = Global.ARRAY_MINUTE_ONE[wheel_minute.getCurrentItem()];
		String hour;
		if (clickTimeType == 1){
			hour = Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()];
			text_time_begin.setText(hour + ":" + minute);
		}else if (clickTimeType == 2){
			hour = Global.ARRAY_HOUR_24[wheel_hour.getCurrentItem()];
			text_time_end.setText(hour + ":" + minute);
		}
	}
	
	/**
	 * Needs a login id and a network connection, otherwise it shows a toast. The upload starts
	 * with the last-update-time request. Its success or failure arrives as a broadcast, and the
	 * receiver closes the "Uploading" dialog.
	 */
	private void actionClickUpload(){
		String id = NetworkHelper.getID();
		System.out.println("id = " + id);
		if (id != null){
			boolean isConnect =  ShareHelper.isConnectingToInternet(getActivity());
			if (isConnect){
					DialogHelper.dismissDialog(dialog_network);
					dialog_network = DialogHelper.showProgressDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Uploading));
					dialog_network.setCanceledOnTouchOutside(false);
					dialog_network.show();
					NetworkHelper.getLastUpateTime(getActivity());
			}
			else{
				Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(getActivity(), getString(R.string.Please_login_first), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same checks as upload. NetworkHelper.downData is answered by the download success, download
	 * fail or no-data broadcast.
	 */
	private void actionClickDownload(){
		String id = NetworkHelper.getID();
		System.out.println("id = " + id);
		if (id != null){
			boolean isConnect =  ShareHelper.isConnectingToInternet(getActivity());
			if (isConnect){
				DialogHelper.dismissDialog(dialog_network);
				dialog_network = DialogHelper.showProgressDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Downloading));
				dialog_network.setCanceledOnTouchOutside(false);
				dialog_network.show();
				NetworkHelper.downData(getActivity());
			}else{
				Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(getActivity(), getString(R.string.Please_login_first), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The click toggles the session. If all three stored credentials are null, it logs in with the
	 * name field and the in-memory password. If any one of them is set, it asks for confirmation
	 * and then logs out.
	 */
	private void actionClickLogin(){
		System.out.println("click login");
		String pId = NetworkHelper.getID();
		String pName = NetworkHelper.getName();
		String pPwd = NetworkHelper.getPassword();
		if ((pId == null) && (pName == null) && (pPwd == null)){
			
			String nameTemp = text_name.getText().toString();
			String name; 
			// The placeholder name counts as empty, so login needs a real name and a committed
			// password.
			if (nameTemp.equalsIgnoreCase(getString(R.string.NAME)) || nameTemp.equalsIgnoreCase("NAME")){
				name = null;
			}else
				name = nameTemp;
			System.out.println("name ===== " + name);
			
			if ((name == null) || (password == null)){
				Toast.makeText(getActivity(), getString(R.string.Account_or_password_cannot_be_empty), Toast.LENGTH_SHORT).show();
			}else{
				boolean isConnect =  ShareHelper.isConnectingToInternet(getActivity());
				if (isConnect){
					DialogHelper.dismissDialog(dialog_network);
					dialog_network = DialogHelper.showProgressDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Logging_In));
					dialog_network.setCanceledOnTouchOutside(false);
					dialog_network.show();
					NetworkHelper.loginUser(getActivity(), name, password);
				}else{
					Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
				}
			}
			
		}else{

			new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.Log_Out))
			.setMessage(getString(R.string.Are_you_sure_to_exit, NetworkHelper.getName()))
			.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logging out clears the stored id, name and password as well as the local
					// password, then resets both row labels.
					NetworkHelper.setID(null);
					NetworkHelper.setName(null);
					NetworkHelper.setPassword(null);
					password = null;
					text_password.setText(getString(R.string.Password));
					text_login.setText(getString(R.string.Log_In));
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
	}
	
	/**
	 * Signs up only when no credentials are stored. Empty height and weight are sent as "175.0"
	 * and "70.0". sex is "1" or "0", or null if neither radio button is checked. The password must
	 * have at least six characters.
	 */
	private void actionClickRegister(){
		String pId = NetworkHelper.getID();
		String pName = NetworkHelper.getName();
		String pPwd = NetworkHelper.getPassword();
		if ((pId == null) && (pName == null) && (pPwd == null)){
			System.out.println("click register");
			
			String nameTemp = text_name.getText().toString();
			String height = edit_height.getText().toString();
			String weight = edit_weight.getText().toString();
			if (height.equalsIgnoreCase(""))
				height = String.valueOf(175.0);
			if (weight.equalsIgnoreCase(""))
				weight = String.valueOf(70.0);
			String sex = null;
			if (radio_man.isChecked()){
				sex = String.valueOf(1);
			}else if (radio_woman.isChecked()){
				sex = String.valueOf(0);
			}
			String name; 
			if (nameTemp.equalsIgnoreCase(getString(R.string.NAME)) || nameTemp.equalsIgnoreCase("NAME") ){
				name = null;
			}else
				name = nameTemp;
			
			if ((name == null) || (password == null)){
				Toast.makeText(getActivity(), getString(R.string.Account_or_password_cannot_be_empty), Toast.LENGTH_SHORT).show();
			}else if(password.length() < 6){
				Toast.makeText(getActivity(), getString(R.string.The_password_characters), Toast.LENGTH_SHORT).show();
			}else{
				boolean isConnect =  ShareHelper.isConnectingToInternet(getActivity());
				if (isConnect){
					DialogHelper.dismissDialog(dialog_network);
					dialog_network = DialogHelper.showProgressDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Sign_up));
					dialog_network.setCanceledOnTouchOutside(false);
					dialog_network.show();
					NetworkHelper.resignUser(getActivity(), name, password, height, weight, sex);
				}else{
					Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			Toast.makeText(getActivity(), getString(R.string.Please_logout_first), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Needs a login id and a connection before the reset dialog opens, otherwise it shows a toast.
	 */
	private void actionClickResetPassword(){
		
		System.out.println("click reset password");
		String id = NetworkHelper.getID();
		if (id != null){
			boolean isConnect =  ShareHelper.isConnectingToInternet(getActivity());
			if (isConnect){
				showResetPasswordDialog();
			}else{
				Toast.makeText(getActivity(), getString(R.string.No_network_connect), Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(getActivity(), getString(R.string.Please_login_first), Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	
	/**
	 * Checks are made in this order. All three entries must have at least six characters. The old
	 * entry must match the stored password ignoring case, so "abcdef" matches "ABCDEF". The two
	 * new entries must be equal. Only then is the request sent with a new progress dialog.
	 */
	public void showResetPasswordDialog(){	
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_reset_password, null);	 
		final EditText edit_password_old = (EditText) view.findViewById(R.id.edit_password_old);
		final EditText edit_password_new = (EditText) view.findViewById(R.id.edit_password_new);
		final EditText edit_password_new2 = (EditText) view.findViewById(R.id.edit_password_new2);
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.Reset_Password))
		.setView(view)
		.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				DialogHelper.closeDialogByClickButton(dialog, false);
				String passwordOld = edit_password_old.getEditableText().toString();
				String passwordNew = edit_password_new.getEditableText().toString();
				String passwordNew2 = edit_password_new2.getEditableText().toString();
				
				if ((passwordOld.length() < 6) || (passwordNew.length() < 6) || (passwordNew2.length() < 6)){
					Toast.makeText(getActivity(), getString(R.string.The_password_characters), Toast.LENGTH_SHORT).show();
				}else if (!passwordOld.equalsIgnoreCase(NetworkHelper.getPassword())){
					DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.The_old_password_error), null);
				}else{
					if (!passwordNew.equals(passwordNew2)){
						DialogHelper.showAlertDialog(getActivity(), getString(R.string.Error), getString(R.string.new_password_twice_inconsistencies), null);
					}else{
						DialogHelper.closeDialogByClickButton(dialog, true);
						dialog_network = DialogHelper.showProgressDialog(SettingsProfileFragment.this.getActivity(), getString(R.string.Resettig));
						dialog_network.setCanceledOnTouchOutside(false);
						dialog_network.show();
						
						// The outer field is set explicitly because the local passwordNew shadows
						// it; the success broadcast reads the field. The request sends the
						// confirmation entry, which equals passwordNew here.
						SettingsProfileFragment.this.passwordNew = passwordNew;
						NetworkHelper.resetPassword(getActivity(), passwordNew2);
					}
				}
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {		
				DialogHelper.closeDialogByClickButton(dialog, true);
			}
		})
		.show();	
	}
	
	/**
	 * Changes visibility only when the view is not already shown. isShown is also false while an
	 * ancestor is hidden.
	 */
	public static void showWheel(View view_wheel){
		if ((view_wheel != null) && (!view_wheel.isShown())){
			view_wheel.setVisibility(View.VISIBLE);	
		}
	}
	
	/**
	 * Resets both wheels to item 0, but only when this call makes the panel visible.
	 */
	public static void showWheel(View view_wheel, WheelView wheel1, WheelView wheel2){
		if ((view_wheel != null) && (!view_wheel.isShown())){
			view_wheel.setVisibility(View.VISIBLE);
			wheel1.setCurrentItem(0);
			wheel2.setCurrentItem(0);
		}
	}
	
	/**
	 * GONE removes the panel from the layout, not only from view, so the views around it take up
	 * its space.
	 */
	public static void hideWheel(View view_wheel){
		if ((view_wheel != null) && (view_wheel.isShown())){
			view_wheel.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Compares only the first two characters of each string as hours, and the end must be strictly
	 * greater. "07:00" and "10:00" give 7 and 10, so true; "10:00" and "10:30" give false. If
	 * either string is null, the result is false. Hours must be two digits, because "7:00" takes
	 * "7:", which parseInt rejects.
	 */
	public static boolean checkDatatime(String datetime_begin, String datetime_end){
		boolean checkTime = false;
		if ((datetime_begin != null) && (datetime_end != null)){
			String hour_begin = datetime_begin.substring(0, 2);
			String hour_end = datetime_end.substring(0, 2);
			
			int begin = Integer.parseInt(hour_begin); 
			int end = Integer.parseInt(hour_end); 
			if (end > begin)
				checkTime = true;
		}
		return checkTime;
	}
	
	/**
	 * Loads the profile stored under profile_name into the views. A stored "NAME" is shown as the
	 * localized placeholder, and any gender other than 1 selects the woman button. A height or
	 * weight of 0 is treated as unset and leaves its field blank. Times show the stored whole hour
	 * followed by the first minute entry.
	 */
	private void initProfileData(){
		String nameQuery = profile_name; 
		Profile profile = DatabaseProvider.queryProfile(getActivity(), nameQuery);

		if (profile != null){
			System.out.println(""+profile.getID()+","+profile.getName()+", "+profile.getGender()+", "+profile.getHeight()+", "+profile.getWeight()
					);
			String name = profile.getName();
			if(name.equalsIgnoreCase("NAME") || name.equalsIgnoreCase(getString(R.string.NAME)))
				text_name.setText(getString(R.string.NAME));
			else
				text_name.setText(name);
			
			text_language.setText(profile.getLanguage());
			
			if (profile.getGender() == 1){
				radio_man.setChecked(true);
			}else{
				radio_woman.setChecked(true);
			}
			
			double height = profile.getHeight();
			if (height != 0)
				edit_height.setText(Global.df_1_1.format(height));
			
			double weight = profile.getWeight();
			if (weight != 0)
				edit_weight.setText(Global.df_1_1.format(weight));
			
			text_time_begin.setText(Global.df_1.format(profile.getDatetimeBegin()) + ":" + Global.ARRAY_MINUTE_ONE[0]);
			text_time_end.setText(Global.df_1.format(profile.getDatetimeEnd()) + ":" + Global.ARRAY_MINUTE_ONE[0]);
			
		}else{
			//initialize
			text_name.setText(getString(R.string.NAME));
			text_language.setText(getString(R.string.English));
			radio_man.setChecked(true);
			edit_height.setText("");
			edit_weight.setText("");
			text_time_begin.setText(getString(R.string.value7));
			text_time_end.setText(getString(R.string.value10));
			text_login.setText(getString(R.string.Log_In));
			
		}
		
		// Prints every stored profile's id and name to standard output.
		List<Profile> profileList = DatabaseProvider.queryProfile(getActivity());
		for (Profile item : profileList){
			System.out.println(""+item.getID()+","+item.getName()+"==" );
		}
		
	}
	
	/**
	 * Only these ten actions reach onReceive. They are plain strings without a package prefix.
	 */
	private void initBroadcastReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_NETWORK_LOGIN_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_LOGIN_FAIL");
		intentFilter.addAction("ACTION_NETWORK_REGISTER_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_REGISTER_FAIL");
		intentFilter.addAction("ACTION_NETWORK_UPLOAD_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_UPLOAD_FAIL");
		intentFilter.addAction("ACTION_NETWORK_DOWNLOAD_SUCCESS");
		intentFilter.addAction("ACTION_NETWORK_DOWNLOAD_FAIL");
		intentFilter.addAction("ACTION_NETWORK_NO_DATA");
		intentFilter.addAction("ACTION_NETWORK_RESET_PASSWORD_SUCCESS");
		this.getActivity().registerReceiver(myNetworkBroadcastReceiver, intentFilter);
	}
	
	/**
	 * Binds every view and routes all clicks to myOnClickListener. The man button starts checked,
	 * and initProfileData may change it. The hour wheel starts with the 23-hour adapter, which
	 * actionClickTime swaps for the end time.
	 */
	private void initUI(View view) {

		ImageView button_back= (ImageView)view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		ImageView button_save= (ImageView)view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		
		radio_man = (RadioButton)view.findViewById(R.id.radio_man);
		radio_man.setChecked(true);
		radio_woman = (RadioButton)view.findViewById(R.id.radio_woman);
		// for network 
		button_upload = (ImageView)view.findViewById(R.id.button_upload);
		button_upload.setOnClickListener(myOnClickListener);
		button_download = (ImageView)view.findViewById(R.id.button_download);
		button_download.setOnClickListener(myOnClickListener);
		
		edit_height = (EditText)view.findViewById(R.id.edit_height);
		edit_weight = (EditText)view.findViewById(R.id.edit_weight);
		text_name = (TextView)view.findViewById(R.id.text_name);
		text_language = (TextView)view.findViewById(R.id.text_language);
		
		int[] layouts = { R.id.layout_name,  R.id.layout_password,  R.id.layout_language,  R.id.layout_login };
		for (int id : layouts){
			View view_layout = view.findViewById(id);
			view_layout.setOnClickListener(myOnClickListener);
		}

		ImageView image_logo = (ImageView)view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		//wheel view
		view_select = view.findViewById(R.id.layout_wheel_language);
		Button button_language_commit = (Button)view.findViewById(R.id.button_one_wheel_commit);
		button_language_commit.setOnClickListener(myOnClickListener);
		adapter_language = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_LANGUAGE);
		wheel_select = (WheelView)view.findViewById(R.id.wheel_wheel);
		wheel_select.setViewAdapter(adapter_language);
		
		view_time = view.findViewById(R.id.layout_wheel_time);
		Button button_time_commit = (Button)view.findViewById(R.id.button_two_wheel_commit);
		button_time_commit.setOnClickListener(myOnClickListener);
		adapter_hour_23 = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_23);
		adapter_hour_24 = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_24);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_MINUTE_ONE);
		wheel_hour = (WheelView)view.findViewById(R.id.wheel_hour);
		wheel_hour.setViewAdapter(adapter_hour_23);
		
		wheel_minute = (WheelView)view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(adapter_minute);
		
		text_time_begin = (TextView)view.findViewById(R.id.text_date_time_begin);
		text_time_begin.setOnClickListener(myOnClickListener);
		text_time_end = (TextView)view.findViewById(R.id.text_date_time_end);
		text_time_end.setOnClickListener(myOnClickListener);
		
		text_password = (TextView)view.findViewById(R.id.text_password);
		text_login = (TextView)view.findViewById(R.id.text_login);
		button_register= (Button)view.findViewById(R.id.button_register);
		button_register.setOnClickListener(myOnClickListener);
		button_reset_password= (Button)view.findViewById(R.id.button_reset_password);
		button_reset_password.setOnClickListener(myOnClickListener);	
	}
}
