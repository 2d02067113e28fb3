package com.brinerix.avdownloader.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.brinerix.avdownloader.R;
import com.draberel.android_tools.MarketTools;
import com.draberel.android_tools.MediaTools;

/**
 * Opens a media URI in an external player, trying the paid package first and then the free one,
 * and tells the user when neither accepted it.
 */
public class MXPlayer {
	public static final String FREE_PACKAGE_NAME = "com.mxtech.videoplayer.ad";
	public static final String PRO_PACKAGE_NAME = "com.mxtech.videoplayer.pro";

	public static void openUriInPlayer(Uri uri, Context context){		
		// res reports whether the helper launched the player, and false moves on to the next
		// package.
		boolean res = MediaTools.playVideoWithApp(uri, PRO_PACKAGE_NAME, context);
		if(!res){			
			res = MediaTools.playVideoWithApp(uri, FREE_PACKAGE_NAME, context);
			if(!res){
				showNotFoundDialog(context);
			}
		}
	}

	private static void showNotFoundDialog(final Context context){
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);

		dlgAlert.setMessage(context.getString(R.string.mx_player_not_found));
		
		// The install button opens the store page of the free package only. OK just closes the
		// dialog, and setCancelable(false) leaves those two buttons as the only way out.
		dlgAlert.setNegativeButton(R.string.install_mx_player, new DialogInterface.OnClickListener() {            
			public void onClick(DialogInterface dialog, int which) {
				MarketTools.openAppPageInPlayStore(context, FREE_PACKAGE_NAME);
			}
		});

		dlgAlert.setPositiveButton("OK", null);
		dlgAlert.setCancelable(false);
		dlgAlert.create().show();
	}
}
