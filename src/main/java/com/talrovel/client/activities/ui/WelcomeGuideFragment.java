/*
 * One page of the welcome guide: it inflates the layout for screen 1 to 5, chosen by the integer
 * ARG_OBJECT argument, and applies the OFFICINA font family to it.
 */
package com.talrovel.client.activities.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrovel.accuroam.core.support.FontLoader;
import com.br.vivo.travelwifi.R;

public class WelcomeGuideFragment extends Fragment {

    public static final String ARG_OBJECT = "object";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments must be set before the view is created, because a null bundle would throw on
        // the next line.
        Bundle args = getArguments();
        int imageId = R.layout.welcome_guide_screen_1;

        // Pick the layout for the screen number passed in the arguments.
        switch (args.getInt(ARG_OBJECT)) {
            case 2:
                imageId = R.layout.welcome_guide_screen_2;
                break;
            case 3:
                imageId = R.layout.welcome_guide_screen_3;
                break;
            case 4:
                imageId = R.layout.welcome_guide_screen_4;
                break;
            case 5:
                imageId = R.layout.welcome_guide_screen_5;
                break;
        }

        View rootView = inflater.inflate(imageId, container, false);

        FontLoader.applyFontFamily(rootView, getActivity().getAssets(), FontLoader.FontFamily.OFFICINA);

        return rootView;
    }
}
