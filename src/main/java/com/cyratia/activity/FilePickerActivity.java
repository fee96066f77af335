/*
 * Gives the generic FileExplorerActivity this app's drawable icons for files, folders and the menu
 * by overriding its three resource hooks.
 */
package com.cyratia.activity;

import com.cyratia.stracks.R;

import com.cyratia.share.activity.FileExplorerActivity;

public class FilePickerActivity extends FileExplorerActivity
{

	@Override
	protected int getFileImageRes()
		{
		return R.drawable.file48;
		}

	@Override
	protected int getFolderImageRes()
		{
		return R.drawable.folder48;
		}

	@Override
	protected int getMenuImageRes()
		{
		return R.drawable.action_menu_white48;
		}

}
