/*
 * Lets the user browse external storage either to copy the app's event database into a chosen
 * folder (backup) or to pick a file and import its events (restore). onCreate reads the
 * explorer_action extra to pick the mode, then loadDirectory fills two parallel lists, display
 * names and full paths, which FileListAdapter shows. Taps and the back button go through
 * onEntryClicked by list index. In restore mode a tapped file starts ImportTask, which copies the
 * file beside the app database, inserts its Appointments rows and sets alarms for future events.
 * In backup mode a name dialog leads to backupDatabase, which writes into currentPath.
 */
package com.renromex.eventcalendar.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.data.Event;
import com.renromex.eventcalendar.data.EventDatabaseHelper;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.util.EventUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivityFileExplorer extends BaseActivity {

	private static final String TAG = ActivityFileExplorer.class.getSimpleName();
	
	private FileListAdapter fileAdapter;
	private ListView listView;
	private Resources resources;
	private String rootPath;
    private boolean isRestore;
    /**
     * displayNames and filePaths are parallel: the same index names and locates one entry. The
     * adapter holds this very displayNames object, so loadDirectory must clear and refill it in
     * place rather than assign a new list.
     */
    private ArrayList<String> displayNames = null;
    private String pathLabel;
    private List<String> filePaths = null;
    private TextView pathView;
    private View separatorView;
    private ImageView backButton;
    /**
     * Folder currently listed; it is the backup target and is compared with rootPath to decide
     * whether the back button shows.
     */
    private String currentPath;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);
		pathView = (TextView) findViewById(R.id.path);
		
		Intent intent = getIntent();
		int action;
		// Without an intent the action defaults to 2, which means backup mode.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			action = bundle.getInt("explorer_action");
		}
		else action = 2;

		// action 3 restores events, anything else backs them up
		isRestore = action == 3;
		resources = getResources();
		String title;
		if (isRestore) 
			title = resources.getString(R.string.action_restore_events);
		else
			title = resources.getString(R.string.action_backup_events);
	
		setupToolbar(title);

        separatorView = findViewById(R.id.separatorH);
        backButton = (ImageView) findViewById(R.id.actionBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Index 1 is the "../" entry that loadDirectory places after the root entry
                // whenever the listing is below the root, so this climbs one folder.
                onEntryClicked(1);
                updateNavigationButtons();
            }
        });

		rootPath = Environment.getExternalStorageDirectory().getPath();
		int resourceId;
		if (isRestore)
			resourceId = R.string.strFromLocation;
		else 
			resourceId = R.string.strToLocation;
		pathLabel = resources.getString(resourceId);
		// The trailing space separates the label from the path shown in pathView.
		pathLabel += " ";
		
		listView = (ListView) findViewById(R.id.list_explorer);
		
		displayNames = new ArrayList<String>();
		filePaths = new ArrayList<String>();
		
		// Filled before the adapter is built, so the adapter wraps an already populated list;
		// later loads mutate the same list and rely on notifyDataSetChanged.
		loadDirectory(rootPath);
		fileAdapter = new FileListAdapter(this, displayNames);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	@Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onEntryClicked(position);
                // After the click, so the buttons follow the folder that is now listed.
                updateNavigationButtons();
            }
        });
        
        if (!isRestore) {
            TextView saveButton = (TextView) findViewById(R.id.btnSave);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    final Dialog dialog = new Dialog(ActivityFileExplorer.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_backup_db_file);
                    final EditText backupFileName = (EditText) dialog.findViewById(R.id.etDialogFileName);
                    backupFileName.requestFocus();
                    backupFileName.setText("my_events" + buildDateSuffix());

                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    Button buttonAlertOk = (Button) dialog.findViewById(R.id.btnAlertOk);

                    buttonAlertOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            String backupName = backupFileName.getText().toString();
                            // Backs up into whatever folder is listed when OK is tapped. On
                            // failure the dialog stays open so the user can change the name and
                            // retry.
                            boolean ok = backupDatabase(ActivityFileExplorer.this, currentPath, backupName);
                            if (ok) {
                                Toast.makeText(ActivityFileExplorer.this,
                                        R.string.msgEventBackup, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                finish();
                            } else {
                                Toast.makeText(ActivityFileExplorer.this,
                                        R.string.errEventBackup, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    Button buttonAlertCancel = (Button) dialog.findViewById(R.id.btnAlertCancel);
                    buttonAlertCancel.setVisibility(View.VISIBLE);
                    buttonAlertCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        }

	}

	/**
	 * Builds "_day_month_year" with no zero padding; Calendar.MONTH is zero-based, hence the +1.
	 * For example, day 7 with MONTH 0 gives "_7_1_" followed by the year.
	 */
	private String buildDateSuffix() {
		Calendar cal = Calendar.getInstance();
		long millis = System.currentTimeMillis();
		cal.setTimeInMillis(millis);
		
		StringBuffer sb = new StringBuffer();
		sb.append("_");
		int day = cal.get(Calendar.DAY_OF_MONTH);
		sb.append(day);
		int month = cal.get(Calendar.MONTH);
		sb.append("_").append(month+1);
		int year = cal.get(Calendar.YEAR);
		sb.append("_").append(year);
		
		return sb.toString();
	}
	
    /**
     * At the root, index 1 would be a real folder entry rather than the parent, so the back button
     * and separator are hidden there.
     */
    private void updateNavigationButtons() {
        // A file, or a folder that can't be read, leaves the listing and so the buttons as they are.
        if (rootPath.equals(currentPath)) {
            backButton.setVisibility(View.INVISIBLE);
            separatorView.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Handle file/directory click
     * @param position
     */
    private void onEntryClicked(int position) {
        // position indexes filePaths in step with displayNames, so both lists must stay aligned.
        File entry = new File(filePaths.get(position));
        if (entry.isDirectory()) {
            if (entry.canRead()) {
                loadDirectory(filePaths.get(position));
                // The adapter shares the refilled list, so this is enough for it to redraw the new
                // folder.
                fileAdapter.notifyDataSetChanged();
                listView.invalidate();
            } else {
                String sError = resources.getString(R.string.error_folder);
                AlertDialog.Builder d = new AlertDialog.Builder(this);
                d.setIcon(R.mipmap.ic_launcher);
                d.setTitle("[" + entry.getName() + "] " + sError);
                d.setPositiveButton(R.string.btnOk, null);
                d.show();
            }
        } else {
            // In backup mode a tapped file is ignored; only folders matter there.
            if (isRestore) {
            	String filePath = entry.getPath();
            	new ImportTask().execute(filePath);
            } 
        }
    }

	@Override
	protected void initContent() {
	}

	/**
	 * Load directory
	 */
	private void loadDirectory(String path) {
        // currentPath and the label change before the listing is read. If listFiles returns null
        // (not a folder or not listable), only the navigation entries appear.
        currentPath = path;
        pathView.setText(pathLabel + path);
		displayNames.clear();
		filePaths.clear();
		
		File dir = new File(path);
		File[] contents = dir.listFiles();
		
		// Below the root, the first two entries are always the root itself (index 0) and "../"
		// mapped to the parent path (index 1); the back button depends on this order.
		if(!path.equals(rootPath))
        {
			displayNames.add(rootPath);
			filePaths.add(rootPath);

            displayNames.add("../");
            filePaths.add(dir.getParent());
        }
		
		if (contents != null) {
			int i = 0 ;
			while(i < contents.length) {
				File item = contents[i];
				// Hidden or unreadable items are skipped in both lists together, which keeps the
				// indexes aligned. Folders get a trailing "/" in the display name only; the stored
				// path has none.
				if (!item.isHidden() && item.canRead()) {
					filePaths.add(item.getPath());
					if(item.isDirectory()) {
						displayNames.add(item.getName() + "/");
					}  
					else {
						displayNames.add(item.getName());
					}
				}
				i++;
			}
		}
	}
	
	/**
	 * Draws each display name into a row_explorer row, reusing convertView when given. Because
	 * getView inflates its own layout, the layout passed to super is not what the rows use.
	 */
	class FileListAdapter extends ArrayAdapter {
		ArrayList<String> items = new ArrayList<String>();
		ActivityFileExplorer activity;

		public FileListAdapter(ActivityFileExplorer activity, ArrayList<String> items) {
			super(activity, R.layout.list_item_category, items);
			this.activity = activity;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    row = inflater.inflate(R.layout.row_explorer, null);
			}

	    	String item = getEntry(position);
			if (item != null) {
				TextView tv = (TextView)row.findViewById(R.id.rowtext);
				tv.setText(item);
				tv.setTag(Integer.valueOf(position));
			}
			return row;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getEntry(position);
		}

		public String getEntry(int index) {
			return items.get(index);
		}
		
	}
	
	/*
	 * Action bar handler
	 */

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The home action hands an empty Bundle to finishWithResult and closes the activity; every
		// item still passes on to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			Bundle b = new Bundle();
			finishWithResult(b);
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);

	}
	
	/**
	 * Runs a restore off the UI thread: onPreExecute shows a progress dialog, doInBackground
	 * returns one of the flag strings, and onPostExecute compares the result with equals.
	 */
	private class ImportTask extends AsyncTask<Object, Object, Object>{

		//flags indicating success or failure as input data retrieval is handled asynchronously
		private String successResult = "TASK_SUCCESS";
		private String failureResult = "TASK_FAILURE";
		private String deleteFailResult = "TASK_DELETE_FAIL";

		private ProgressDialog dialog;
		
		public ImportTask() {
			dialog = new ProgressDialog(ActivityFileExplorer.this);
		}
		
		@Override
		protected void onPreExecute() {
			String sMessage = getStringById(R.string.msgAddingEvents);
			dialog.setMessage(sMessage);
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// On success the import copy is deleted; a failed delete is only logged and does not
			// change the success message.
			if (result.equals(successResult)) {
				Toast.makeText(ActivityFileExplorer.this,
						R.string.msgEventRestore, Toast.LENGTH_SHORT).show();
				boolean deleted = ActivityFileExplorer.this.deleteDatabase("event_reminder_db_import.db");
				if (!deleted) {
					FileLogger.logInfo(TAG, "restore DB not deleted");
				}
				// The result is set on the parent activity when one exists, otherwise on this
				// activity.
				if (ActivityFileExplorer.this.getParent() == null) {
					ActivityFileExplorer.this.setResult(Activity.RESULT_OK, null);
				} else {
					ActivityFileExplorer.this.getParent().setResult(Activity.RESULT_OK, null);
				}
				finish();
			} else {
				Toast.makeText(ActivityFileExplorer.this,
						R.string.errEventRestore, Toast.LENGTH_SHORT).show();
			}
		
		}

		@Override
		protected Object doInBackground(Object... params) {
			
			String result = successResult;
			String filePath = (String) params[0];
			EventDatabaseHelper importDbHelper= null;
			
			// The chosen file is first copied to event_reminder_db_import.db in the app's database
			// folder; only that copy is opened and read.
			boolean success = restoreDatabase(filePath);
			if (success) {
				
				String sql = String.format("select * from %s", 
		                 	"Appointments");
				Cursor recordCursor = null;
				SQLiteDatabase importDatabase = null;
				boolean imported = true;
				try {
					importDbHelper =  EventDatabaseHelper.openDatabase(ActivityFileExplorer.this, "event_reminder_db_import.db");
					// Stays -1 if the import helper could not be opened, so no version conversion
					// applies.
					int version = -1;
					if (importDbHelper != null) {
						importDatabase = importDbHelper.getRawReadableDatabase();
						version = importDatabase.getVersion();
						recordCursor = importDatabase.rawQuery(sql, null);
						SQLiteDatabase appDatabase = EventDatabaseHelper.getInstance(ActivityFileExplorer.this).getWritableDatabase();
						long id;
						// An empty or missing Appointments result counts as a failed import. A
						// single row that fails to insert is only logged and does not fail the
						// rest.
						if (recordCursor != null && recordCursor.getCount() > 0) {
							recordCursor.moveToFirst();
							while (!recordCursor.isAfterLast()) { 
								Event event = new Event();
								event.readFromCursor(recordCursor);
								event.loadFromDataFields();
								
								// convert the repeat settings of version 1 databases
								if (version == 1) {
									int frequency = event.getRepeatFrequency();
									if (frequency == 0) 
										event.setRepeatFrequency(0);
									else 
										event.setRepeatFrequency(1);
									
									int field = Calendar.DAY_OF_YEAR;
									switch(frequency) {
										case 0:
											field = Calendar.DAY_OF_YEAR;
											break;
										case 1: 
											field = Calendar.HOUR_OF_DAY;
											break;
										case 2:
											field = Calendar.DAY_OF_YEAR;
											break;
										case 3:
											field = Calendar.WEEK_OF_YEAR;
											break;
										case 4:
											field = Calendar.MONTH;
											break;
										case 5:
											field = Calendar.YEAR;
											break;
									}

									int repeatUntil = 0; 
									if (frequency != 0) {
										Calendar startDate = event.getStartDate();
										Calendar endDate = event.getEndDate();
										Calendar tempDate = Calendar.getInstance();
										tempDate.setTimeInMillis(startDate.getTimeInMillis());
										EventUtils eventUtils = EventUtils.getInstance();
										// Counts how many steps of field it takes from the start
										// to pass the end, plus one more step when the isSameDay
										// clause holds. For example, an hourly event ending 150
										// minutes after its start steps to +1h, +2h and +3h,
										// giving 3 when that clause does not apply.
										while (tempDate.before(endDate) 
												|| (!eventUtils.isSameDay(tempDate, startDate) 
												&& eventUtils.isSameDay(tempDate, endDate))) {
											tempDate.add(field, 1);
											repeatUntil++;
										}
									}
									event.setRepeatEveryCalendarField(field);
									event.setRepeatUntil(repeatUntil);
									event.setRepeatUntilCalendarField(field);
								}
								
								// Rebuilds the content values after the conversion, so the
								// inserted row carries the converted repeat settings.
								event.fillContentValues();
	
								id = appDatabase.insert("Appointments", 
										null, 
										event.getValues());
								
								// insert returns the new row id, or -1 on failure; the alarm is
								// keyed by that id.
								if (id > 0) {
									//set alarm for the event if in the future
									Calendar startDate = event.getStartDate();
									Calendar currentDate = Calendar.getInstance();
									currentDate.setTimeInMillis(System.currentTimeMillis());
									// Only events that start after now get an alarm; past events
									// are imported silently.
									if (startDate.after(currentDate)) {
										String eventText = event.getSubject();
										int priority = event.getPriority();
										int repeatFrequency = event.getRepeatFrequency();
										long eventId = id;
										
										EventUtils.getInstance().setAlarm(ActivityFileExplorer.this, 
												eventText, 
												priority, 
												repeatFrequency, 
												startDate, 
												eventId);
									}
								} else {
									FileLogger.logInfo(TAG,
											"Row insert failed to existing db for = " + event.getSubject());
								}
								
								recordCursor.moveToNext();
							}
						} else {
							imported = false;
						}
					} else {
						imported = false;
					}
				} catch (Exception e) {
					FileLogger.logThrowable(TAG, "doInBackground", e);
					imported = false;
				} finally {
					// Closes the cursor and the import helper even after an exception. The app
					// database from getInstance is left open.
					try {
						if (recordCursor != null) {
							recordCursor.close();
						}
						if (importDbHelper != null) {
							importDbHelper.close();
						}
					} catch (Exception dbe) {
						FileLogger.logThrowable(TAG, "doInBackground dbclose", dbe);
						dbe.printStackTrace();
					}
				}
				if (!imported) {
					result = failureResult;
				}
			} else {
				result = failureResult;
			}
			
			return result;
		}
		
	}
	
	/**
	 * Copies event_reminder_db.db into backupPath under the given name. A null or empty name
	 * becomes "my_events"; any other name is trimmed. A file with that name already there is
	 * overwritten. Returns false on FileNotFoundException or IOException, for example when the
	 * folder cannot be written.
	 */
	private boolean backupDatabase(Context context, String backupPath, String backupFileName) {
		
	    boolean result = true;

	 	InputStream in = null;
	    OutputStream out = null;
		try {
			String dbName = "event_reminder_db.db";
		    // Source path of the database file.
			File dbPath  = context.getDatabasePath(dbName);
			String fromPath = dbPath.getPath();

		    in = new FileInputStream(fromPath);
		    
		    String toPath;
		    //path only
		    File path = new File(backupPath);
		    //file only - backup file name
		    if (backupFileName == null || backupFileName.equals(""))
		    	backupFileName = "my_events";
		    else 
		    	backupFileName = backupFileName.trim();
		    
		    File file = new File(path,backupFileName);
		    toPath = file.getPath();
		    out = new FileOutputStream(toPath);

		    // Copy the bits from instream to outstream
		    byte[] buf = new byte[1024];
		    int len;
		    // read returns -1 at end of file, so this copies up to 1024 bytes per pass until the
		    // source is exhausted.
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }

		    out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			FileLogger.logThrowable(TAG, "backupDB", e);
			result = false;
		} catch (IOException ie) {
			ie.printStackTrace();
			FileLogger.logThrowable(TAG, "backupDB2", ie);
			result = false;
		} finally {
		    closeStreams(out, in);
		    FileLogger.logInfo("Utils", "Database Copied to sd");
		}

	    return result;
	}

	/**
	 * Copies the chosen backup over event_reminder_db_import.db, truncating any copy left from an
	 * earlier restore. Returns false if either file cannot be opened or the copy fails, and
	 * ImportTask then reports failure without opening anything.
	 */
	private boolean restoreDatabase(String backupPath) {
		boolean success = true;
		InputStream in = null;
	    OutputStream out = null;
		try {
		    // Open the backup file as the input stream
			
			File backupFile = new File(backupPath);
		    in = new FileInputStream(backupFile);

		    //our new import DB
            String dbPath = getDatabasePath("event_reminder_db.db").getParent();
            File dbFile = new File(dbPath, "event_reminder_db_import.db");
            String toPath = dbFile.getPath();
		    // Open the empty db as the output stream
		    out = new FileOutputStream(toPath);

		    // Transfer bytes from the inputfile to the outputfile
		    byte[] buffer = new byte[1024];
		    int length;
		    while ((length = in.read(buffer)) > 0) {
		        out.write(buffer, 0, length);
		    }

		    out.flush();
		    FileLogger.logInfo("Utils", "Database Copied from sd");
		} catch (FileNotFoundException e) {
			FileLogger.logThrowable(TAG, "restoreDBTest", e);
			e.printStackTrace();
			FileLogger.logException(TAG, e);
			success = false;
		} catch (IOException e) {
			FileLogger.logThrowable(TAG, "restoreDBTest2", e);
			e.printStackTrace();
			FileLogger.logException(TAG, e);
			success = false;
		} finally {
		    // Close the streams, on failure too.
		    closeStreams(out, in);
		}
		return success;
	}

	/** Closes out, then in; if closing out fails, in stays open. */
	private static void closeStreams(OutputStream out, InputStream in) {
	    try {
		    if (out != null)
		    	out.close();
		    if (in != null)
		        in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
