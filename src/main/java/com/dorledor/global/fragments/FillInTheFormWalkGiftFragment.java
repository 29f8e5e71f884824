/*
 * Shows a form that collects a name and email for the walk gift, pre-filled from the values saved
 * under FILL_IN_NAME and FILL_IN_EMAIL. When Send is pressed, the email is checked first; the
 * request goes out only when the email is valid and both trimmed fields are non-empty. The server
 * reply decides two shared preference flags, WALK_GIFT_SHOWN and IS_GIFT_AVAILABLE_FOR_USER. A
 * success also logs an analytics event and shows a thank-you alert whose OK button opens
 * WalkGiftShareFragment, while a failure leaves the gift available for another try.
 */
package com.dorledor.global.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.CatwalkUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own, so every piece of state it reads or writes lives in the views, in
 * shared preferences or in the activity reached through menuActivityCommunicator.
 */
public class FillInTheFormWalkGiftFragment extends BaseFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fill_in_the_form_screen, null);

        LinearLayout llGOMC = (LinearLayout) view.findViewById(R.id.ll_content);
        // Forces the content container to fill its parent, because the view was inflated without a
        // parent and so lost any layout params from the XML root.
        llGOMC.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // The walk gift bar is hidden on entry as well as after a successful send.
        menuActivityCommunicator.hideWalkGiftBar();

        String fillName = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "FILL_IN_NAME");
        String fillEmail = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "FILL_IN_EMAIL");

        final EditText etName = (EditText) view.findViewById(R.id.et_name);
        etName.setText(fillName);
        final EditText etEmail = (EditText) view.findViewById(R.id.et_email);
        etEmail.setText(fillEmail);

        Button btnSend = (Button) view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //hide the keyboard while submitting the form
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                // Both fields get a hide call, so the keyboard is dismissed whichever of the two
                // had focus.
                imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);

                //Fetching data from entry
                String name = etName.getText().toString().trim();
                String email = etEmail.getText().toString().trim();

                // A valid email is checked before the emptiness test, so an empty email reaches
                // the invalid-email dialog rather than the silent branch below.
                boolean isValidEmail = CatwalkUtils.validate(email);

                if (isValidEmail) {
                    // With a valid email but an empty name, the click ends here with no request
                    // and no message.
                    if (name.length() != 0 && email.length() != 0) {

                        JSONObject params = new JSONObject();
                        try {
                            JSONObject userData = new JSONObject();
                            userData.put("email", email);
                            userData.put("name", name);
                            params.put("user_data", userData);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // With no request manager, the form is silently not sent.
                        if (RequestManager.getManager() != null) {
                            RequestManager.getManager().sendWalkGiftCheckerInformation(new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    // Failures come back through this same listener as a
                                    // VolleyError object instead of a separate error callback.
                                    if (response instanceof VolleyError) {
                                        // The reply can arrive after the fragment has left its
                                        // activity, and getString would then throw, so the error
                                        // alert is skipped.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        new AlertView(CatwalkApplication.getActivity())
                                                .setTitle(getString(R.string.something_went_wrong))
                                                .setDescription(getString(R.string.please_try_later))
                                                .setPositiveButtonTitle(R.string.alert_ok)
                                                .show();
                                        // Marking the gift as not shown and still available lets
                                        // the user retry the form.
                                        SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "WALK_GIFT_SHOWN", false);
                                        SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "IS_GIFT_AVAILABLE_FOR_USER", true);
                                    } else {
                                        menuActivityCommunicator.hideWalkGiftBar();
                                        // These flags are written through the application's
                                        // current activity, before the attached check, so a
                                        // success is recorded even if this fragment is already
                                        // detached.
                                        SharedPreferenceHelper.storeBooleanInPreference(CatwalkApplication.getActivity(), "WALK_GIFT_SHOWN", true);
                                        SharedPreferenceHelper.storeBooleanInPreference(CatwalkApplication.getActivity(), "IS_GIFT_AVAILABLE_FOR_USER", false);
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        // From here on, getActivity() is known to be non-null,
                                        // which the tracker lookup and the alert both need.
                                        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
                                        t.send(new HitBuilders.EventBuilder()
                                                .setCategory("ui_action")
                                                .setAction("button_press")
                                                .setLabel("FREE GEAR check in event")
                                                .setValue(0)
                                                .build());
                                        new AlertView(getActivity())
                                                .setTitle(getString(R.string.thank_you))
                                                .setDescription(getString(R.string.thank_you_message_body))
                                                .setPositiveButtonTitle(R.string.alert_ok)
                                                .showWithCallback(new AlertCallback() {
                                                    @Override
                                                    public void onPositiveCallback() {
                                                        // Only the OK button moves on to the share screen;
                                                        // the negative callback does nothing.
                                                        menuActivityCommunicator.setContent(WalkGiftShareFragment.class, false, null, true);

                                                    }

                                                    @Override
                                                    public void onNegativeCallback() {

                                                    }
                                                });
                                    }
                                }
                            }, params);
                        }
                    }
                } else {
                    // Reached for any email that fails validation, including an empty one.
                    CatwalkUtils.showDialog(CatwalkApplication.getActivity(), "Invalid email", "Please provide a valid email.");
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Fill In The From Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
