/*
 * Collects a name and email to claim the gift chosen at a gift location. The form is prefilled
 * from preferences, and Send checks the input, saves it, finds the chosen gift from the saved
 * location id and list position, and posts user_data plus product_id. The request's listener gets
 * either a VolleyError, which shows an error alert, or a success. On success it marks the user as
 * having received the gift, removes the location, clears the saved gift zone and location id, and
 * sends an analytics event. It then shows a thank-you alert whose confirm returns to the start
 * screen. The gift location id and position must be saved in preferences before this screen is
 * used.
 */
package com.dorledor.global.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.dorledor.global.R;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.customviews.CatwalkEditText;
import com.dorledor.global.datas.giftLocationDatas.GiftItemData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationsParentData;
import com.dorledor.global.helpers.GiftHelper;
import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.models.User;
import com.dorledor.global.network.RequestManager;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.CatwalkUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FillInTheFormFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the content layout is given MATCH_PARENT params in code just
        // below.
        View view=inflater.inflate(R.layout.fill_in_the_form_screen,null);

        LinearLayout llGOMC=(LinearLayout)view.findViewById(R.id.ll_content);
        llGOMC.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        //region handling etName and etEmail
        final String fillName = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "FILL_IN_NAME");
        // These are the last values saved on a valid submit below, so a returning user sees the
        // form filled in.
        final String fillEmail = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "FILL_IN_EMAIL");

        final CatwalkEditText etName = (CatwalkEditText)view.findViewById(R.id.et_name);
        etName.setText(fillName);

        final CatwalkEditText etEmail = (CatwalkEditText)view.findViewById(R.id.et_email);
        etEmail.setText(fillEmail);
        //endregion

        final CatwalkButton btnSend = (CatwalkButton)view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = etName.getText().toString().trim();
                String email = etEmail.getText().toString().trim();

                // Empty fields are ignored with no message shown.
                if(name.length() == 0 || email.length() == 0){
                    return;
                }

                // CatwalkUtils.validate decides the email format; a rejected address leads to the
                // "Invalid email" dialog at the end.
                boolean isValidEmail= CatwalkUtils.validate(email);

                if(isValidEmail){
                    // Saved before the request is sent, so the prefill survives even a failed
                    // submission.
                    SharedPreferenceHelper.storeStringInPreference(getActivity(),"FILL_IN_NAME", name);
                    SharedPreferenceHelper.storeStringInPreference(getActivity(), "FILL_IN_EMAIL",email);

                    // This position is reset to -1 after a successful claim, and the check below
                    // then blocks any further send.
                    int currentGiftPosition = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "CHOSEN_GIFT_POSITION_IN_LIST");
                    final String locationId=SharedPreferenceHelper.loadStringFromPreference(getActivity(),"GIFT_LOCATION_ID");

                    GiftLocationData locationData = GiftHelper.getLocationById(getActivity(), locationId);

                    // With no matching location, no gift list or a negative position, the click
                    // does nothing.
                    if(locationData == null || locationData.getGifts() == null || currentGiftPosition < 0){
                        return;
                    }

                    final GiftItemData currentGift = locationData.getGifts().get(currentGiftPosition);

                    // Request body shape: {"user_data":{"email":..., "name":...},
                    // "product_id":...}; the location id is passed separately.
                    JSONObject params = new JSONObject();

                    try {
                        JSONObject userData = new JSONObject();
                        userData.put("email",email);
                        userData.put("name",name);

                        params.put("user_data",userData);
                        params.put("product_id",currentGift.getGift().getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(RequestManager.getManager() != null){
                        RequestManager.getManager().sendGiftCheckerInformation(new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                // The same listener gets both outcomes, and a VolleyError object
                                // marks the failure.
                                if(response instanceof VolleyError){
                                    // The fragment may have been detached while the request was in
                                    // flight, and an alert needs an activity.
                                    if(getActivity() == null){
                                        return;
                                    }
                                    new AlertView(getActivity()).setTitle(getString(R.string.something_went_wrong))
                                            .setDescription(getString(R.string.please_try_later))
                                            .setPositiveButtonTitle(R.string.alert_ok)
                                            .show();
                                }else{
                                    // These updates use the application's activity rather than
                                    // getActivity(), so the claim is recorded even if this
                                    // fragment is already detached.
                                    User.CurrentUser.setIsReceivedWalkGift(true);
                                    User.CurrentUser.save(CatwalkApplication.getActivity());
                                    GiftHelper.removeLocationById(CatwalkApplication.getActivity(), locationId);
                                    GiftHelper.notifyGiftDataChanged(CatwalkApplication.getActivity());
                                    // Zone type 0 and an empty location id clear the current gift
                                    // location from preferences.
                                    SharedPreferenceHelper.storeIntInPreference(CatwalkApplication.getActivity(), "GIFT_ZONE_TYPE",0);
                                    SharedPreferenceHelper.storeStringInPreference(CatwalkApplication.getActivity(), "GIFT_LOCATION_ID", "");
                                    if(getActivity() == null){
                                        return;
                                    }
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard using the name field's window token,
                                    // found through the activity.
                                    imm.hideSoftInputFromWindow(getActivity().findViewById(R.id.et_name).getWindowToken(), 0);
                                    menuActivityCommunicator.hideBlueBar();

                                    Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
                                    t.send(new HitBuilders.EventBuilder()
                                            .setCategory("ui_action")
                                            .setAction("button_press")
                                            .setLabel("HIDDEN GEAR check in event")
                                            .setValue(0)
                                            .build());

                                    new AlertView(getActivity()).setTitle(getString(R.string.thank_you))
                                            .setDescription(getString(R.string.thank_you_message_body))
                                            .setPositiveButtonTitle(R.string.alert_ok)
                                            .showWithCallback(new AlertCallback() {
                                                @Override
                                                public void onPositiveCallback() {
                                                    // Confirming goes back to the start screen and
                                                    // resets the chosen position to -1.
                                                    menuActivityCommunicator.getMenuFragment().selectMenuItem(MenuActivityInterface.MenuItemIdentifier.START_ACTIVITY);
                                                    SharedPreferenceHelper.storeIntInPreference(getActivity(), "CHOSEN_GIFT_POSITION_IN_LIST",-1);
                                                }

                                                @Override
                                                public void onNegativeCallback() {

                                                }
                                            });
                                }
                            }
                        },locationId,params);
                    }
                }else{
                    // Shown only for a non-empty email that fails validation.
                    CatwalkUtils.showDialog(CatwalkApplication.getActivity(),"Invalid email","Please provide a valid email.");
                }
            }
        });

        return view;
    }

    /**
     * Parses with Gson into GiftLocationsParentData; any parse exception is printed and null is
     * returned.
     */
    public GiftLocationsParentData parseGiftLocationsFromJson(String myJson) {
        GiftLocationsParentData obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(myJson, GiftLocationsParentData.class);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends an analytics screen view each time the form comes to the foreground.
        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Fill In The From Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
