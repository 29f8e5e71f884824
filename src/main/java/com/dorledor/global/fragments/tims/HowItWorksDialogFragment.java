/*
 * Shows the how-it-works layout in a platform dialog and closes it from the button in that layout.
 */
package com.dorledor.global.fragments.tims;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorledor.global.R;

/**
 * TIMS "how it works" text as a dialog (from the GetStarted link); btn_close closes it.
 */
public class HowItWorksDialogFragment extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tims_dialog_fragment_how_it_works, container, false);
        // The layout must contain btn_close; otherwise this gives null and the next line throws.
        final Button closeButton = (Button) view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This class extends android.app.DialogFragment, so it is shown through the
                // platform FragmentManager, not the support one.
                dismiss();
            }
        });
        return view;
    }
}
