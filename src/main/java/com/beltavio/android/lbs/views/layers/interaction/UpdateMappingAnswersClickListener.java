/*
 * Dialog button listener that, on any button click, refreshes the summary of chosen mapping
 * answers in the row its view holder binds.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.DialogInterface;

class UpdateMappingAnswersClickListener implements DialogInterface.OnClickListener
{
	final AnswerListAdapter.AnswerViewHolder viewHolder;
	
	
	UpdateMappingAnswersClickListener(final AnswerListAdapter.AnswerViewHolder viewHolder)
	{
		this.viewHolder = viewHolder;
	}
	
	
	@Override
	public void onClick(DialogInterface arg0, int arg1)
	{
		// The holder passed at construction has to be non-null, as it is called here without a
		// check.
		viewHolder.updateChosenMappingAnswerViews();
	}
};
