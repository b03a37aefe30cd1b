/*
 * A preference whose title may wrap over several lines and whose summary is hidden, so a rule's
 * multi-line description shows entirely in its title.
 */
package com.blogspot.renrelio.imnodisturb;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MultilinePreference extends Preference {
    @SuppressWarnings("unused")
	public Context context;

	public MultilinePreference(Context context) {
        super(context);
        this.context = context;
    }

    public MultilinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = view.findViewById(android.R.id.title);

        // Allows the "\n" breaks in rule descriptions to show as separate lines.
        titleView.setSingleLine(false);
        TextView summaryView = view.findViewById(android.R.id.summary);
        summaryView.setVisibility(View.GONE);
    }
}
