/*
 * Shows the news and updates layout in a support-library dialog and closes it from its btn_close
 * button.
 */
package com.dorledor.global.fragments.tims;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorledor.global.R;

/**
 * First-run "news & updates" announcement shown by MenuActivity; btn_close closes it.
 */
public class NewsAndUpdatesDialogFragment extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container; the dialog fragment places the returned view in its
        // dialog window.
        final View view = inflater.inflate(R.layout.fragment_news_and_updates_dialog, container, false);
        final Button closeButton = (Button) view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the how-it-works dialog, this one extends the support DialogFragment, so
                // it is shown through a support FragmentManager.
                dismiss();
            }
        });
        return view;
    }
}
