/*
 * Shared base for the app's screens. onCreate loads theme colors, labels and a screen-size class
 * from resources into static ThemeColors and AppSettings fields, keeps a copy of any saved state
 * and sets up EventUtils. Subclasses call setupToolbar once their layout is in place and implement
 * initContent, which restoreSavedState runs only when saved state arrived. Alert helpers show a
 * ConfirmDialogFragment whose icon depends on the tag. Event screens are launched by action string
 * with a row id, and finishWithResult hands extras back. On the home screen, leaving takes two
 * back presses within ten seconds, and the second closes the database before finishing.
 */
package com.renromex.eventcalendar.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.chart.ConfirmDialogFragment;
import com.renromex.eventcalendar.data.AppointmentStore;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.settings.ThemeColors;
import com.renromex.eventcalendar.util.EventUtils;

import java.util.Calendar;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    protected Toolbar toolbar;
    protected ActionBar actionBar;
    /**
     * Per-instance Calendar, created at construction with the current time in the default time
     * zone.
     */
    public Calendar calendar=Calendar.getInstance();
    /**
     * Popup opened by a subclass, or null; onDestroy dismisses it.
     */
    public PopupWindow popup;
    EventUtils eventUtils=null;
    /**
     * True between a first back press on the home screen and a second press, ten seconds passing,
     * or the activity pausing. It is cleared at construction, creation and pause, so a fresh or
     * returning screen always needs two presses.
     */
    private boolean exitPending =false;
    /**
     * Copy of the bundle onCreate received, or null on a fresh start; restoreSavedState only
     * checks it for null.
     */
    protected Bundle savedState=null;
    /**
     * Locale of the current configuration; every onCreate writes it, and all instances share it.
     */
    public static Locale locale;
    public int screenWidth,screenHeight;

    protected BaseActivity(){
        super();
        exitPending=false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(savedInstanceState);
        exitPending=false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        exitPending =false;
    }

    /**
     * The layout holding R.id.tool_bar must be set first, otherwise findViewById gives null and
     * setTitle throws. The toolbar becomes the support action bar, with the up arrow turned on
     * when an action bar is present.
     */
    public void setupToolbar(String title){
        toolbar=(Toolbar)this.findViewById(R.id.tool_bar);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_bg_grey));
        this.setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Runs on every onCreate and overwrites the shared static ThemeColors and AppSettings values,
     * so the most recently created screen's resources are the ones in effect. The priority colors
     * must be loaded before they are copied into priorityColors further down.
     */
    private void initialize(Bundle savedInstanceState) {
        Resources res=this.getResources();
        ThemeColors.primary=res.getColor(R.color.color_theme1);
        ThemeColors.primaryContrast=res.getColor(R.color.color_theme1_contrast);
        ThemeColors.background=res.getColor(R.color.color_bg_grey);
        ThemeColors.fieldBackground=res.getColor(R.color.color_field_bg);
        ThemeColors.disabledText=res.getColor(R.color.color_disable_text);

        // Classify the screen by its diagonal size in inches
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        int width=metrics.widthPixels;
        int height=metrics.heightPixels;
        float densityX=metrics.xdpi;
        float densityY=metrics.ydpi;
        float widthInches=width/densityX;
        float heightInches=height/densityY;
        double diagonal=Math.sqrt(widthInches*widthInches + heightInches*heightInches);
        // Example: 1200x1920 px at 240 dpi gives 5 by 8 inches and a diagonal near 9.43, so class
        // 1. Below 7 inches the static field is left as it was, 0 unless set earlier.
        if(diagonal>=10.0) {
            AppSettings.screenSizeClass = 2;
        }
        else if(diagonal>=7.0){
            AppSettings.screenSizeClass = 1;
        }

        ThemeColors.transparent=res.getColor(R.color.transparent);
        ThemeColors.priorityHigh=res.getColor(R.color.color_priority_high);
        ThemeColors.priorityLow=res.getColor(R.color.color_priority_low);
        ThemeColors.priorityMedium=res.getColor(R.color.color_priority_medium);
        ThemeColors.holidayBackground=res.getColor(R.color.color_holiday_bg);
        ThemeColors.weekendBackground=res.getColor(R.color.color_weekend_bg);
        ThemeColors.cellBackground=res.getColor(R.color.color_cell_bg);
        ThemeColors.activeCellBackground=res.getColor(R.color.color_active_cell_bg);
        ThemeColors.todayBackground=res.getColor(R.color.color_today_bg);
        ThemeColors.firstDayBackground=res.getColor(R.color.color_first_day_bg);
        ThemeColors.dayHeaderBackground=res.getColor(R.color.color_day_header_bg);
        int colorFinished=res.getColor(R.color.color_event_finished);
        int colorExpired=res.getColor(R.color.color_event_expired);
        int colorDue=res.getColor(R.color.color_event_due);
        String sectionTitle0=res.getString(R.string.title_section0);
        String sectionTitle1=res.getString(R.string.title_section1);
        String sectionDue=res.getString(R.string.str_event_due);
        String strHigh=res.getString(R.string.labHigh);
        String strMedium=res.getString(R.string.labMedium);
        String strLow=res.getString(R.string.labLow);
        // Index order is shared: section titles and eventColors both end with the due entry, and
        // priority labels and priorityColors both run high, medium, low, so index i of a label
        // array matches index i of its color array.
        AppSettings.sectionTitles=new String[]{sectionTitle0,sectionTitle1,sectionDue};
        AppSettings.priorityLabels=new String[]{strHigh,strMedium,strLow};
        int colorHigh= ThemeColors.priorityHigh;
        int colorMedium= ThemeColors.priorityMedium;
        int colorLow= ThemeColors.priorityLow;
        ThemeColors.eventColors=new int[]{colorFinished,colorExpired,colorDue};
        ThemeColors.priorityColors=new int[]{colorHigh,colorMedium,colorLow};
        locale=res.getConfiguration().locale;
        // Reset first so a re-created instance never keeps an earlier bundle; a copy is stored
        // rather than the bundle passed in.
        savedState = null;
        if (savedInstanceState != null) {
            savedState = new Bundle(savedInstanceState);
        }
        // eventUtils starts null on every new instance, so this runs once per created screen.
        if(eventUtils==null){
            eventUtils=EventUtils.getInstance();
            eventUtils.initScreenDimensions(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A popup still showing after destroy would leak its window, so it is closed here.
        if(popup!=null){
            popup.dismiss();
        }
    }


    // On the home screen a second back press within ten seconds closes the app
    @Override
    public void onBackPressed() {
        // Only ActivityHome gets the two-press behavior; every other screen clears the flag and
        // takes the default back action.
        if(this instanceof ActivityHome){
            ActivityHome home=(ActivityHome)this;
            // An open drawer is closed first, and that press does not count toward exiting.
            if(home.drawerLayout.isDrawerOpen(Gravity.LEFT)){
                home.drawerLayout.closeDrawer(Gravity.LEFT);
            }
            else{
                if(exitPending){
                    exitPending =false;
                    // The shared database helper is closed before finish() as the home screen
                    // leaves.
                    EventDatabaseHelper.getInstance(this).close();
                    this.finish();
                }
                else{
                    exitPending =true;
                    Toast.makeText(this,R.string.strExitConfirmation,Toast.LENGTH_SHORT).show();
                    // The interval equals the total time, so only onFinish matters: after 10,000
                    // ms it clears the flag and the next press starts over.
                    new CountDownTimer(10000,10000){
                        @Override
                        public void onTick(long millisUntilFinished) {}
                        @Override
                        public void onFinish() {
                            exitPending =false;
                        }
                    }.start();
                }
            }
        }
        else {
            exitPending =false;
            super.onBackPressed();
        }
    }


    /**
     * The tag both picks the icon and names the fragment in the fragment manager. DIALOG_ERROR or
     * DIALOG_INFO, in any letter case, gives the error icon, and any other tag the warning icon.
     * The title is the alert label with OK and Cancel buttons, and a null tag throws at
     * equalsIgnoreCase.
     */
    public void showAlertDialog(String tag,String message,ConfirmDialogFragment.OnDialogActionListener listener){

        int title=R.string.labAlert;
        int positive=R.string.btnOk;
        int negative=R.string.btnCancel;
        int iconId=R.drawable.ic_alert_warning;
        if(tag.equalsIgnoreCase("DIALOG_ERROR")||tag.equalsIgnoreCase("DIALOG_INFO")) {
            iconId=R.drawable.ic_alert_error;
        }
        ConfirmDialogFragment dialog=
                ConfirmDialogFragment.newInstance(title,0,message,listener,positive,negative,iconId);
        dialog.show(this.getSupportFragmentManager(),tag);
    }

    /**
     * Same as showAlertDialog, except the message is passed to the fragment as a string resource
     * id rather than text.
     */
    public void showAlertDialogWithResId(String tag,int stringResId,ConfirmDialogFragment.OnDialogActionListener listener){
        int title=R.string.labAlert;
        int positive=R.string.btnOk;
        int negative=R.string.btnCancel;
        int iconId=R.drawable.ic_alert_warning;
        if(tag.equalsIgnoreCase("DIALOG_ERROR")||tag.equalsIgnoreCase("DIALOG_INFO")) {
            iconId=R.drawable.ic_alert_error;
        }
        ConfirmDialogFragment dialog=
                ConfirmDialogFragment.newInstance(title,0,stringResId,listener,positive,negative,iconId);
        dialog.show(this.getSupportFragmentManager(),tag);
    }

    /**
     * The caller picks title, message and button strings by resource id; only the icon still
     * follows the tag rule.
     */
    public void showCustomAlertDialog(String tag,int title,int message,int positive,int negative,ConfirmDialogFragment.OnDialogActionListener listener){
        int iconId=R.drawable.ic_alert_warning;
        if(tag.equalsIgnoreCase("DIALOG_ERROR")||tag.equalsIgnoreCase("DIALOG_INFO")) {
            iconId=R.drawable.ic_alert_error;
        }
        ConfirmDialogFragment dialog=
                ConfirmDialogFragment.newInstance(title,0,message,listener,positive,negative,iconId);
        dialog.show(this.getSupportFragmentManager(),tag);
    }

    /**
     * Refreshes the typed fields from the event's stored values before launching, then opens the
     * editor with request code 12 and no day offset.
     */
    public void openEventEditor(Event event,String editorAction){
        event.loadFromDataFields();
        startEventActivity(12,editorAction,event.getId(),0);
    }

    public void startEventActivity(int requestCode,String action, long rowId,int daysToAdd) {
        // A row id of -1 means no stored event, so the given action is replaced by the new-event
        // action; any other id keeps the caller's action. The action string alone selects the
        // target through the intent.
        String sAction=rowId==-1?getString(R.string.action_new):action;
        Bundle bundle = new Bundle();
        bundle.putLong("RowId", rowId);
        bundle.putInt("bundleDaysToAdd", daysToAdd);
        Intent intent = new Intent(sAction);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A null intent gives null rather than throwing; otherwise the intent's extras are returned,
     * which may also be null.
     */
    static Bundle extractBundle(Intent intent) {
        if (null != intent) {
            return intent.getExtras();
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets RESULT_OK with the extras on an empty intent; the activity must still finish for the
     * result to be delivered.
     */
    protected void finishWithResult(Bundle extras) {
        Intent intent = new Intent();
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
    }

    /**
     * Returns true only when loading the row for edit reports Success, and false for any other
     * DbResult. The bundle built on success is cleared and not used further.
     */
    boolean deleteEvent(AppointmentStore appointmentStore,long rowId){
        boolean result;
        EventDatabaseHelper.DbResult dbResult=appointmentStore.loadForEdit(rowId);
        if(dbResult== EventDatabaseHelper.DbResult.Success){
            Bundle bundle=new Bundle();
            clearBundle(bundle);
            result=true;
        }
        else{
            result=false;
        }
        return result;
    }





    @Deprecated
    void clearBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.clear();
        }
    }

    /**
     * Builds the screen's content; restoreSavedState calls it.
     */
    abstract protected void initContent();



    /**
     * Rebuilds content only when onCreate received saved state. On a fresh start it does nothing,
     * so a subclass builds its first content itself.
     */
    protected void restoreSavedState() {
        if ((this.savedState != null)) {
            initContent();
        }
    }


    String getStringById(int id) {
        return this.getResources().getString(id);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * 44 percent of screenHeight in integer math: 1920 gives 84480 / 100 = 844.
     */
    public int getListHeight(){
        return (screenHeight*44/100);
    }
}
