package com.ixterio.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixterio.activity.BaseActivity;
import com.ixterio.activity.DropDetail;
import com.ixterio.client.R;
import com.ixterio.model.v2.UnreadActivities;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a list of unread activities including "username" dropped at "location
 * name"
 */

public class NotificationsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String BOLD_FORMAT = "<b>%s</b>";
	public static final String TAG = NotificationsFragment.class.getSimpleName();
	private static final int ACTIVITY_LOADER = 0;

	private final String[] ADAPTER_FROM = { "message", "thumb", "created" };

	private final int[] ADAPTER_TO = { R.id.notification_message, R.id.notification_user_thumb,
			R.id.notification_time };

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView list = getListView();
		list.setBackgroundResource(R.drawable.bg_wallpaper);
		list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		list.setDivider(new ColorDrawable(getResources().getColor(R.color.notification_list_divider)));
		list.setDividerHeight((int) getResources().getDimension(R.dimen.notifications_list_divider_height) + 1);
	}

	@Override
	public void onListItemClick(ListView aParent, View aView, int position, long id) {
		SigmaLogger.d(TAG, "notification clicked, id = " + id);

		// Move to drop detail screen
		Intent activeDetails = new Intent(getActivity(), DropDetail.class);
		activeDetails.putExtra("drop_id", id);
		startActivity(activeDetails);
		getActivity().finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int aLoaderId, Bundle aArguments) {
		return new CursorLoader(getActivity(), UnreadActivities.CONTENT_URI, UnreadActivities.ALL, null, null,
				"CREATED DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> aLoader, Cursor aData) {
		if (getListAdapter() == null) {
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
					R.layout.notifications_list_item, aData, ADAPTER_FROM, ADAPTER_TO, 0);

			adapter.setViewBinder(new NotificationViewBinder());
			setListAdapter(adapter);
		} else {
			((SimpleCursorAdapter) getListAdapter()).swapCursor(aData);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UnreadActivities.setAllViewed();
		getLoaderManager().restartLoader(ACTIVITY_LOADER, null, this);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> aLoader) {
		if (getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).swapCursor(null);
		}
	}

	class NotificationViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View aView, Cursor aCursor, int aColumn) {
			boolean isHandled = false;

			switch (aView.getId()) {
			case R.id.notification_user_thumb:
				BaseActivity.imageFetcherSmall.loadImage(aCursor.getString(aColumn), (ImageView) aView);
				isHandled = true;
				break;

			case R.id.notification_message:
				// Bolds all influential things in the message
				
				int colMsgUser = aCursor.getColumnIndex("message_user");
				int colMsgVerb = aCursor.getColumnIndex("message_verb");
				int colMsgLoc = aCursor.getColumnIndex("message_location");

				String msgUser = aCursor.getString(colMsgUser);
				String msgVerb = aCursor.getString(colMsgVerb);
				String msgLoc = aCursor.getString(colMsgLoc);

				String msgFull = aCursor.getString(aColumn);

				// the user name is matched literally, not as a regular expression
				msgFull = msgFull.replaceFirst(Pattern.quote(msgUser),
						Matcher.quoteReplacement(String.format(BOLD_FORMAT, msgUser)));
				msgFull = msgFull.replace(msgVerb, String.format(BOLD_FORMAT, msgVerb));
				msgFull = msgFull.replace(msgLoc, String.format(BOLD_FORMAT, msgLoc));

				((TextView) aView).setText(Html.fromHtml(msgFull));
				isHandled = true;
				break;

			case R.id.notification_time:
				String date = aCursor.getString(aColumn);

				Date d = Utils.convertUTCTimeToLocale(date);
				String time = Utils.getTimeAgo(d.getTime());

				((TextView) aView).setText(time);
				isHandled = true;
				break;
			}

			return isHandled;
		}
	}
}
