/*
 * Entry screen with a get-started button that swaps the content to the login fragment. An
 * underlined how-it-works link opens a dialog fragment.
 */
package com.dorledor.global.fragments.tims;

import android.app.DialogFragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.fragments.BaseFragment;
import com.dorledor.global.fragments.LoginFragment;

public class GetStartedFragment extends BaseFragment
{



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.tims_fragment_get_started, container, false);
        final Button getStartedButton = (Button) mainView.findViewById(R.id.btn_get_started);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuActivityCommunicator.setContent(LoginFragment.class, true, null, true);
            }
        });

        final CatwalkTextView tvHowItWorks = (CatwalkTextView) mainView.findViewById(R.id.tv_how_it_works);
        // Underlined so it reads as a link.
        tvHowItWorks.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvHowItWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogFragment dialogFragment = new HowItWorksDialogFragment();
                // Shown through the activity's framework FragmentManager, with no tag, because the
                // dialog is an android.app.DialogFragment.
                dialogFragment.show(getActivity().getFragmentManager(), null);
            }
        });
        return mainView;
    }

}
