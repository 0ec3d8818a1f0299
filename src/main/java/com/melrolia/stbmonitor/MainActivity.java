/*
 * Hosts the tabbed screen and an action-bar switch tied to the "stability_monitor_on_off_key"
 * preference. When the user flips the switch, the handler writes the preference and shows
 * ConfirmDialog. When the preference changes from anywhere, onSharedPreferenceChanged moves the
 * switch to match. The switch handler is attached only between onResume and onPause, while the
 * preference listener lives from onCreate to onDestroy. Each tab owns a TabListener that creates
 * its fragment on first selection and then attaches or detaches that same instance, found by tag.
 */
package com.melrolia.stbmonitor;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.melrolia.stbmonitor.fragment.DUTInfoFragment;
import com.melrolia.stbmonitor.fragment.ErrorInfoFragment;
import com.melrolia.stbmonitor.fragment.ErrorLastFragment;
import com.melrolia.stbmonitor.fragment.MainFragment;
import com.melrolia.stbmonitor.fragment.QueueFragment;
import com.melrolia.stbmonitor.fragment.SettingFragment;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.utility.DLog;

public class MainActivity extends Activity implements
		OnSharedPreferenceChangeListener {
	public static final String SUB_TAG = "[MainActivity] ";
	public static final String TAG = StabilityMonitorApp.TAG;
	public static final String QUEUE_EXTRA_KEY = "QUEUE_TYPE";
	public static final String SHORT_QUEUE_TAG = "SHORT_QUEUE";
	public static final String LONG_QUEUE_TAG = "LONG_QUEUE";
	public static final String STB_MONITOR_ON_OFF_ACTION = StabilityMonitorApp.STB_MONITOR_ON_OFF_ACTION;
	public static final String STB_MONITOR_ON_OFF_EXTRA_KEY = StabilityMonitorApp.STB_MONITOR_ON_OFF_EXTRA_KEY;
	public static final String STB_MONITOR_EXTRA_ON_VALUE = StabilityMonitorApp.STB_MONITOR_EXTRA_ON_VALUE;
	public static final String STB_MONITOR_EXTRA_OFF_VALUE = StabilityMonitorApp.STB_MONITOR_EXTRA_OFF_VALUE;
	/**
	 * Static and public, so other classes can read it; it is set from the launching intent's
	 * "debug" extra on every onCreate.
	 */
	public static boolean sDebugMode = false;

	StabilityMonitorApp mStabilityMonitorApp;
	SharedPreferences mPrefs;
	Switch mActionBarSwitch;
	Fragment mainFragment, settingFragment, aprInfoFragment, dutInfoFragment;
	Resources mResources;

	private void setupViewComponent() {
		ActionBar bar = getActionBar();

		mActionBarSwitch = new Switch(this);
		int paddingRight = getResources().getDimensionPixelSize(
				R.dimen.action_bar_switch_padding);
		mActionBarSwitch.setPadding(0, 0, paddingRight, 0);

		// Reads mPrefs and mResources, so onCreate must assign both before calling this method.
		boolean onOff = this.mPrefs.getBoolean(
				"stability_monitor_on_off_key",
				mResources.getBoolean(R.bool.on_off_defult_value));

		mActionBarSwitch.setChecked(onOff);

		// The mask limits the change to the custom-view bit, leaving the other display options as
		// they were.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(mActionBarSwitch, new ActionBar.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.END | Gravity.CENTER_VERTICAL));
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Tags must stay unique and stable, because TabListener uses them to find a fragment the
		// FragmentManager restored after recreation.
		Tab tab = bar.newTab()
				.setText(R.string.main_tab)
				.setIcon(getResources().getDrawable(R.drawable.main))
				.setTabListener(new TabListener<>(this, "Main", MainFragment.class));
		bar.addTab(tab);
		tab = bar.newTab()
				.setText(R.string.setting_tab)
				.setIcon(getResources().getDrawable(R.drawable.setting))
				.setTabListener(new TabListener<>(this, "SETTINGs", SettingFragment.class));
		bar.addTab(tab);
		tab = bar.newTab()
				.setText(R.string.apr_info_tab)
				.setIcon(getResources().getDrawable(R.drawable.apr_info))
				.setTabListener(new TabListener<>(this, "APR_REP", ErrorInfoFragment.class));
		bar.addTab(tab);
		tab = bar.newTab()
				.setText(R.string.dut_info_tab)
				.setIcon(getResources().getDrawable(R.drawable.dut_info))
				.setTabListener(new TabListener<>(this, "DUT_INFO", DUTInfoFragment.class));
		bar.addTab(tab);

		// Both queue tabs use QueueFragment; only the QUEUE_EXTRA_KEY value (SHORT_QUE here,
		// REGULAR_QUE below) tells the two instances apart.
		Bundle shortQArgs = new Bundle();
		shortQArgs.putInt(QUEUE_EXTRA_KEY, STBMonitorQueue.SHORT_QUE);
		tab = bar.newTab()
				.setText(R.string.short_que_info_tab)
				.setIcon(getResources().getDrawable(R.drawable.queue))
				.setTabListener(new TabListener<>(this, SHORT_QUEUE_TAG, QueueFragment.class, shortQArgs));
		bar.addTab(tab);

		Bundle longQArgs = new Bundle();
		longQArgs.putInt(QUEUE_EXTRA_KEY, STBMonitorQueue.REGULAR_QUE);
		tab = bar.newTab()
				.setText(R.string.long_que_info_tab)
				.setIcon(getResources().getDrawable(R.drawable.queue))
				.setTabListener(new TabListener<>(this, LONG_QUEUE_TAG, QueueFragment.class, longQArgs));
		bar.addTab(tab);

		tab = bar.newTab()
				.setText(R.string.apr_latest_tab)
				.setIcon(getResources().getDrawable(R.drawable.apr_info))
				.setTabListener(new TabListener<>(this, "APR_INFO", ErrorLastFragment.class));
		bar.addTab(tab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.i(TAG, "Activity onCreate()");
		setContentView(R.layout.activity_main);
		mStabilityMonitorApp = (StabilityMonitorApp) getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mResources = getResources();
		sDebugMode = getIntent().getBooleanExtra("debug", false);
		DLog.i(TAG, SUB_TAG, "sDebugMode=" + sDebugMode);
		setupViewComponent();

		// Registered after setupViewComponent, because the callback calls setChecked on
		// mActionBarSwitch, which must already exist.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// While paused, preference changes still reach onSharedPreferenceChanged, so the switch
		// follows them without writing the preference again or showing a dialog.
		this.mActionBarSwitch.setOnCheckedChangeListener(null);

	}

	@Override
	protected void onResume() {
		super.onResume();

		mActionBarSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// commit is synchronous and notifies every registered listener, including
						// StabilityMonitorApp, which broadcasts start or stop. The callback here
						// then calls setChecked with the value the switch already has, which fires
						// no new change event, so there is no loop.
						MainActivity.this.mPrefs
								.edit()
								.putBoolean(
										"stability_monitor_on_off_key",
										isChecked).commit();
						// The dialog gets isChecked, so it reports the new state; a change made
						// elsewhere while resumed also moves the switch and shows it.
						ConfirmDialog confirmDialog = ConfirmDialog
								.newInstance("StbMonitor On/Off",
										mActionBarSwitch, isChecked);
						confirmDialog.show(MainActivity.this.getFragmentManager(), "confirm");
					}
				});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("stability_monitor_on_off_key")) {
			DLog.i(TAG, "[MainActivity] "
					+ " onSharedPreferenceChanged()  key= " + key);
			final boolean onOff = sharedPreferences.getBoolean(
					"stability_monitor_on_off_key",
					mResources.getBoolean(R.bool.on_off_defult_value));
			mActionBarSwitch.setChecked(onOff);
		}
	}

	/**
	 * One instance per tab, holding that tab's fragment, tag, class and arguments; mFragment stays
	 * null until the tab is first selected, unless a fragment with the tag already exists.
	 */
	public static class TabListener<T extends Fragment> implements
			ActionBar.TabListener {
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final Bundle mArgs;

		public TabListener(Activity activity, String tag, Class<T> clz) {
			this(activity, tag, clz, null);
		}

		public TabListener(Activity activity, String tag, Class<T> clz,
				Bundle args) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mArgs = args;

			// After recreation the FragmentManager may already hold a fragment with this tag. It
			// is reused but detached, so it shows only once its tab is selected.
			mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = mActivity.getFragmentManager()
						.beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}

		/**
		 * Reselecting only shows a toast and leaves the fragment as it is.
		 */
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			Toast.makeText(mActivity, "Reselected!", Toast.LENGTH_SHORT).show();
		}

		/**
		 * The ActionBar supplies and commits ft. The first selection builds the fragment with
		 * mArgs into android.R.id.content; later selections reattach that same instance.
		 */
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			if (mFragment == null) {
				mFragment = Fragment.instantiate(mActivity, mClass.getName(),
						mArgs);
				ft.add(android.R.id.content, mFragment, mTag);
			} else {
				ft.attach(mFragment);
			}
		}

		/**
		 * Detaching drops the fragment's view but keeps the instance in the manager for the next
		 * onTabSelected.
		 */
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				ft.detach(mFragment);
			}
		}
	}
}
