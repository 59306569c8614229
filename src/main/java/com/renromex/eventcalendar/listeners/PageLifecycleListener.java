package com.renromex.eventcalendar.listeners;

/**
 * Hooks a page gets when reset, shown, refreshed or hidden.
 */
public interface PageLifecycleListener {
	public void onPageReset();

	public void onPageShown();

	public void onPageRefresh();
	
	public void onPageHidden();

}
