/*
 * Adapter for the event lists that binds each Event to a row showing a priority colour bar,
 * subject, formatted start date and time, category name and status icons. Category names come from
 * EventUtils storage and are seeded from a string array resource when none are stored. Each row's
 * options icon opens a popup whose actions are reported to the host fragment through
 * onSelectionChanged, with one code per action. While the popup is open the row's icons are
 * hidden, and restoreRowIcons shows them again after an action click or a touch outside.
 */
package com.renromex.eventcalendar.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.activities.BaseActivity;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.fragments.EventListFragment;
import com.renromex.eventcalendar.fragments.ExpiredFragment;
import com.renromex.eventcalendar.fragments.FinishedFragment;
import com.renromex.eventcalendar.fragments.TodayFragment;
import com.renromex.eventcalendar.fragments.TomorrowFragment;
import com.renromex.eventcalendar.fragments.UpcomingFragment;
import com.renromex.eventcalendar.listeners.ItemSelectionListener;
import com.renromex.eventcalendar.util.EventUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class EventListAdapter extends ArrayAdapter {

	private BaseActivity activity;
	/**
	 * Holds each row's child views, cached in the row tag; rowLayout carries the status
	 * background.
	 */
	static class EventViewHolder {
		public ImageView repeatIcon;
		public ImageView finishedIcon;
	    public ImageView optionsIcon;
	    public ImageView checkIcon;
	    public TextView priorityView; // Event colour
		public TextView titleView;
		public TextView dateView;
		public TextView timeView;
		public TextView categoryView;
		LinearLayout rowLayout;
	}

	/**
	 * Category names, indexed by Event.getCategory().
	 */
	private String[] categories;
	private ItemSelectionListener listener; // One of the five event list fragments.
	private ArrayList<Event> events = new ArrayList<Event>();
	private EventUtils eventUtils;

	@Override
	public Object getItem(int position) {
		return getEvent(position);
	}


	public EventListAdapter(BaseActivity activity, ItemSelectionListener listener, ArrayList<Event> eventItems) {
		super(activity, R.layout.event_list_item_honeycomb, eventItems);
		this.activity = activity;
		this.listener = listener;
		this.events = eventItems;
		Resources res = activity.getResources();
		// Stored categories are used first. Only when none are stored is the resource array used,
		// and it is saved so later loads find it.
		categories = EventUtils.getInstance().loadCategories(activity);

		if (categories == null) {
			categories = res.getStringArray(R.array.categories);

			EventUtils.getInstance().saveCategories(activity, categories);

		}
		eventUtils = EventUtils.getInstance();
	}

	/**
	 * Only swaps the array; rows show the new names the next time getView binds them.
	 */
	public void reloadCategories() {
		this.categories = EventUtils.getInstance().loadCategories(activity);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		// view holder pattern
		if (convertView == null) {

			// Child views are looked up only for new rows; recycled rows reuse the holder from the
			// tag.
			final EventViewHolder holder = new EventViewHolder();

			LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.event_list_item_honeycomb, null);

			holder.repeatIcon = (ImageView) rowView.findViewById(R.id.repeatIcon);
			holder.finishedIcon = (ImageView) rowView.findViewById(R.id.iv_event_status_finished);
			holder.optionsIcon = (ImageView) rowView.findViewById(R.id.iv_event_options);
			holder.checkIcon = (ImageView) rowView.findViewById(R.id.toggleCheckBoxes);

			holder.priorityView = (TextView) rowView.findViewById(R.id.eventPriority);
			holder.titleView = (TextView) rowView.findViewById(R.id.eventTitle);
			holder.dateView = (TextView) rowView.findViewById(R.id.eventDate);
			holder.timeView = (TextView) rowView.findViewById(R.id.eventTime);
			holder.categoryView = (TextView) rowView.findViewById(R.id.category);

			holder.rowLayout = (LinearLayout) rowView.findViewById(R.id.ll_event_list_item);

			rowView.setTag(holder);
		}

		final EventViewHolder holder = (EventViewHolder) rowView.getTag();

		final Event event = getEvent(position);
		if (event != null) {
			// Show the repeat icon if the event is repeating
			if (event.getRepeatFrequency() != 0) {
				// Repeat icon visibility is set on both branches, because a recycled row may carry
				// the previous event's state.
				holder.repeatIcon.setVisibility(View.VISIBLE);

			} else {
				holder.repeatIcon.setVisibility(View.INVISIBLE);
			}

			// The position is stored in the tag, and the click handler reads it back to fetch the
			// event.
			holder.optionsIcon.setTag(position);
			holder.optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    final Event item = getEvent(position);

					// The popup covers these icons, so they are hidden until restoreRowIcons runs.
					holder.optionsIcon.setVisibility(View.INVISIBLE);

					if (holder.repeatIcon != null && event.getRepeatFrequency() != 0) {
						holder.repeatIcon.setVisibility(View.INVISIBLE);
					}
					if (holder.finishedIcon != null && event.isDone()) {
						holder.finishedIcon.setVisibility(View.INVISIBLE);
					}

					showOptionsPopup(item, holder.optionsIcon, holder.repeatIcon, holder.finishedIcon);
				}
			});

			// Colour the priority marker by the event's priority.
			int priority = event.getPriority();
			// The colour bar for the event's priority comes from EventUtils.
			int priorityColor = eventUtils.getPriorityColor(priority);
			holder.priorityView.setBackgroundColor(priorityColor);

			holder.titleView.setText(event.getSubject());

			if ((holder.dateView != null) && (holder.timeView != null)) {
				final Calendar startDate;

				startDate = event.getStartDate();

				// A null or empty formatted string hides that view instead of showing it blank.
				String dateString = eventUtils.formatDateWithPref(activity, startDate.getTime());
				String timeString = eventUtils.formatTimeWithPref(activity, startDate.getTime());
				if (dateString != null && !dateString.equals("")) {
					holder.dateView.setText(dateString);
					holder.dateView.setVisibility(View.VISIBLE);
				} else {
					holder.dateView.setVisibility(View.GONE);
				}
				if (timeString != null && !timeString.equals("")) {
					holder.timeView.setText(timeString);
					holder.timeView.setVisibility(View.VISIBLE);
				} else {
					holder.timeView.setVisibility(View.GONE);
				}

				holder.dateView.invalidate();
				holder.timeView.invalidate();

			}
			// The category index must fall inside the array, or this throws
			// ArrayIndexOutOfBoundsException.
			String categoryName = categories[event.getCategory()];
			holder.categoryView.setText(categoryName);

			// Runs last because in selection mode it hides the repeat and options icons shown
			// above.
			updateStatusIcons(holder, event);

		}

		return rowView;
	}

	/**
	 * Selection mode takes precedence, then done, then expired, then normal. Strike-through is
	 * added for expired rows and removed for done and normal ones, because views are recycled.
	 */
	public void updateStatusIcons(EventViewHolder holder, Event event) {
		// selectionMode is a static flag, shared by every list.
		if (EventListFragment.selectionMode) {
			holder.finishedIcon.setVisibility(View.INVISIBLE);
			holder.repeatIcon.setVisibility(View.INVISIBLE);
			holder.optionsIcon.setVisibility(View.INVISIBLE);
			holder.checkIcon.setVisibility(View.VISIBLE);
			// In selection mode the check mark's selected state follows isFinished.
			holder.checkIcon.setSelected(event.isFinished());

		} else 	if (event.isDone()) {
			holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)); // Remove strike through
			holder.finishedIcon.setVisibility(View.VISIBLE);
			holder.checkIcon.setVisibility(View.INVISIBLE);
			holder.optionsIcon.setVisibility(View.VISIBLE);
			holder.rowLayout.setBackgroundResource(R.drawable.cal_icon_selector_theme_finished);
		}	else if (event.isExpired()){
			holder.titleView.setPaintFlags(holder.titleView.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG); // Show the strike through the text
			holder.finishedIcon.setVisibility(View.INVISIBLE);
			holder.checkIcon.setVisibility(View.INVISIBLE);
			holder.optionsIcon.setVisibility(View.VISIBLE);
			holder.rowLayout.setBackgroundResource(R.drawable.cal_icon_selector_theme_expired);
		} else {
			holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)); // Remove strike through
			holder.finishedIcon.setVisibility(View.INVISIBLE);
			holder.checkIcon.setVisibility(View.INVISIBLE);
			holder.optionsIcon.setVisibility(View.VISIBLE);
			holder.rowLayout.setBackgroundResource(R.drawable.cal_icon_selector_theme_1);
		}
	}

	/**
	 * Undoes the hiding done when the popup opened. The options icon is shown again, the repeat
	 * icon only for repeating events and the finished icon only for done ones, and null icons are
	 * skipped.
	 */
	private void restoreRowIcons(Event event, View anchorView, View repeatIcon, View finishedIcon) {
		anchorView.setVisibility(View.VISIBLE);
		if (repeatIcon != null) {
			if (event.getRepeatFrequency() != 0) {
				repeatIcon.setVisibility(View.VISIBLE);
			} else {
				repeatIcon.setVisibility(View.INVISIBLE);
			}
		}
		if (finishedIcon != null) {
			if (event.isDone()) {
				finishedIcon.setVisibility(View.VISIBLE);
			} else {
				finishedIcon.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * The count comes from the same list that getEvent indexes.
	 */
	public int getCount() {
		return events.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public Event getEvent(int position) {
		return events.get(position);
	}

	/**
	 * All rows get the same id, chosen by the host fragment: finished 0, expired 1, today 2,
	 * tomorrow 3, upcoming 4, anything else 1.
	 */
	@Override
	public long getItemId(int position) {

		long id =1;
		if (listener instanceof ExpiredFragment) {
			id = 1;
		} else if (listener instanceof FinishedFragment) {
			id = 0;
		} else if (listener instanceof TodayFragment) {
			id = 2;
		} else if (listener instanceof TomorrowFragment) {
			id = 3;
		} else if (listener instanceof UpcomingFragment) {
			id = 4;
		}
		return id;
	}

	/**
	 * Action codes sent to onSelectionChanged: edit 0, finish 1, finish all 2, delete 3, delete
	 * all 4. Every action dismisses the popup and restores the row icons.
	 */
	public void showOptionsPopup(final Event item, View anchorView, final View repeatIcon, final View finishedIcon) {
		LayoutInflater layoutInflater;

		layoutInflater = LayoutInflater.from(activity);
		LinearLayout eventOptionsPopup = (LinearLayout) layoutInflater.inflate(R.layout.event_options, null);

		// The popup is stored on the activity, and each call replaces the previous reference
		// there.
		activity.popup = new PopupWindow(eventOptionsPopup, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		activity.popup.setTouchable(true);
		activity.popup.setOutsideTouchable(true);
		// An empty bitmap drawable gives the window a background that draws nothing; PopupWindow
		// needs a background for outside touches to work on older Android releases.
		BitmapDrawable bitmap = new BitmapDrawable();
		activity.popup.setBackgroundDrawable(bitmap);


		activity.popup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside dismisses the popup and restores the icons. Both paths return
				// false, so the touch keeps its default handling.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					activity.popup.dismiss();

					restoreRowIcons(item, anchorView, repeatIcon, finishedIcon);
					return false;
				}
				return false;
			}
		});
		ImageView actionEdit = (ImageView) eventOptionsPopup.findViewById(R.id.actionEdit);
		actionEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onSelectionChanged(0, item);
				activity.popup.dismiss();
				restoreRowIcons(item, anchorView, repeatIcon, finishedIcon);

			}
		});



		ImageView actionDelete = (ImageView) eventOptionsPopup.findViewById(R.id.actionDelete);
		actionDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSelectionChanged(3, item);
				activity.popup.dismiss();
				restoreRowIcons(item, anchorView, repeatIcon, finishedIcon);

			}
		});
		ImageView actionDeleteAll = (ImageView) eventOptionsPopup.findViewById(R.id.actionDeleteAll);
		// Delete all is offered only for repeating events.
		if (item.getRepeatFrequency() == 0) {
			actionDeleteAll.setVisibility(View.GONE);
		} else {
		actionDeleteAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onSelectionChanged(4, item);
				activity.popup.dismiss();
				restoreRowIcons(item, anchorView, repeatIcon, finishedIcon);

			}
		});
		}

		ImageView actionFinished = (ImageView) eventOptionsPopup.findViewById(R.id.actionFinished);
		// Finish is hidden for events that are already done.
		if (item.isDone()) {
			actionFinished.setVisibility(View.GONE);
		} else {
		actionFinished.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSelectionChanged(1, item);

				activity.popup.dismiss();
				restoreRowIcons(item, anchorView, repeatIcon, finishedIcon);

			}
		});
		}
		ImageView actionFinishedAll = (ImageView) eventOptionsPopup.findViewById(R.id.actionFinishAll);
		// Finish all is offered only for repeating events that are not yet done.
		if (item.isDone()  ||(item.getRepeatFrequency() == 0)) {
			actionFinishedAll.setVisibility(View.GONE);
		} else {

		actionFinishedAll.setVisibility(View.VISIBLE);
		actionFinishedAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSelectionChanged(2, item);

				activity.popup.dismiss();
				restoreRowIcons(item, anchorView, repeatIcon, finishedIcon);

			}
		});
		}

		// The offset lifts the popup by the anchor height plus one divider, so it overlays the row
		// instead of dropping below it. For example, an anchor 48 px high with a 1 px divider
		// gives a y offset of -49.
		int height = anchorView.getHeight();
		int div = activity.getResources().getDimensionPixelSize(R.dimen.heightDivider);

		activity.popup.showAsDropDown(anchorView, 0, -height -div);
	}

}
