package com.seldato.general.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seldato.client.UplayGeneralActivity;
import com.uplaysdklib.R;

/**
 * The FAQ's questions (shipped as a string array); a tap opens its answer in the general host
 * (LOAD_FAQANSWER, the question's index in args0).
 */
public class FaqListFragment extends SherlockListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item, R.id.list_item_title,
				getResources().getStringArray(R.array.faq_questions)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), UplayGeneralActivity.class);
		intent.putExtra("actionState", "LOAD_FAQANSWER");
		intent.putExtra("args0", String.valueOf(position));
		getActivity().startActivityForResult(intent, 0);
	}
}
