/*
 * Shows one of two login screens, picked by the "isCatWalkLogin" argument, and drives a Facebook
 * login whose result is sent to the server. On the first button press it opens a Facebook session
 * and stores profile fields in shared preferences. It then posts them through RequestManager,
 * parses the returned user and requests the current walk, storing its state, time, distance and
 * id. checkWalkingState ends the chain: it sets isContinue, after which the same button navigates
 * instead of logging in again. onCreateView must assign btnLogin before onActivityCreated attaches
 * its listener.
 */
package com.dorledor.global.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.walkDatas.WalkParentData;
import com.dorledor.global.fragments.tims.DashBoardFragment;
import com.dorledor.global.helpers.FacebookHelper;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.interfaces.StateConstants;
import com.dorledor.global.models.User;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.CatwalkUtils;
import com.dorledor.global.utils.NumberUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment
{
	/**
	 * Assigned in onCreateView from whichever layout is inflated, and used by onActivityCreated
	 * and checkWalkingState.
	 */
	private CatwalkButton btnLogin;
	/**
	 * Looked up only in the catwalk layout, so it stays null in the other mode; every use checks
	 * for null.
	 */
	private RelativeLayout rlTermsConditions;
	/**
	 * Set to true only by checkWalkingState. Once set, the button navigates instead of logging in,
	 * and onResume re-runs checkWalkingState(null).
	 */
	boolean isContinue = false;
	/**
	 * Chooses both the inflated layout and what checkWalkingState does after login.
	 */
	boolean isCatWalkLogin = false;
	/**
	 * Compared with "START_ACTIVITY", "CATWALK_GALLERY" and "HISTORY" to choose the destination on
	 * a continue press; stays "" when there are no arguments.
	 */
	String loginFromMenu = "";
	/**
	 * Changes only when checkWalkingState receives a non-null state; otherwise it keeps its
	 * previous value.
	 */
	int stateIntValue = StateConstants.NO_WALK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Missing arguments or a missing key both leave the flag false.
		if(getArguments() != null && getArguments().getBoolean("isCatWalkLogin")){
			isCatWalkLogin = true;
		}
		View view;
		if(isCatWalkLogin){

			// Catwalk mode explains the flow with a bundled HTML asset shown in a WebView.
			view = inflater.inflate(R.layout.fragment_login_catwalk, container, false);
			rlTermsConditions = (RelativeLayout) view.findViewById(R.id.rl_terms);
			if(rlTermsConditions != null){
				// Hidden until checkWalkingState makes it visible after a successful login.
				rlTermsConditions.setVisibility(View.INVISIBLE);
			}
			WebView w = (WebView) view.findViewById(R.id.tv_description);

			w.loadUrl("file:///android_asset/how_it_works.html");
			w.setBackgroundColor(Color.TRANSPARENT);
			w.setHorizontalScrollBarEnabled(false);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText("THIS IS HOW IT WORKS");
			btnLogin = (CatwalkButton) view.findViewById(R.id.login_fragment_connect_facebook);
			btnLogin.setText(R.string.login_fragment_connect_facebook);
			CatwalkTextView tvTermsConditions = (CatwalkTextView) view.findViewById(R.id.tv_terms_conditions);
			tvTermsConditions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuActivityCommunicator.setContent(TermsFragment.class, false, null, true);
				}
			});

		} else {
			// Non-catwalk mode offers a cancel link back to HomeFragment and a sentence with a
			// tappable terms phrase.
			view = inflater.inflate(R.layout.tims_fragment_login, container, false);
			btnLogin = (CatwalkButton) view.findViewById(R.id.tims_btn_connect);

			CatwalkTextView tvCancel = (CatwalkTextView) view.findViewById(R.id.tv_tims_cancel);
			tvCancel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuActivityCommunicator.setContent(HomeFragment.class, false, null, true);
				}
			});
			CatwalkTextView tvTermsAndConditions = (CatwalkTextView) view.findViewById(R.id.tv_tims_agree_to_terms);
			// Without LinkMovementMethod the ClickableSpan below would not receive taps.
			tvTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
			// The result is the agreement text, a space and the terms phrase; the span covers only
			// the phrase, so only that part opens TermsFragment.
			SpannableStringBuilder builder = new SpannableStringBuilder();

			builder.append(getString(R.string.tims_agree_to_terms_and_cond));
			builder.append(" ");

			SpannableString span = new SpannableString(getString(R.string.tims_terms_and_conditions));
			span.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View view) {
					menuActivityCommunicator.setContent(TermsFragment.class, false, null, true);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// The default link drawing is kept and only the colour is overridden to white.
					super.updateDrawState(ds);
					ds.setColor(Color.WHITE);
				}
			}, 0, span.length(), 0);

			builder.append(span);
			tvTermsAndConditions.setText(builder);

		}


		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read here rather than in onCreateView because it is only needed by the click handler
		// below.
		if(getArguments() != null)
			loginFromMenu = getArguments().getString("loginFromMenu");

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				menuActivityCommunicator.hideConnectionError();
				// A press after a successful login: catwalk mode navigates by loginFromMenu (no
				// match means no navigation), and both modes record the analytics screen.
				if (isContinue) {
					if (isCatWalkLogin) {
						if (loginFromMenu.equals("START_ACTIVITY"))
							menuActivityCommunicator.setContent(GomcActivityFragment.class, false, null, true, true);
						if (loginFromMenu.equals("CATWALK_GALLERY"))
							menuActivityCommunicator.setContent(GalleryFragment.class, false, null, true, true);
						if (loginFromMenu.equals("HISTORY"))
							menuActivityCommunicator.setContent(HistoryFragment.class, false, null, true, true);
					}
					// Application-wide flag that allows gift checks from this point on.
					CatwalkApplication.canCheckForGifts = true;
					Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
					t.setScreenName("wd_continue");
					t.send(new HitBuilders.ScreenViewBuilder().build());

				} else {
					// The progress bar is hidden again on a null user, on a server or parse error,
					// or inside checkWalkingState.
					menuActivityCommunicator.showProgressBar("LOADING...");
					FacebookHelper.openSessionWithUI(getActivity(), new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A null Facebook user is reported with the no-internet message.
							if(user == null){
								menuActivityCommunicator.showConnectionError(getString(R.string.walk_no_internet_connection_title), getString(R.string.walk_no_internet_connection_message));
								menuActivityCommunicator.hideProgressBar();
							}
							else {
								String fbId = user.getId();
								String firstName = user.getFirstName();
								String lastName = user.getLastName();
								// Gender defaults to "male" when the map lacks it; "male" maps to
								// 1, and "female" or any other value maps to 0.
								String gender = "male";
								if (user.asMap() != null && user.asMap().get("gender") != null) {
									gender = user.asMap().get("gender").toString();
								}
								int genderInt = 0;
								if (gender.equals("male"))
									genderInt = 1;
								else
									genderInt = 0;
								String email = (String) user.getProperty("email");
								if (email == null) {
									email = "";
								}
								if (fbId != null) {
									// The Facebook id itself is stored under the picture key.
									SharedPreferenceHelper.storeStringInPreference(getActivity(), "FACEBOOK_PICTURE", fbId);
								}
								// Example: first "Ann", last "Lee" gives "Ann Lee"; with only a
								// last name the result is " Lee", with a leading space.
								String username = "";
								if (firstName != null) {
									username = firstName;
								}
								if (lastName != null) {
									username = username + " " + lastName;
								}
								String birthDay = user.getBirthday();
								String locale = (String) user.asMap().get("locale");
								String homeTown = "";
								// Hometown stays "" when the key is absent or its name cannot be
								// read.
								try {
									Map<String, Object> userData = user.asMap();
									if (userData.containsKey("hometown")) {
										homeTown = ((JSONObject) userData.get("hometown")).getString("name");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								SharedPreferenceHelper.storeStringInPreference(getActivity(), "FACEBOOK_FIRSTNAME", firstName);
								SharedPreferenceHelper.storeStringInPreference(getActivity(), "FACEBOOK_FULLNAME", username);
								SharedPreferenceHelper.storeStringInPreference(getActivity(), "FACEBOOK_ID", fbId);
								// No request is sent when there is no manager.
								if (RequestManager.getManager() != null) {
									RequestManager.getManager().sendUserInfoToServer(fbId, firstName, lastName, genderInt, email, locale, birthDay, homeTown,
											new com.android.volley.Response.Listener() {
												@Override
												public void onResponse(Object response) {
													// Every login clears the chosen gift position to -1.
													SharedPreferenceHelper.storeIntInPreference(getActivity(), "CHOSEN_GIFT_POSITION_IN_LIST", -1);
													Gson gson = new Gson();
													try {
														// The "user" object of the response is turned back
														// into a string and parsed by Gson into the shared
														// User.CurrentUser, which is then saved.
														User.CurrentUser = gson.fromJson(String.valueOf(((JSONObject) response).getJSONObject("user")), User.class);
														User.CurrentUser.invalidate();
														User.CurrentUser.save(getActivity());
													} catch (JSONException | JsonSyntaxException e) {
														e.printStackTrace();
														menuActivityCommunicator.hideProgressBar();
														menuActivityCommunicator.showConnectionError(getString(R.string.walk_no_server_title), getString(R.string.walk_no_server_message));
														// On a parse failure the walk request is never made.
														return;
													}

													// WALK_GIFT_SHOWN is true exactly when the user
													// already has walk gifts.
													if (User.CurrentUser.getWalk_gifts().size() == 0)
														SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "WALK_GIFT_SHOWN", false);
													else
														SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "WALK_GIFT_SHOWN", true);

													// Issued only after the user is saved. Volley calls
													// back asynchronously, so GiftHelper.reset below
													// runs right after this call returns, before the
													// walk response arrives.
													RequestManager.getManager().getWalkType(new com.android.volley.Response.Listener() {

														@Override
														public void onResponse(Object response) {
															// A null or empty response still advances the UI
															// through checkWalkingState(null), without storing a
															// state.
															if (response != null && !response.equals("")) {
																WalkParentData walkObjectData = parseWalkDataFromJson(response.toString());
																String state = null;
																int duration = 0;
																if (walkObjectData != null && walkObjectData.getData() != null && walkObjectData.getData().getWalk() != null) {
																	state = walkObjectData.getData().getWalk().getState();
																	String tet = walkObjectData.getData().getWalk().getTotalElapsedTime();
																	int totalElapsedTime = 0;
																	// A blank or missing elapsed time is stored as 0.
																	if (tet != null && !tet.equalsIgnoreCase("")) {
																		totalElapsedTime = Integer.parseInt(tet);
																	}
																	SharedPreferenceHelper.storeIntInPreference(getActivity(), "WALK_TOTAL_ELAPSED_TIME", totalElapsedTime);
																	if (walkObjectData.getData().getWalk().getDistance() != null) {
																		String d = walkObjectData.getData().getWalk().getDistance();
																		float distance = 0;
																		// Distance is stored as 0 unless NumberUtils.isFloat
																		// accepts the string.
																		if (d != "" && NumberUtils.isFloat(d)) {
																			distance = Float.parseFloat(d);
																		}
																		SharedPreferenceHelper.storeFloatInPreference(getActivity(), "WALK_DISTANCE", distance);
																	}
																	if (walkObjectData.getData().getWalk().getId() != null) {
																		String walkId = walkObjectData.getData().getWalk().getId();
																		SharedPreferenceHelper.storeStringInPreference(getActivity(), "WALK_ID", walkId);
																		Utils.log("walkid    login" + walkId);
																	}
																	String dur = walkObjectData.getData().getWalk().getDuration();
																	// Duration stays 0 unless NumberUtils.isInteger
																	// accepts the string.
																	if (dur != null && NumberUtils.isInteger(dur)) {
																		duration = Integer.parseInt(dur);
																	}
																}

																// checkWalkingState updates stateIntValue first, so
																// the check below sees the state just received; with
																// a null state the previous value is used.
																checkWalkingState(state);
																if (stateIntValue == StateConstants.WALKING || stateIntValue == StateConstants.PAUSED) {
																	// The int duration is stored as a long, and only
																	// while walking or paused.
																	SharedPreferenceHelper.storeLongInPreference(getActivity(), "WALK_ELAPSED_TIME", duration);
																}
															} else {
																checkWalkingState(null);
															}
														}
													}, new com.android.volley.Response.ErrorListener() {
														@Override
														public void onErrorResponse(VolleyError error) {
															// A failed walk request still leaves the login
															// screen in its continue state.
															checkWalkingState(null);
														}
													});
													GiftHelper.reset(getActivity());

												}
											},
											new com.android.volley.Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													// The connection is checked to pick the message: no
													// connectivity shows the internet error; otherwise
													// the server error is shown.
													menuActivityCommunicator.hideProgressBar();
													if (!CatwalkUtils.checkInternetConnection(CatwalkApplication.getActivity())) {
														menuActivityCommunicator.showConnectionError(getString(R.string.walk_no_internet_connection_title), getString(R.string.walk_no_internet_connection_message));
													} else {
														menuActivityCommunicator.showConnectionError(getString(R.string.walk_no_server_title), getString(R.string.walk_no_server_message));
													}
												}
											}
									);
								}
							}
						}
					});
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Catwalk mode uses a white action bar with a black menu icon and a visible bar line; the
		// other mode uses a translucent black bar, a white icon and no line.
		if(isCatWalkLogin) {
			getActivity().findViewById(R.id.action_bar).setBackgroundColor(Color.WHITE);
			((ImageView) getActivity().findViewById(R.id.iv_drawer)).setImageResource(R.drawable.menu_icon_black);
			if (getActivity().findViewById(R.id.acton_bar_line) != null)
				getActivity().findViewById(R.id.acton_bar_line).setVisibility(View.VISIBLE);
		}else{
			getActivity().findViewById(R.id.action_bar).setBackgroundColor(getResources().getColor(R.color.black_transparency));
			((ImageView) getActivity().findViewById(R.id.iv_drawer)).setImageResource(R.drawable.menu_icon_white);
			if (getActivity().findViewById(R.id.acton_bar_line) != null)
				getActivity().findViewById(R.id.acton_bar_line).setVisibility(View.GONE);
		}
		// On returning after a login, this reapplies the continue state; in non-catwalk mode it
		// opens DashBoardFragment again.
		if(isContinue){
			checkWalkingState(null);
		}
		//Analytics
		Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
		// Recorded on every resume, in both modes.
		t.setScreenName("wd_connect_facebook");
		t.send(new HitBuilders.ScreenViewBuilder().build());

	}

	/**
	 * In catwalk mode the button becomes "CONTINUE" and the terms row appears; otherwise the
	 * content is replaced with DashBoardFragment. Either way it sets isContinue and hides the
	 * progress bar. A numeric state string such as "2" becomes 2 and is stored as WALK_STATE.
	 */
	private void checkWalkingState(String state) {
		if(isCatWalkLogin) {
			btnLogin.setText("CONTINUE");
			btnLogin.setTextSize(18);
			if(rlTermsConditions != null){
				rlTermsConditions.setVisibility(View.VISIBLE);
			}
		}else{
			menuActivityCommunicator.setContent(DashBoardFragment.class, true, null, true);
		}
		isContinue = true;
		menuActivityCommunicator.hideProgressBar();
		if (state != null) {
			stateIntValue = Integer.parseInt(state);
			SharedPreferenceHelper.storeIntInPreference(getActivity(), "WALK_STATE", stateIntValue);
		}
	}

	/**
	 * Returns null when Gson throws, and the caller checks for null before reading fields.
	 */
	public WalkParentData parseWalkDataFromJson(String myJson) {
		WalkParentData obj = null;
		try {
			Gson gson = new Gson();
			obj = gson.fromJson(myJson, WalkParentData.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	/**
	 * Reaches the progress bar through the application-level communicator rather than the
	 * fragment's own menuActivityCommunicator.
	 */
	@SuppressWarnings("unused")
	private void showProgressBarLayout() {
		CatwalkApplication.getMenuActivityCommunicator().showProgressBar("LOADING...");
	}

	@SuppressWarnings("unused")
	private void hideProgressBarLayout() {
		CatwalkApplication.getMenuActivityCommunicator().hideProgressBar();
	}

}
