package com.dorledor.global.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.dorledor.global.R;
import com.dorledor.global.customviews.CatwalkTextView;
import com.dorledor.global.utils.SharedPreferenceHelper;

/**
 * TermsFragment shows the terms and conditions the server gave (stored by HomeFragment).
 */
public class TermsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createTextView(this, inflater, container, R.string.terms_conditions_uppercase_text, "TERMS_AND_COND_KEY");
    }

    /**
     * Inflates fragment_terms with the given title and the html text of the given preference
     * (R.string.terms_text when it is empty). The close button goes back, or home when nothing is behind.
     */
    static View createTextView(final BaseFragment fragment, LayoutInflater inflater, ViewGroup container,
                               int titleResource, String preferenceKey) {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);

        CatwalkTextView tvTitle = (CatwalkTextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(titleResource);

        String text = SharedPreferenceHelper.loadStringFromPreference(fragment.getActivity(), preferenceKey);
        if (text == null || text.length() == 0) {
            text = fragment.getString(R.string.terms_text);
        }
        WebView wvDescription = (WebView) view.findViewById(R.id.tv_description);
        wvDescription.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

        ImageButton ibClose = (ImageButton) view.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.getFragmentManager().getBackStackEntryCount() > 0) {
                    fragment.getFragmentManager().popBackStack();
                } else {
                    fragment.menuActivityCommunicator.showHomeFragment();
                }
            }
        });

        return view;
    }
}
