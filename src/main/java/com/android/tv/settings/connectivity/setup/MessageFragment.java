/*
 * Shows one line of text built entirely from the fragment's arguments. A caller fills a Bundle
 * with addArguments before attaching the fragment, and onCreateView reads the message and the
 * width flag back into a plain TextView.
 */
package com.android.tv.settings.connectivity.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** Shows a message, such as the progress of a check. */
public class MessageFragment extends Fragment {
    private static final String EXTRA_DESCRIPTION = "description";
    private static final String EXTRA_FULL_WIDTH = "full_width";

    /** Puts the message and its width into a fragment's arguments. */
    public static void addArguments(Bundle args, String description, boolean isFullWidth) {
        args.putString(EXTRA_DESCRIPTION, description);
        args.putBoolean(EXTRA_FULL_WIDTH, isFullWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final TextView view = new TextView(getActivity());
        // The arguments must have been set, or getArguments() returns null. A missing description
        // shows empty text, and a missing width flag reads as false.
        view.setText(getArguments().getString(EXTRA_DESCRIPTION));
        // Full width stretches the view across its parent; otherwise it is only as wide as its
        // text. The height always wraps the text.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                getArguments().getBoolean(EXTRA_FULL_WIDTH)
                        ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
