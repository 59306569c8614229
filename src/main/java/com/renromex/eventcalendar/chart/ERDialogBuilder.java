/*
 * Builds AppCompat alert dialogs whose title, subtitle, message and icon live in the inflated
 * er_dialog layout, which is handed to the stock builder as a custom title view. The setters write
 * into those views instead of calling the superclass, skip ids below 0x1000000 and null values,
 * and do nothing when a view was not found. A layout id at or above 0x1000000 replaces the content
 * panel and leaves the message, input, icon, divider and list views null. create() hides the top
 * panel while the title is still empty, so the title must be set before it is called.
 */
package com.renromex.eventcalendar.chart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renromex.eventcalendar.R;

public class ERDialogBuilder extends AlertDialog.Builder {
	
	/**
	 * The whole inflated er_dialog layout; every view lookup and the content swap search within
	 * it.
	 */
	private View contentView;
	private TextView titleView;
	private TextView subTitleView;
	private TextView messageView;
	/**
	 * Like the other content views below, this stays null when a custom layout replaces the
	 * content panel.
	 */
	private EditText inputView;
	private ImageView iconView;
	private View titleDivider;
	private ListView listView;
	
	/**
	 * Passes -1, which is below 0x1000000, so the default content panel with its message and icon
	 * views is kept.
	 */
	public ERDialogBuilder(Context context) {
		
		this(context, -1);
	}

	/**
	 * Inflates the custom dialog layout. A layout resource id replaces the default content panel.
	 */
	public ERDialogBuilder(Context context, int resId) {

		super(context, R.style.ERTheme_DialogTheme);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.er_dialog, null);
		// As a custom title: in AppCompat 23.2 a custom view's own topPanel/contentPanel ids take
		// the place of the dialog's panels, which then lack their title and scroll views.
		setCustomTitle(contentView);
		titleView = (TextView) contentView.findViewById(R.id.alertTitle);
		subTitleView = (TextView)contentView.findViewById(R.id.alertSubTitle);

		// Example: a resId of -1 or 0 looks up the built-in views, while a layout id appends that
		// layout to parentPanel instead.
		if (resId < 0x1000000) {
			
	        messageView = (TextView) contentView.findViewById(R.id.message);
	        inputView = (EditText) contentView.findViewById(R.id.edit_text_dialog);
	        iconView = (ImageView) contentView.findViewById(R.id.dialog_icon);        
	        titleDivider = contentView.findViewById(R.id.titleDivider);
	        listView = (ListView) contentView.findViewById(R.id.dialog_list);
		}
		else {

			// The built-in content is hidden rather than removed, and the custom layout is added
			// after it inside parentPanel.
			contentView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
			
			View view = inflater.inflate(resId, null);
			LinearLayout linearLayout = (LinearLayout)contentView.findViewById(R.id.parentPanel);
			linearLayout.addView(view);
		}        
    }
	
	/**
	 * Sets the title text.
	 */
	public ERDialogBuilder setTitle(CharSequence title) {
		
		if (titleView != null) {
			
			// Unlike setTitle(int), any text is written here, empty included, and empty text later
			// makes create() hide the top panel.
			titleView.setText(title);
		}

		return this;
	}
	
	@Override
	public AlertDialog.Builder setTitle(int resId) {

		// The superclass is not called, so the stock title stays unset and only titleView shows
		// the text.
		if (titleView != null && resId >= 0x1000000) {
			
			titleView.setText(resId);
		}
		
		return this;
	}
	
	public AlertDialog.Builder setSubTitle(int resId) {

		if (subTitleView != null && resId >= 0x1000000) {
			
			// Only this method makes the subtitle visible, so without a valid id the view keeps
			// the visibility the layout gives it.
			subTitleView.setVisibility(View.VISIBLE);
			subTitleView.setText(resId);
		}

		return this;
	}
	
	public ERDialogBuilder setMessage(int messageId) {
		
		if (messageView != null && messageId >= 0x1000000) {
			
			messageView.setText(messageId);
		}

		return this;
	}

	public ERDialogBuilder setMessage(CharSequence message) {
		
		if (messageView != null && message != null) {
			
			messageView.setText(message);
		}

		return this;
	}
	
	public ERDialogBuilder setIcon(int resId) {
		
		if (iconView != null && resId >= 0x1000000) {
			
			iconView.setImageResource(resId);
		}

		return this;
	}
	
	public ERDialogBuilder setIcon(Drawable icon) {
		
		if (iconView != null && icon != null) {
			
			iconView.setImageDrawable(icon);
		}

		return this;
	}
	
	@Override
	public AlertDialog create() {

		if (contentView != null && titleView != null) {
			
			// With empty title text the whole top panel is hidden; this is checked before
			// super.create() is called.
			if (titleView.getText().equals("") == true) {
				
				View topPanel = contentView.findViewById(R.id.topPanel);
				topPanel.setVisibility(View.GONE);
			}
		}

		AlertDialog dialog = super.create();
		// This icon is set on the stock AlertDialog, not on iconView, whatever setIcon received.
		dialog.setIcon(R.mipmap.ic_launcher);
		
		return dialog;
	}
}
