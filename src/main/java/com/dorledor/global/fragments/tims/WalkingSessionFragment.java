/*
 * Runs a live walk screen. On create it may first close out an earlier walk. It then loads the
 * per-level unlock distances and the user's server-side totals, and a one-second background task
 * adds the current walk's distance to the server total to work out how many unlock levels have
 * been crossed. Each result is posted to the views on the UI thread. WalkTracker holds the walk
 * itself, and a registered state listener pauses it and shows errors when speed, connection, GPS
 * or server checks fail. Save ends the walk and opens WalkOverviewWithMapFragment with the
 * results. onDestroy pauses the walk, saves tracker state, drops the listener and stops the task.
 */
package com.dorledor.global.fragments.tims;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dorledor.global.R;
import com.dorledor.global.activityrecognitionlibrary.ActivityRecognizer;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.datas.winterduel.Walk;
import com.dorledor.global.fragments.BaseFragment;
import com.dorledor.global.fragments.GomcWalkFragment;
import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.interfaces.StateConstants;
import com.dorledor.global.manager.WalkTracker;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.services.GyroService;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.Constants;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.UnitLocale;
import com.dorledor.global.utils.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkingSessionFragment extends BaseFragment
{
	private CatwalkButton pauseRunButton;
	private CatwalkButton resumeRunButton;
	private CatwalkButton saveRunButton;
	
	private CatwalkTextView tvWalkDuration;
	private CatwalkTextView tvWalkDistance;
	private CatwalkTextView tvRemainingDistanceText;
	private CatwalkTextView tvRemainingDistanceToUnlock;
	private CatwalkTextView tvUnlockedElementsCount;
	
	//this is updated from a background thread, so don't try to assign any UI things to it
	private int currentUnlockedIntervalsCount = 0;	//how many times has the user unlocked features
	private int previousUnlockedIntervalsCount = 0; //caching value to decide when to show the number of currently unlocked features
	private int currentUnlockedFeaturesCount = 0;	//how many features does the user has now
	/**
	 * Parallel per-level thresholds, one table in meters and one in miles, each sized
	 * FEATURES_INTERVALS_COUNT. They stay 0.0 until the server response fills them.
	 * findCurrentUnlockedIntervalsCount needs them in ascending order.
	 */
	private double[] featureUnlockDistancesMeters;
	private double[] featureUnlockDistancesMiles;
	private int[] featuresCountsOnEachUnlock;	//as a cached value, the number of the features unlocked when crossing a certain distance is stored in this array
	private double currentWalkedMeters = 0;	//total distance the user has walked so far, as reported by the server
	/**
	 * Set by the ticker when the crossed-level count differs from the previous tick, and cleared
	 * by the UI runnable once it has redrawn the count.
	 */
	private boolean featuresCountHasChanged = false;
	/**
	 * Filled from the length of the save response's unlockedFeatures array and passed on to the
	 * overview screen.
	 */
	private int newlyUnlockedFeaturesCount = 0;
	/**
	 * Gates the ticker. It is set only after the stats request succeeds, so no tick reads the
	 * threshold tables before they are filled.
	 */
	private boolean startCounting = false;
	
	/**
	 * Stored walk state from the "WALK_STATE" preference, compared against StateConstants in
	 * onCreate and onViewCreated.
	 */
	private int walkState;
	
	/**
	 * Held in miles under the Imperial locale and in meters otherwise. It is converted to meters
	 * before formatting.
	 */
	private double remainingDistance = 0;

	/**
	 * Single-thread pool that runs the one-second ticker. It is shut down in onDestroy.
	 */
	private ScheduledExecutorService scheduler;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		walkState = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "WALK_STATE");
		boolean alreadyEnteredAfterUpdate = SharedPreferenceHelper.loadBooleanFromPreference(getActivity(), "ALREADY_ENETERED_THE_APP");

		// Arrays are sized to the constant, not to the server's level count. Levels the server
		// does not send keep 0.0.
		featureUnlockDistancesMeters = new double[Constants.FEATURES_INTERVALS_COUNT];
		featureUnlockDistancesMiles = new double[Constants.FEATURES_INTERVALS_COUNT];
		featuresCountsOnEachUnlock = new int[Constants.FEATURES_INTERVALS_COUNT];

		// The server path runs only when the flag is unset and a walk state other than NO_WALK is
		// stored. In every other case the code falls through and restores the tracker directly.
		if(!alreadyEnteredAfterUpdate && !(walkState == StateConstants.NO_WALK))
		{
			RequestManager.getManager().getWalkType(new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null && !response.equals(""))
					{
						try
						{
							// For a "wd" target, the calls are chained in order: end that training
							// with the server's distance and duration, then give up the challenge,
							// and only then set the flag and load stats. Any other target sets the
							// flag and loads stats at once.
							if(response.getJSONObject("data").getJSONObject("walk").getString("target").equals("wd"))
							{
								final float wdWalkDistance = (float) response.getJSONObject("data").getJSONObject("walk").getDouble("distance");
								final long wdWalkDuration = response.getJSONObject("data").getJSONObject("walk").getLong("duration");
								WalkTracker.getInstance().endWDTraining(wdWalkDuration, wdWalkDistance, new Response.Listener<JSONObject>()
								{
									@Override
									public void onResponse(JSONObject response)
									{
										RequestManager.getManager().giveUpChallenge(new Response.Listener<Void>()
										{
											@Override
											public void onResponse(Void response)
											{
												SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "ALREADY_ENETERED_THE_APP", true);
												getUnlockDistancesAndCurrentStats();
											}
										});
									}
								});
							}
							else
							{
								SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "ALREADY_ENETERED_THE_APP", true);
								getUnlockDistancesAndCurrentStats();
							}
						}
						catch(JSONException e)
						{
							// On a JSON error the flag stays unset, so the next onCreate takes
							// this path again. Stats are not loaded either, so startCounting stays
							// false.
							e.printStackTrace();
						}
					}
				}
			});
		}
		else
		{
			// Forcing the flag to true lets the next block restore tracker state and load stats in
			// this same call.
			alreadyEnteredAfterUpdate = true;
		}
		
		if(alreadyEnteredAfterUpdate)
		{
			// Tracker state is restored before stats load, so the remaining-distance maths
			// includes the restored walk distance.
			WalkTracker.getInstance().restoreState(CatwalkApplication.getActivity());
			getUnlockDistancesAndCurrentStats();
		}

		// Each callback hops to the UI thread before touching the tracker or views. Most act only
		// while the fragment is visible.
		WalkTracker.getInstance().setWalkStateListener(new WalkTracker.WalkStateListener()
		{
			@Override
			public void onStoppedMoving() {}

			@Override
			public void onMovingTooFast()
			{
				// The automatic pauses pass false as the last flag; the pause button passes true.
				if(isVisible())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							WalkTracker.getInstance().pauseTraining(getActivity(), true, false);

							showPausedState();
							menuActivityCommunicator.showActivityError(GomcWalkFragment.FAST_MOVING_ERROR, GomcWalkFragment.configureFastMoveMessage("You’re moving too fast! You must move faster than "), true);
						}
					});
				}
			}

			@Override
			public void onMovingNormal()
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Unlike the loss callbacks, this one runs without a visibility check: it
						// resumes and clears the activity error.
						WalkTracker.getInstance().resumeTraining(getActivity());

						showResumedState();
						menuActivityCommunicator.hideActivityError();
					}
				});
			}

			@Override
			public void onConnectionLost()
			{
				if(isVisible())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// All three buttons stay disabled until onConnectionFound enables them
							// again.
							pauseRunButton.setEnabled(false);
							resumeRunButton.setEnabled(false);
							saveRunButton.setEnabled(false);

							WalkTracker.getInstance().pauseTraining(getActivity(), true, false);

							showPausedState();
							menuActivityCommunicator.showConnectionError(getString(R.string.walk_no_internet_connection_title), getString(R.string.walk_no_internet_connection_message));
						}
					});
				}
			}

			@Override
			public void onGpsLost()
			{
				if(isVisible())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							WalkTracker.getInstance().pauseTraining(getActivity(), true, false);

							showPausedState();
							menuActivityCommunicator.showConnectionError(getString(R.string.walk_no_gps_title), getString(R.string.walk_no_gps_message));
						}
					});
				}
			}

			@Override
			public void onServerLost()
			{
				if(isVisible())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							WalkTracker.getInstance().pauseTraining(getActivity(), true, false);
							
							showPausedState();
							menuActivityCommunicator.showConnectionError(getString(R.string.walk_no_server_title), getString(R.string.walk_no_server_message));
						}
					});
				}
			}

			@Override
			public void onConnectionFound()
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The walk is not resumed here. It stays paused until resume is tapped or
						// onMovingNormal fires.
						pauseRunButton.setEnabled(true);
						resumeRunButton.setEnabled(true);
						saveRunButton.setEnabled(true);

						menuActivityCommunicator.hideConnectionError();
					}
				});
			}
		});

		// Runs with no initial delay and then every 1000 ms at a fixed rate.
		scheduler = Executors.newScheduledThreadPool(1);

		scheduler.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				if(WalkTracker.getInstance().isTrainingStarted() && startCounting)
				{
					int unlockedFeaturesCount = 0;

					// Both strings are built on the background thread from the tracker's current
					// walk only, without the server total.
					final String time = Utils.getTimeStringFromMS(WalkTracker.getInstance().getWalkTime());

					final String distanceText = Utils.getDistanceString(WalkTracker.getInstance().getWalkDistance());

					if(UnitLocale.getDefault().equals(UnitLocale.Imperial))
					{
						// Worked example in meters: server total 3000, current walk 500, table
						// [1000, 5000, 10000]. The sum is 3500, which lies in level 1, so
						// remaining is 5000 - 3500 = 1500.
						double currentWalkedDistance = UnitLocale.convertMetersToMiles(WalkTracker.getInstance().getWalkDistance()) + UnitLocale.convertMetersToMiles(currentWalkedMeters);

						currentUnlockedIntervalsCount = findCurrentUnlockedIntervalsCount(currentWalkedDistance);

						// When every level is crossed, the index would fall outside the table.
						// remainingDistance then keeps its last value, and the UI hides it.
						if(currentUnlockedIntervalsCount < Constants.FEATURES_INTERVALS_COUNT)
						{
							remainingDistance = featureUnlockDistancesMiles[currentUnlockedIntervalsCount] - currentWalkedDistance;
						}
					}
					else
					{
						double currentWalkedDistance = WalkTracker.getInstance().getWalkDistance() + currentWalkedMeters;
						currentUnlockedIntervalsCount = findCurrentUnlockedIntervalsCount(currentWalkedDistance);

						if(currentUnlockedIntervalsCount < Constants.FEATURES_INTERVALS_COUNT)
						{
							remainingDistance = featureUnlockDistancesMeters[currentUnlockedIntervalsCount] - currentWalkedDistance;
						}
					}

					// Adds up the features of every crossed level. For example, with counts [2, 3,
					// 4] and 2 levels crossed, the total is 5.
					for(int i = 0; i < currentUnlockedIntervalsCount; i++)
					{
						unlockedFeaturesCount += featuresCountsOnEachUnlock[i];
					}
					currentUnlockedFeaturesCount = unlockedFeaturesCount;

					// Compared against the previous tick's value, which is only updated at the end
					// of this tick.
					if(previousUnlockedIntervalsCount != currentUnlockedIntervalsCount)
					{
						featuresCountHasChanged = true;
					}

					double convertedRemainingDistance = remainingDistance;

					// Miles go back to meters because getDistanceString is fed meters everywhere
					// else in this class.
					if(UnitLocale.getDefault().equals(UnitLocale.Imperial))
					{
						convertedRemainingDistance = UnitLocale.convertMilesToMeters(remainingDistance);
					}

					final String remainingDistanceToUnlock = Utils.getDistanceString((float) convertedRemainingDistance);

					// getActivity() is null once the fragment is detached, and then the UI update
					// is skipped.
					if(getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The ticker can fire before onCreateView has assigned the views.
								if(tvWalkDistance == null || tvWalkDuration == null)
								{
									return;
								}

								tvWalkDistance.setText(distanceText);
								tvWalkDuration.setText(time);
								if(currentUnlockedIntervalsCount == Constants.FEATURES_INTERVALS_COUNT)
								{
									tvRemainingDistanceText.setText(getActivity().getResources().getString(R.string.tims_all_features_unlocked));

                                    tvRemainingDistanceToUnlock.setVisibility(View.INVISIBLE);
								}
								else
								{
									// Only the last level swaps in its own label; earlier levels
									// keep the layout's text.
									if(currentUnlockedIntervalsCount == Constants.FEATURES_INTERVALS_COUNT - 1)
									{
										tvRemainingDistanceText.setText(getActivity().getResources().getString(R.string.tims_distance_to_unlock_last_feature));
									}

									tvRemainingDistanceToUnlock.setText(remainingDistanceToUnlock);
								}

								if(featuresCountHasChanged)
								{
									featuresCountHasChanged = false;
									tvUnlockedElementsCount.setText(String.valueOf(currentUnlockedFeaturesCount));
								}
							}
						});
					}

					// Updated after the runnable is posted. The runnable reads the flag, not this
					// field.
					previousUnlockedIntervalsCount = currentUnlockedIntervalsCount;
				}
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// The views found here are the ones the ticker and the server callbacks write to.
		View mainView = inflater.inflate(R.layout.tims_fragment_walking_session, container, false);

		pauseRunButton = (CatwalkButton) mainView.findViewById(R.id.tims_btn_pause_run);
		resumeRunButton = (CatwalkButton) mainView.findViewById(R.id.tims_btn_resume_run);
		saveRunButton = (CatwalkButton) mainView.findViewById(R.id.tims_btn_save_run);

		tvWalkDistance = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_distance);
		tvWalkDuration = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_duration);
		tvUnlockedElementsCount = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_unlocked_elements_count);

		tvRemainingDistanceText = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_remaining_distance_text);
		tvRemainingDistanceToUnlock = (CatwalkTextView) mainView.findViewById(R.id.tv_tims_remaining_distance_to_unlock);

		return mainView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// For a walk still stored as under way, OK saves it through GomcWalkFragment, resets the
		// stored distance, stops the GPS checker and GyroService, and then starts training. Cancel
		// starts nothing.
		if(!(walkState == StateConstants.NO_WALK) && !(walkState == StateConstants.FINISHED))
		{
			new AlertView(getActivity()).setDescription(getString(R.string.you_have_walk_in_cw))
					.setTitle("")
					.setPositiveButtonTitle(R.string.alert_ok)
					.setNegativeButtonTitle(R.string.alert_cancel)
					.showWithCallback(new AlertCallback()
					{
						@Override
						public void onNegativeCallback() {}

						@Override
						public void onPositiveCallback()
						{
							// The state is marked FINISHED before the saved values are loaded and
							// saved, and the stored distance is zeroed afterwards.
							SharedPreferenceHelper.storeIntInPreference(getActivity(), "WALK_STATE", StateConstants.FINISHED);
							GomcWalkFragment.loadSavedValuesAndSaveWalk(getActivity(), true, null, null);
							SharedPreferenceHelper.storeFloatInPreference(getActivity(), "WALK_DISTANCE", 0.0f);

							if(CatwalkApplication.getActivity() != null)
							{
								ActivityRecognizer.getInstance().stopGpsChecker();
								CatwalkApplication.getActivity().stopService(new Intent(CatwalkApplication.getActivity(), GyroService.class));
							}

							startTraining();
						}
					});
		}
		else
		{
			// The stats callback may call startTraining again; the isTrainingStarted check there
			// prevents a second start.
			startTraining();
		}

		// Button visibility follows the tracker's current pause state, for example after a
		// restore.
		if(WalkTracker.getInstance().isPaused())
		{
			showPausedState();
		}
		else
		{
			showResumedState();
		}

		saveRunButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The progress bar is hidden on any response. With a null response it stays up.
				menuActivityCommunicator.showProgressBar("LOADING");

				WalkTracker.getInstance().endTraining(new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						menuActivityCommunicator.hideProgressBar();

						// Navigation happens only for status "success". Any other status leaves
						// the user on this screen.
						if(response != null)
						{
							try
							{
								if(response.getString("status").equals("success"))
								{
									// Each entry supplies a fileName and a featureName. The two
									// arrays keep the entries' order, so index i names the same
									// feature in both.
									JSONArray jsonArray = response.getJSONObject("data").getJSONArray("unlockedFeatures");

									newlyUnlockedFeaturesCount = jsonArray.length();

									String[] fileNames = new String[newlyUnlockedFeaturesCount];
									String[] featureNames = new String[newlyUnlockedFeaturesCount];

									for(int i = 0; i < newlyUnlockedFeaturesCount; i++)
									{
										fileNames[i] = jsonArray.getJSONObject(i).getString("fileName");
										featureNames[i] = jsonArray.getJSONObject(i).getString("featureName");
									}

									Gson gson = new Gson();
									Walk walk = gson.fromJson(response.getJSONObject("data").getJSONObject("walk").toString(), Walk.class);

									float distance = walk.getDistance();
									long duration = walk.getDuration();
									LatLng[] coordinates = walk.getCoordinatesForMap();
									
									Bundle params = new Bundle();
									params.putFloat("distance", distance);
									params.putLong("duration", duration);
									params.putParcelableArray("coordinates", coordinates);
									// This is the ticker's last computed total, not a value from
									// the save response.
									params.putInt("unlockedFeaturesCount", currentUnlockedFeaturesCount);
									params.putInt("newlyUnlockedFeaturesCount", newlyUnlockedFeaturesCount);
									params.putStringArray("newlyUnlockedFeatureNames", featureNames);
									params.putStringArray("newlyUnlockedFeatureFileNames", fileNames);

									if(getActivity() != null)
									{
										// The back stack entry is popped before the overview
										// content is set.
										getActivity().getSupportFragmentManager().popBackStack();
									}

									if(menuActivityCommunicator != null)
									{
										menuActivityCommunicator.setContent(WalkOverviewWithMapFragment.class, true, params, false);
									}
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				});
			}
		});

		pauseRunButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The manual pause passes true as its last flag, unlike the automatic pauses.
				WalkTracker.getInstance().pauseTraining(getActivity(), true, true);

				showPausedState();
			}
		});

		resumeRunButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				WalkTracker.getInstance().resumeTraining(getActivity());

				showResumedState();
			}
		});

		// Fills the labels straight away, because the ticker writes nothing until startCounting is
		// set.
		final String time = Utils.getTimeStringFromMS(WalkTracker.getInstance().getWalkTime());

		final String distanceText = Utils.getDistanceString(WalkTracker.getInstance().getWalkDistance());

		tvWalkDistance.setText(distanceText);
		tvWalkDuration.setText(time);
	}

	/**
	 * Listener callbacks can arrive before onCreateView, so a null button makes this a no-op.
	 */
	private void showPausedState()
	{
		if(pauseRunButton == null
				|| resumeRunButton == null)
		{
			return;
		}

		pauseRunButton.setVisibility(View.GONE);
		resumeRunButton.setVisibility(View.VISIBLE);
	}

	private void showResumedState()
	{
		if(pauseRunButton == null
				|| resumeRunButton == null)
		{
			return;
		}

		pauseRunButton.setVisibility(View.VISIBLE);
		resumeRunButton.setVisibility(View.GONE);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		
		// Clears both error overlays so they do not stay on the host after this fragment leaves.
		menuActivityCommunicator.hideActivityError();
		menuActivityCommunicator.hideConnectionError();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// GPS is started on every resume. Nothing in this class stops it.
		WalkTracker.getInstance().startGPS();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Pausing before saveState means the saved state is a paused walk, which the next onCreate
		// restores.
		WalkTracker.getInstance().pauseTraining(getActivity().getApplicationContext(), true, false);
		
		WalkTracker.getInstance().saveState(getActivity());

		// Clearing the listener stops tracker callbacks from reaching this destroyed fragment.
		WalkTracker.getInstance().setWalkStateListener(null);

		// shutdownNow also interrupts a tick that is running.
		scheduler.shutdownNow();
	}

	/**
	 * Starts a fresh walk when none is running; otherwise it resumes the existing one.
	 */
	private void startTraining()
	{
		if(!WalkTracker.getInstance().isTrainingStarted())
		{
			WalkTracker.getInstance().startTraining();
		}
		else
		{
			WalkTracker.getInstance().resumeTraining(getActivity());
		}
	}
	
	/**
	 * Two requests run in sequence: the level tables first, then the user's current stats. The
	 * stats request is sent even if parsing the tables fails, and in that case the tables stay
	 * 0.0.
	 */
	private void getUnlockDistancesAndCurrentStats()
	{
		menuActivityCommunicator.showProgressBar("LOADING...");
		RequestManager.getManager().getUnlockDistancesAndFeaturesCount(new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					JSONArray jsonArrayMiles = response.getJSONArray("tights_design_unlock_distance_mi");
					JSONArray jsonArrayMeters = response.getJSONArray("tights_design_unlock_distance_m");
					JSONArray featuresCountsPerLevelFromServer = response.getJSONArray("tights_design_unlock_feature_counts");

					int numberOfLevels = featuresCountsPerLevelFromServer.length();

					// Values are copied only when the server's level count is at most the
					// constant. Otherwise nothing is copied and every entry stays 0.0.
					for(int i = 0; i < numberOfLevels; i++)
					{
						if(numberOfLevels <= Constants.FEATURES_INTERVALS_COUNT)
						{
							featureUnlockDistancesMeters[i] = jsonArrayMeters.getDouble(i);
							featureUnlockDistancesMiles[i] = jsonArrayMiles.getDouble(i);

							featuresCountsOnEachUnlock[i] = featuresCountsPerLevelFromServer.getInt(i);
						}
					}
					
				}
				catch(JSONException e)
				{e.printStackTrace();}
				
				RequestManager.getManager().getTimsUserCurrentStats(new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						try
						{
							if(response != null)
							{
								JSONObject jsonData = response.getJSONObject("data");

								// The unlocked feature total is the sum of the four category
								// counts.
								currentUnlockedFeaturesCount = jsonData.getInt("unlockedBackgroundsCount")
										+ jsonData.getInt("unlockedColorsCount")
										+ jsonData.getInt("unlockedEffectsCount")
										+ jsonData.getInt("unlockedGraphicsCount");

								currentWalkedMeters = jsonData.getDouble("totalWalkDistance");

								// The starting level comes from the server total alone, because
								// the walk distance is not added here.
								currentUnlockedIntervalsCount = findCurrentUnlockedIntervalsCount(UnitLocale.getDefault().equals(UnitLocale.Imperial) ? UnitLocale.convertMetersToMiles(currentWalkedMeters) : currentWalkedMeters);

								// Syncing the previous count stops the first tick from reporting a
								// change.
								previousUnlockedIntervalsCount = currentUnlockedIntervalsCount;

								tvUnlockedElementsCount.setText(String.valueOf(currentUnlockedFeaturesCount));

								if(currentUnlockedIntervalsCount < Constants.FEATURES_INTERVALS_COUNT)
								{
									if(UnitLocale.getDefault().equals(UnitLocale.Imperial))
									{
										// Remaining distance subtracts both the restored walk
										// distance and the server total from the next threshold.
										remainingDistance = featureUnlockDistancesMiles[currentUnlockedIntervalsCount] - UnitLocale.convertMetersToMiles(WalkTracker.getInstance().getWalkDistance()) - UnitLocale.convertMetersToMiles(currentWalkedMeters);
									}
									else
									{
										remainingDistance = featureUnlockDistancesMeters[currentUnlockedIntervalsCount] - WalkTracker.getInstance().getWalkDistance() - currentWalkedMeters;
									}

									double convertedRemainingDistance = remainingDistance;

									if(UnitLocale.getDefault().equals(UnitLocale.Imperial))
									{
										convertedRemainingDistance = UnitLocale.convertMilesToMeters(remainingDistance);
									}

									String remainingDistanceToUnlock = Utils.getDistanceString((float) convertedRemainingDistance);

									tvRemainingDistanceToUnlock.setText(remainingDistanceToUnlock);
								}

								// with a GOMC walk under way, the run starts from the alert's OK only
								if(!WalkTracker.getInstance().isTrainingStarted() && (walkState == StateConstants.NO_WALK || walkState == StateConstants.FINISHED))
								{
									startTraining();
								}

								// Set last, so the ticker begins only after the tables, totals and
								// labels are in place.
								startCounting = true;
								menuActivityCommunicator.hideProgressBar();
							}
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Maps a distance (in miles under Imperial, meters otherwise) to the number of levels crossed.
	 * Below the first threshold it returns 0, at or past the last it returns the constant, and
	 * otherwise it returns the i where table[i-1] <= distance < table[i]. For example, with [1000,
	 * 5000, 10000], 3500 gives 1 and 10000 gives 3.
	 */
	private int	findCurrentUnlockedIntervalsCount(double currentWalkedDistance)
	{
		int result = 0;

		if(UnitLocale.getDefault().equals(UnitLocale.Imperial))
		{
			if(currentWalkedDistance < featureUnlockDistancesMiles[0])
			{
				result = 0;
			}
			else if(currentWalkedDistance >= featureUnlockDistancesMiles[featureUnlockDistancesMiles.length - 1])
			{
				result = Constants.FEATURES_INTERVALS_COUNT;
			}
			else
			{
				// If the table is not ascending, no i may match, and the result stays 0.
				for(int i = 1; i < Constants.FEATURES_INTERVALS_COUNT; i++)
				{
					if(currentWalkedDistance >= featureUnlockDistancesMiles[i - 1] && currentWalkedDistance < featureUnlockDistancesMiles[i])
					{
						result = i;
						break;
					}
				}
			}
		}
		else
		{
			if(currentWalkedDistance < featureUnlockDistancesMeters[0])
			{
				result = 0;
			}
			else if(currentWalkedDistance >= featureUnlockDistancesMeters[featureUnlockDistancesMeters.length - 1])
			{
				result = Constants.FEATURES_INTERVALS_COUNT;
			}
			else
			{
				for(int i = 1; i < Constants.FEATURES_INTERVALS_COUNT; i++)
				{
					if(currentWalkedDistance >= featureUnlockDistancesMeters[i - 1] && currentWalkedDistance < featureUnlockDistancesMeters[i])
					{
						result = i;
						break;
					}
				}
			}
		}

		return result;
	}
}
