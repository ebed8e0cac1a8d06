/*
 * Builds a settings screen with one row per login provider (icon, name, username and a toggle that
 * signs in or out), plus entries for editing the profile and opening the terms and privacy pages.
 * Five lists hold one entry per row at the same index, and indexOfPlatform turns a provider name
 * from a callback into that index. onCreateView must run before refreshPlatform, reload or any
 * callback, since they all read rootView and the lists it fills. The fragment listens to the auth
 * center for the life of its view and to ListenerRegistry only while resumed. Callbacks post their
 * redraw to the UI thread.
 */
package com.norratia.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norratia.android.AuthListener;
import com.norratia.android.Norratia;
import com.norratia.android.ListenerRegistry;
import com.norratia.android.SettingsManager;
import com.norratia.android.login.LoginProvider;
import com.norratia.android.login.ProviderRegistry;
import com.norratia.android.ui.components.DimTouchListener;
import com.norratia.android.ui.dialogs.NoConnectionDialog;
import com.norratia.android.ui.util.ViewUtils;

import norratia.sdk.core.platform.Platform;
import app.util.CommonUtils;

import java.util.LinkedList;
import java.util.List;

public final class ProfileSettingsFragment extends Fragment implements Platform.PlatformListener, AuthListener
{
	/**
	 * Parallel lists: entry i of icons, names, usernames and signOutButtons belongs to the
	 * provider at index i here, so all five are added to and cleared together.
	 */
	private List<LoginProvider> platforms = new LinkedList<LoginProvider>();
	private List<ImageView> icons = new LinkedList<ImageView>();
	private List<TextView> names = new LinkedList<TextView>();
	private List<TextView> usernames = new LinkedList<TextView>();
	private List<ToggleButton> signOutButtons = new LinkedList<ToggleButton>();
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Paired with removeListener in onDestroyView, so this registration lasts as long as the
		// view.
		Norratia.getAuthCenter().addListener(this);
		// onCreateView runs again whenever the view is recreated; without clearing, the lists
		// would keep views from the old layout and indexes would no longer line up with platforms.
		this.platforms.clear();
		this.icons.clear();
		this.names.clear();
		this.usernames.clear();
		this.signOutButtons.clear();
		this.rootView = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_profile_settings"), container, false);

		// Only the Norratia provider is listed, so each loop over platforms runs once.
		this.platforms.add(ProviderRegistry.getProvider(ProviderRegistry.ServiceType.NORRATIA));

		LinearLayout settingsItems = (LinearLayout)rootView.findViewById(CommonUtils.getResourceId("id", "settings_items"));
		for (int i = 0; i < platforms.size(); ++i)
		{
			// With attachToRoot true, inflate returns settingsItems itself rather than the new
			// row, so the lookups below search the whole list.
			View root = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_merge_platform"), settingsItems, true);

			ImageView icon = (ImageView)root.findViewById(CommonUtils.getResourceId("id", "icon"));
			TextView name = (TextView)root.findViewById(CommonUtils.getResourceId("id", "network_name"));
			TextView username = (TextView)root.findViewById(CommonUtils.getResourceId("id", "username"));
			ToggleButton signOut = (ToggleButton)root.findViewById(CommonUtils.getResourceId("id", "sign_out"));
			// Clearing the ids once the views are captured keeps the next pass's findViewById from
			// finding this row again instead of the newly merged one.
			icon.setId(View.NO_ID);
			name.setId(View.NO_ID);
			username.setId(View.NO_ID);
			signOut.setId(View.NO_ID);

			this.icons.add(icon);
			this.names.add(name);
			this.usernames.add(username);
			this.signOutButtons.add(signOut);
		}

		// Hide the last child of the platform list
		settingsItems.getChildAt(settingsItems.getChildCount() - 1).setVisibility(View.GONE);

		// Needs the lists filled above; sets each row's text, icon tint and toggle action from the
		// provider's current login state.
		refreshPlatforms();

		ViewUtils.setHeaderTitle(rootView, CommonUtils.getStringResource("norratiaSettings"));

		LinearLayout button = (LinearLayout)rootView.findViewById(CommonUtils.getResourceId("id", "editProfileLayout"));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditProfileFragment frag = new EditProfileFragment();
				ViewUtils.showFragment(getActivity(), frag);
			}
		});
		button.setOnTouchListener(new DimTouchListener());

		LinearLayout termsButton = (LinearLayout)rootView.findViewById(CommonUtils.getResourceId("id", "termsOfServiceLayout"));
		termsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the page only when a connection is reported; otherwise NoConnectionDialog
				// is shown through the activity's framework fragment manager.
				if(CommonUtils.isNetworkConnected())
				{
					ViewUtils.openUrl(getActivity(), "https://www.replaysdk.example/app/v2/legal/tos/");
				}
				else
				{
					NoConnectionDialog frag = new NoConnectionDialog();
					frag.show(getActivity().getFragmentManager(), null);
				}
			}
		});

		termsButton.setOnTouchListener(new DimTouchListener());

		LinearLayout privacyButton = (LinearLayout)rootView.findViewById(CommonUtils.getResourceId("id", "privacyPolicyLayout"));
		privacyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(CommonUtils.isNetworkConnected())
				{
					ViewUtils.openUrl(getActivity(), "https://www.replaysdk.example/app/v2/legal/privacy/");
				}
				else
				{
					NoConnectionDialog frag = new NoConnectionDialog();
					frag.show(getActivity().getFragmentManager(), null);
				}
			}
		});
		privacyButton.setOnTouchListener(new DimTouchListener());

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered only while resumed, so ListenerRegistry stops calling this fragment after
		// onPause.
		ListenerRegistry.addListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ListenerRegistry.removeListener(this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Norratia.getAuthCenter().removeListener(this);
	}

	/**
	 * Redraws every provider row, then shows or hides the voice overlay section from the current
	 * SettingsManager flags.
	 */
	public void reload()
	{
		refreshPlatforms();

		LinearLayout voiceContainer = (LinearLayout)rootView.findViewById(CommonUtils.getResourceId("id", "voice_overlay_container"));

		if(SettingsManager.isVoiceOverlayEnabled())
		{
			voiceContainer.setVisibility(View.VISIBLE);
			// The toggle is checked when it offers to turn recording on and unchecked when it
			// offers to turn it off, matching the enable and disable labels.
			if(SettingsManager.isVoiceRecordingOn())
			{
				TextView voiceStatusText = (TextView)rootView.findViewById(CommonUtils.getResourceId("id", "voice_status"));
				voiceStatusText.setText(CommonUtils.getResourceId("string", "norratiaOn"));
				ToggleButton voiceOverlayButton = (ToggleButton)rootView.findViewById(CommonUtils.getResourceId("id", "voice_overlay_button"));
				voiceOverlayButton.setChecked(false);
				voiceOverlayButton.setText(CommonUtils.getResourceId("string", "norratiaDisable"));
			}
			else
			{
				TextView voiceStatusText = (TextView)rootView.findViewById(CommonUtils.getResourceId("id", "voice_status"));
				voiceStatusText.setText(CommonUtils.getResourceId("string", "norratiaOff"));
				ToggleButton voiceOverlayButton = (ToggleButton)rootView.findViewById(CommonUtils.getResourceId("id", "voice_overlay_button"));
				// This branch is reached only when the overlay is enabled, so the button ends
				// checked here.
				if(SettingsManager.isVoiceOverlayEnabled())
				{
					voiceOverlayButton.setChecked(true);
				}
				else
				{
					voiceOverlayButton.setChecked(false);
				}

				voiceOverlayButton.setText(CommonUtils.getResourceId("string", "norratiaEnable"));
			}
		}
		else
		{
			voiceContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws each row in list order; with the single provider added in onCreateView this is one
	 * call to refreshPlatform(0).
	 */
	private void refreshPlatforms()
	{
		for (int i = 0; i < platforms.size(); ++i)
		{
			refreshPlatform(i);
		}
	}

	/**
	 * Sets row index from the provider's login state. The toggle uses the same convention as the
	 * voice button: checked with a sign-in label when signed out, unchecked with a sign-out label
	 * when signed in.
	 */
	private void refreshPlatform(final int index)
	{
		String name = platforms.get(index).getProviderName();
		final boolean isLoggedIn = platforms.get(index).isLoggedIn();

		names.get(index).setText(platforms.get(index).getIconName());
		icons.get(index).setImageResource(platforms.get(index).getIconResIdForState(isLoggedIn));
		icons.get(index).setBackgroundResource(CommonUtils.getResourceId("drawable", "norratia_solid_button"));

		if (!isLoggedIn)
		{
			ViewUtils.hideLoading((ViewGroup)rootView.getParent());

			usernames.get(index).setText(CommonUtils.getStringResource("norratiaNoAccountLinked"));
			signOutButtons.get(index).setChecked(true);
			signOutButtons.get(index).setText(CommonUtils.getStringResource("norratiaSignIn"));
			// Each refresh replaces the click listener, so the toggle always does what its current
			// label says.
			signOutButtons.get(index).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(!CommonUtils.isNetworkConnected())
					{
						NoConnectionDialog frag = new NoConnectionDialog();
						frag.show(getActivity().getFragmentManager(), null);
					}
					else
					{
						platforms.get(index).showLoginDialog(getActivity());
					}
				}
			});
			// mutate() gives this icon its own background drawable, so the color filter does not
			// tint other views sharing the same resource.
			icons.get(index).getBackground().mutate().setColorFilter(CommonUtils.getColorResource("norratiaButtonInactive"), PorterDuff.Mode.MULTIPLY);
		}
		else
		{
			signOutButtons.get(index).setChecked(false);
			signOutButtons.get(index).setText(CommonUtils.getStringResource("norratiaSignOut"));
			signOutButtons.get(index).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Asks for confirmation before logging out; the dialog holds the provider, not
					// the index.
					new SignOutDialog(platforms.get(index)).show(getFragmentManager(), null);
				}
			});
			updateUsername(index);
			icons.get(index).getBackground().mutate().setColorFilter(CommonUtils.getColorResource("norratiaButtonActive"), PorterDuff.Mode.MULTIPLY);
		}

		// The edit-profile entry and its divider are shown only while signed in to Norratia.
		if ("Norratia".equals(name))
		{
			int vis = isLoggedIn ? View.VISIBLE : View.GONE;
			rootView.findViewById(CommonUtils.getResourceId("id", "editProfileLayout")).setVisibility(vis);
			rootView.findViewById(CommonUtils.getResourceId("id", "firstDivider")).setVisibility(vis);
		}
	}

	private void updateUsername(final int index)
	{
		TextView usernameView = usernames.get(index);
		LoginProvider platform = platforms.get(index);
		// Usernames are stored under providerName + "Username", e.g. "NorratiaUsername". A missing
		// key shows empty text.
		usernameView.setText(Norratia.getSharedPreferences().getString(platform.getProviderName() + "Username", ""));
	}

	/**
	 * Non-static inner dialog so its buttons can reach rootView of the fragment; the lint warning
	 * about fragment re-creation is suppressed.
	 */
	@SuppressLint("ValidFragment")
	final class SignOutDialog extends DialogFragment
	{
		private LoginProvider platform;
		SignOutDialog(LoginProvider platform)
		{
			this.platform = platform;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// The title resource name is built from the provider name; "Norratia" gives
			// "norratiaConfirmNorratiaSignOut".
			String title = CommonUtils.getStringResource("norratiaConfirm" + platform.getProviderName() + "SignOut");
			String msg = CommonUtils.getStringResource("norratiaAreYouSure");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(CommonUtils.getStringResource("norratiaSignOut"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Shows a loading indicator over the parent of the settings view before
					// logout; the signed-out branch of refreshPlatform hides it once the row
					// redraws.
					ViewUtils.showLoading((ViewGroup)rootView.getParent());
					platform.logout();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Clicking the toggle already flipped its checked state, so cancel reports the
					// provider as still signed in, letting a listener such as onAuthChange redraw
					// the row back to its signed-in look.
					Norratia.getAuthCenter().notifyAuthChange(platform.getProviderName(), true);
				}
			}).setTitle(title).setMessage(msg);
			return builder.create();
		}
	}

	/**
	 * The index is looked up on the calling thread, but the redraw is posted to the UI thread
	 * because it touches views.
	 */
	@Override
	public void onAuthChange(final String platform, final boolean isLoggedIn)
	{
		final int index = indexOfPlatform(platform);
		// Names with no listed provider are ignored.
		if (index < 0) return;

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				refreshPlatform(index);
			}
		});
	}

	@Override
	public void onUsernameUpdate(final String platform)
	{
		final int index = indexOfPlatform(platform);
		if (index < 0) return;

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateUsername(index);
			}
		});
	}

	/**
	 * Linear search by exact, case-sensitive provider name; returns the first match, or -1 when
	 * none matches, including a null name.
	 */
	private int indexOfPlatform(String name)
	{
		for (int i = 0; i < platforms.size(); ++i)
		{
			if (platforms.get(i).getProviderName().equals(name))
			{
				return i;
			}
		}

		return -1;
	}
}
