/*
 * Shows the help screen, filling its text view from the help string with a clickable support
 * mailto link whose subject includes the app's version name.
 */
package com.brinerix.avdownloader.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.common.Config;

public class HelpFragment extends Fragment {

	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();

		View rootView = inflater.inflate(R.layout.fragment_help, container, false);

		setSupportText(rootView);

		return rootView;
	}

	private void setSupportText(View rootView)
	{
		TextView supportTextView = (TextView) rootView.findViewById(R.id.helpTextView);
		if (supportTextView != null && activity != null) {

			try {
				String versionName = activity.getPackageManager()
						.getPackageInfo(activity.getPackageName(), 0).versionName;

				String mailSubject = String.format(Config.SUPPORT_EMAIL_SUBJECT, versionName);
				// The link is HTML, so the template's newlines are turned into <br> tags below,
				// because Html.fromHtml does not keep plain line breaks.
				String linkStr = String.format("<a href=\"mailto:%s?subject=%s\">%s</a>",
						"support@mail.example", mailSubject, "support@mail.example");

				String template = activity.getString(R.string.help).replace("\n", "<br>");
				// The help string is used as a format pattern, and its first %s receives the link.
				String text = String.format(template, linkStr);

				// LinkMovementMethod is what makes the anchor respond to taps.
				supportTextView.setMovementMethod(LinkMovementMethod.getInstance());
				supportTextView.setText(Html.fromHtml(text));

			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, the text view keeps the text from the layout.
				e.printStackTrace();
			}
		}
	}
}
