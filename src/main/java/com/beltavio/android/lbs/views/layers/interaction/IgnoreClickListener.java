/*
 * Dialog button listener whose click does nothing, so pressing the button only lets the dialog
 * close as usual.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.DialogInterface;

class IgnoreClickListener implements DialogInterface.OnClickListener
{
	final AnswerListAdapter.AnswerViewHolder viewHolder;
	
	
	IgnoreClickListener(final AnswerListAdapter.AnswerViewHolder viewHolder)
	{
		this.viewHolder = viewHolder;
	}
	
	
	@Override
	public void onClick(DialogInterface arg0, int arg1)
	{
		// just ignore
	}
};
