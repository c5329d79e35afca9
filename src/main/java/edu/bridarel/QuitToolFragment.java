/*
 * Builds the Quit Tool tab's root page, whose single button first reports the call through
 * Network.phoneCallAPI and then opens the dialer. ACTION_DIAL only fills in the number; the user
 * still places the call.
 */
package edu.bridarel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Root page of the Quit Tool tab: calls a quit coach at 1-800-QUIT-NOW.
 */
public class QuitToolFragment extends AppFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quittool, container, false);
        // The report is queued on every tap, whether or not the user goes on to call.
        view.findViewById(R.id.button_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new Network(getContext())).phoneCallAPI();
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1-800-784-8669")));
            }
        });
        return view;
    }

    @Override
    public int getTitleId() {
        return R.string.quittool;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }
}
