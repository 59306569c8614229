/*
 * Renders LabelPair items as popup_list_item rows: the primary text always, the secondary line
 * only when it is non-blank. Rows are recycled through a ViewHolder stored in each view's tag, and
 * the count and items come from the list given to the constructor.
 */
package com.renromex.eventcalendar.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.settings.LabelPair;

import java.util.ArrayList;

public class PopupListAdapter extends ArrayAdapter {
	
	  Activity activity;
	  
	  /**
	   * Replaced by the constructor's list, the same list passed to super.
	   */
	  ArrayList<LabelPair> items = new ArrayList<LabelPair>();
	  
	  static class ViewHolder {
	    public TextView title;
	    public TextView subTitle;
	  }
	  
	  public PopupListAdapter(Activity activity, ArrayList<LabelPair> items) {
	    super(activity, R.layout.popup_list_item, items);
	    this.activity = activity;
	    this.items = items;
	  }
	  
	  @Override
	  public Object getItem(int position) {
		// Returns the LabelPair at the position through getEvent.
		return getEvent(position);
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
	    // Only a new row is inflated and given a holder; a recycled row reuses the holder in its
	    // tag.
	    if (convertView == null) {
	      viewHolder = new ViewHolder();
	      LayoutInflater inflater = (LayoutInflater) activity.
	            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      convertView = inflater.inflate(R.layout.popup_list_item, null);
	      viewHolder.title = (TextView) convertView.findViewById(R.id.list_title);
	      viewHolder.subTitle = (TextView) convertView.findViewById(R.id.list_subTitle);
	      convertView.setTag(viewHolder);
	    }

	    viewHolder = (ViewHolder) convertView.getTag();
	    LabelPair item = getEvent(position);
	    // A null item leaves a recycled row showing its previous texts.
	    if (item != null) {
	    	viewHolder.title.setText(item.getPrimary());
	    	String sub = item.getSecondary();
	    	// Blank or whitespace-only secondary text hides the subtitle with GONE, and the reset
	    	// is needed because a recycled row may have shown one.
	    	if (sub != null && !sub.trim().equals("")){
	    		viewHolder.subTitle.setVisibility(View.VISIBLE);
	    		viewHolder.subTitle.setText(sub);
	    	} else {
	    		viewHolder.subTitle.setVisibility(View.GONE);
	    	}
	    }
	    return convertView;
	    
	  }

	  @Override
	  public int getCount() {
	    return items.size();
	  }

	  @Override
	  public boolean isEnabled(int position) {
	    // Every row is clickable.
	    return true;
	  }

	  public LabelPair getEvent(int position) {
	    return items.get(position);
	  }
	}
