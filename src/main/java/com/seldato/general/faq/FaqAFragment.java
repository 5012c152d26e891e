/*
 * Shows one FAQ question followed by its answer in a padded text view. Both are picked from their
 * arrays by the index in the host intent's args0 extra.
 */
package com.seldato.general.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.uplaysdklib.R;

/**
 * One FAQ answer: the question and answer at the index the general host got in args0.
 */
public class FaqAFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String[] questions = getResources().getStringArray(R.array.faq_questions);
		String[] answers = getResources().getStringArray(R.array.faq_answers);
		// args0 must be a decimal string, since a missing or non-numeric value throws. The index
		// must also fall within both arrays, which are matched by position.
		int index = Integer.parseInt(getActivity().getIntent().getStringExtra("args0"));
		TextView answer = new TextView(getActivity());
		// 16dp in pixels, so on an hdpi screen (density 1.5) this is 24.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		answer.setPadding(padding, padding, padding, padding);
		answer.setTextColor(getResources().getColor(R.color.dark));
		answer.setText(questions[index] + "\n\n" + answers[index]);
		return answer;
	}
}
