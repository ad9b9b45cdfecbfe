/*
 * A base list screen that shows the items from getItems() in a ListView, with each row inflated
 * from a layout chosen per item and holding an optional body view that can be collapsed. Per-item
 * state (body visibility and caller data) lives in an ItemState object kept in the superclass's
 * per-item data slot, and the getItemData/putItemData overrides route callers' data through it.
 * refreshLayout builds the adapter and attaches it to the list, and loadItems then sorts and
 * refreshes it, so refreshLayout must run before loadItems or getAdapter. Row clicks either toggle
 * the body or, under ACTION_PICK, forward to the handler bound to id_pick.
 */
package it.ct.common.android;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.ct.common.java.Asserts;
import it.ct.common.java.EventBinder;

import java.util.Comparator;

public abstract class ActivityTableList<E extends Comparable> extends ActivityTable<E> {
	/**
	 * Per-item state. Visibility starts as GONE, so every body is collapsed until it is toggled.
	 * The constructor stores the new object in the superclass's data slot for its item.
	 */
	private class ItemState {
		public int visibility = View.GONE;
		public Object data = null;
		
		public ItemState(E item) {
			ActivityTableList.super.putItemData(item, this);
		}
	}
	
	/**
	 * Caches the row's body view. The object is stored as a tag on the row under the body id, so a
	 * recycled row does not repeat findViewById.
	 */
	private class ItemViews {
		public final View body;
		
		public ItemViews(View item) {
			int resId = getResId2("id", "id_body");
			
			this.body = item.findViewById(resId);
			item.setTag(resId, this);
		}
	}
	
	/**
	 * Bound to the list in bindActions. Under ACTION_PICK it re-fires the same arguments to the
	 * handler bound to id_pick instead of toggling the body.
	 */
	public final EventBinder.ActionListener itemClickListener = new EventBinder.ActionListener() {
		@Override
		public void onAction(int dialogCode, Object item, AdapterView<?> list, int position) {
			if (Asserts.isEnabled()) {
				Asserts.assertNotNull(item);
				Asserts.assertTrue(item instanceof View);
				Asserts.assertTrue(position >= 0);
			}
			
			View view = (View) item;
			E value = getItemAt(position);
			Intent intent = getIntent();
			String action = intent == null ? null : intent.getAction();
			
			// Without a pick action, a click toggles the item's body
			if (action == null) {		
				setItemVisibility(view, value,
						getItemVisibility(view, value) == View.GONE
							? View.VISIBLE : View.GONE);
			} else if (action.equals(Intent.ACTION_PICK)) {
				getEventBinder().fire(getResId2("id", "id_pick"), item, list, position);
			} else {
				setItemVisibility(view, value,
						getItemVisibility(view, value) == View.GONE
							? View.VISIBLE : View.GONE);
			}
		}
	};
	
	private ListView listView = null;
	
	private ArrayAdapter<E> adapter = null;
	private Comparator<E> comparator = null;

	/**
	 * convertView must be non-null. On the first visit a new ItemViews is built and tagged onto
	 * the row, and later calls return that cached instance.
	 */
	private synchronized ItemViews getItemViews(View convertView, E item) {
		ItemViews views = null;
		
		if (Asserts.isEnabled()) Asserts.assertNotNull(item);
		
		int resId = getResId2("id", "id_body");
		views = (ItemViews) convertView.getTag(resId);
		
		if (views == null) {
			views = new ItemViews(convertView);
			convertView.setTag(resId, views);
		}
		
		return views;
	}
	
	/**
	 * Creates the state lazily and returns the same object afterwards, so an item's visibility
	 * survives row recycling and reloads.
	 */
	private synchronized ItemState getItemState(E item) {
		ItemState state = (ItemState) super.getItemData(item);
		
		if (state == null) {
			state = new ItemState(item);
			super.putItemData(item, state);
		}
		
		return state;
	}
	
	/**
	 * Reads the stored state, not the view, so the result is correct even when the row currently
	 * shows another item. The view is only asserted.
	 */
	public int getItemVisibility(View view, E item) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(view);
			Asserts.assertNotNull(item);
		}
		
		ItemState state = getItemState(item);
		
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(state);
		}
		
		return state.visibility;
	}

	/**
	 * The superclass slot holds the ItemState itself, so the caller's data is read from inside it.
	 */
	@Override
	public Object getItemData(E item) {
		return getItemState(item).data;
	}
	
	protected abstract void bindView(int position, View view, ViewGroup parent, E item);
	
	/**
	 * Writes both the view and the stored state, so the next getView for this item reapplies the
	 * same value. Rows whose layout has no body view only update the state.
	 */
	public void setItemVisibility(View view, E item, int visibility) {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(view);
			Asserts.assertNotNull(item);
		}
		
		if (view != null) {
			ItemViews views = getItemViews(view, item);
			ItemState state = getItemState(item);
			
			if (Asserts.isEnabled()) Asserts.assertNotNull(views);
			if (Asserts.isEnabled()) Asserts.assertNotNull(state);
			
			if (views.body != null) {
				views.body.setVisibility(visibility);
			}
			
			state.visibility = visibility;
		}
	}
	
	/**
	 * Stores the data inside ItemState rather than in the superclass slot, which must keep holding
	 * the ItemState.
	 */
	@Override
	public void putItemData(E item, Object data) {
		getItemState(item).data = data;
	}
	
	/**
	 * Takes effect only on the next loadItems.
	 */
	public void setComparator(Comparator<E> comparator) {
		this.comparator = comparator;
	}
	
	/**
	 * The returned id is also used as the tag key that marks rows inflated from that layout.
	 */
	protected abstract int getLayoutId(E item);
	
	@Override
	protected void refreshLayout() {
		super.refreshLayout();
		
		// The resource ids are 0 because getView inflates and binds every row itself.
		adapter = new ArrayAdapter<E>(this, 0, 0, getItems()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				
				if (Asserts.isEnabled()) {
					Asserts.assertTrue(position >= 0);
					Asserts.assertTrue(position < getCount());
				}
				
				E item = getItem(position);			
				if (Asserts.isEnabled()) Asserts.assertNotNull(item);
				
				// A recycled row was inflated for a previous item, so it is reused only when it
				// is tagged with this item's layout id.
				int layoutId = getLayoutId(item);
				if (row == null || row.getTag(layoutId) == null) {
					LayoutInflater inflater = getLayoutInflater();
					
					row = inflater.inflate(layoutId, null);
					row.setTag(layoutId, Boolean.TRUE);
				}
				
				// The stored visibility is reapplied before bindView. For example, a row that
				// showed expanded item A and is reused for collapsed item B has its body set to
				// GONE.
				if (row != null) {
					ItemState state = getItemState(item);
					
					setItemVisibility(row, item, state.visibility);
					bindView(position, row, parent, item);
				}
					
				return row;
			}
		};
		
		// If the layout has no id_list view, the adapter is still built, so getAdapter keeps
		// working but nothing is shown.
		listView = (ListView) findViewById(getResId2("id", "id_list"));
		if (listView != null) {
			listView.setAdapter(adapter);
			registerForContextMenu(listView);
		}
	}
	
	@Override
	protected void bindActions() {
		super.bindActions();
		
		getEventBinder().bind(getResId2("id", "id_list"), itemClickListener);
	}
	
	/**
	 * super.loadItems is expected to fill the item list. The adapter must already exist, which
	 * requires refreshLayout to have run.
	 */
	@Override
	public void loadItems() {
		super.loadItems();
		
		if (comparator != null) {
			getAdapter().sort(comparator);
		}
		
		getAdapter().notifyDataSetChanged();
	}
	
	public ArrayAdapter<E> getAdapter() {
		if (Asserts.isEnabled()) {
			Asserts.assertNotNull(getItems());
			Asserts.assertNotNull(adapter);
		}
		
		return adapter;
	}
}
