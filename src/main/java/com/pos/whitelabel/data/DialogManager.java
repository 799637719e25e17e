package com.pos.whitelabel.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.pos.secureswype.R;
import com.pos.whitelabel.res.Index;

public class DialogManager
{

    public static final int DIALOG_DUPLICATE_TRANSACTION = 1;
    public static final int DIALOG_FORCE_TRANSACTION = 2;
    public static final int DIALOG_CLEAR_KEY_TRANSACTION = 3;
	public static final int DIALOG_CLEAR_CART = 4;
	public static final int POSITIVE_KEY = 1;
	public static final int NEGATIVE_KEY = 2;
	public static final int NEUTRAL_KEY = 3;
	// ////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////// DIALOG MANAGER
	// ////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////

	public static void showDialog(final Context mContext, final Handler handler, final int dialogId, String text)
	{
		// The button choice goes back to handler as message what 71, with arg1 POSITIVE_KEY or
		// NEGATIVE_KEY and arg2 the dialogId, so one handler can tell which dialog answered. An
		// unknown dialogId gives an empty title, the text, and Yes/Cancel buttons.
		String title = "";
		String message = "";
		String positiveBtn = "Yes";
		String negativeBtn = "Cancel";
		if (text != null && !text.equals(""))
		{
			message = text;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		// set title
		switch (dialogId)
		{
		case DialogManager.DIALOG_DUPLICATE_TRANSACTION:
			title = "DUPLICATE TRANSACTION";
			negativeBtn = "No";
			break;
		case DialogManager.DIALOG_FORCE_TRANSACTION:
			title = "DUPLICATE TRANSACTION";
			// This case and the security case show fixed text instead of the given text.
			message = "Are you sure you wish to proceed with a potentially duplicate transaction?";
			positiveBtn = "Yes, complete transaction";
			break;
		case DialogManager.DIALOG_CLEAR_KEY_TRANSACTION:
			title = "Security Alert";
			message = "For security reason, the application needs to clear its data before processing this card.\nDo you want to do it now and retry the processing?";
			break;
		case DialogManager.DIALOG_CLEAR_CART:
			title = mContext.getResources().getString(R.string.app_name);
			message = mContext.getResources().getString(R.string.cart_question);
			positiveBtn = mContext.getResources().getString(R.string.keep_cart);
			negativeBtn = mContext.getResources().getString(R.string.clear);
			break;	
		}
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder.setMessage(message).setCancelable(false);

		// A case can drop a button by setting its label to empty.
		if (positiveBtn != null && !positiveBtn.equals(""))
		{
			alertDialogBuilder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					handler.obtainMessage(Index.DIALOG_RESPONSE_KEY, POSITIVE_KEY, dialogId).sendToTarget();				
				}
			});
		}

		if (negativeBtn != null && !negativeBtn.equals(""))
		{
			alertDialogBuilder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					handler.obtainMessage(Index.DIALOG_RESPONSE_KEY, NEGATIVE_KEY, dialogId).sendToTarget();					
				}
			});
		}

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Informational dialog with a single button. A null or empty title falls back to the app name.
	 * The button label is always "Ok", whatever buttonText holds.
	 */
	public static void showDialog(Context mContext, String titleText, String messageText, String buttonText)
	{
		String title = titleText;
		String message = messageText;
		String button = "Ok";

		if (titleText == null || titleText.equals(""))
		{
			title = mContext.getResources().getString(R.string.app_name);
		}

		if (buttonText != null && buttonText.equals(""))
		{
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(button, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel(); // if this button is clicked, just close
								 // the dialog box and do nothing
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}



}
