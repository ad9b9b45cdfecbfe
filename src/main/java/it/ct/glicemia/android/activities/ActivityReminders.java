/*
 * Shows the current reminders in a vertical layout. Each refresh builds a ReminderList from the
 * fixed FLAGS, clears the layout and lets the list add its views, with clicks routed back to
 * refresh. While the activity is resumed, an Updater is registered as a measurement listener under
 * this activity's UniqueId, and it is removed in onPause. A boolean intent extra can make the
 * activity finish once a refresh has run. Three public boolean keys name reminder settings, each
 * with its own default.
 */
package it.ct.glicemia.android.activities;

import android.os.BaseBundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.LinearLayout;

import it.ct.common.java.Flags;
import it.ct.common.java.Maintain;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.AppSession;
import it.ct.glicemia_base.java.Misurazione;

import unnamed.ActivityBase;
import unnamed.ErrorReporter;
import unnamed.NodeTarget;
import unnamed.ReminderFlags;
import unnamed.ReminderList;
import unnamed.ReminderListFactory;
import unnamed.Row;
import unnamed.UniqueId;

@Maintain
public class ActivityReminders extends ActivityBase
{
	// =================================================================================
	// Members
	// =================================================================================

	private LinearLayout linearLayout;
	/**
	 * The same id is used for both add and remove, so the listener added in onResume is the one
	 * taken out in onPause.
	 */
	private final UniqueId id = new UniqueId();

	// =================================================================================
	// Methods
	// =================================================================================

	@Override
	public void onPause()
	{
		AppSession.INSTANCE.measurementListeners.remove( id.get() );

		super.onPause();
	}

	// ---------------------------------------------------------------------------------

	@Override
	public void onResume()
	{
		super.onResume();

		// A new Updater is created on every resume; onPause removes it again, so a paused activity
		// leaves no listener behind.
		AppSession.INSTANCE.measurementListeners.add( new Updater<Misurazione>(), id.get() );
	}

	// ---------------------------------------------------------------------------------

	private void onRefreshClick( View ignored )
	{
		refresh();
	}

	// ---------------------------------------------------------------------------------

	@Override
	public int getContextMenuId( View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		return Integer.MIN_VALUE;
	}

	// ---------------------------------------------------------------------------------

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_common_query;
	}

	// ---------------------------------------------------------------------------------

	@Override
	public int getOptionsMenuId()
	{
		return Integer.MIN_VALUE;
	}

	// ---------------------------------------------------------------------------------

	@Override
	public void onCreateControls()
	{
		super.onCreateControls();

		linearLayout = getViewById( R.id.id_list );
	}

	// ---------------------------------------------------------------------------------

	@Override
	public void onRefresh()
	{
		super.onRefresh();

		try
		{
			// Every step of this block runs inside the try, so a failure while building,
			// displaying or reading extras is reported instead of thrown.
			ReminderList list = ReminderListFactory.create( FLAGS );

			// Clearing first keeps repeated refreshes from stacking old rows under new ones.
			linearLayout.removeAllViews();
			list.display( getLayoutInflater(), linearLayout, this::onRefreshClick );

			// getExtras gives null when the intent carries no extras, hence the check below.
			BaseBundle extras = getIntent().getExtras();

			if ( extras != null )
			{
				// A missing key counts as false, so the activity stays open unless the caller sets
				// it to true.
				if ( extras.getBoolean( Row.decode( "^<r(1aG#1/o" ), false ) )
				{
					finish();
				}
			}
		}
		catch ( Throwable e )
		{
			ErrorReporter.report( e );
		}
	}

	// =================================================================================
	// Members
	// =================================================================================

	private static final Flags FLAGS = Flags.build
	(
		ReminderFlags.FLAG_A,
		ReminderFlags.FLAG_B,
		ReminderFlags.FLAG_C,
		ReminderFlags.FLAG_D
	);

	// ---------------------------------------------------------------------------------

	public static final NodeTarget KEY_REMIND_ACCESSORIES = NodeTarget.ofBoolean( R.string.key_remind_accessories, true );
	/**
	 * Default values: accessories and insulins are on and calories is off until the user changes
	 * them.
	 */
	public static final NodeTarget KEY_REMIND_CALORIES = NodeTarget.ofBoolean( R.string.key_remind_calories, false );
	public static final NodeTarget KEY_REMIND_INSULINS = NodeTarget.ofBoolean( R.string.key_remind_insulins, true );
}
