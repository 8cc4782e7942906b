/*
 * Shows the items of one alarm's task list in a full-screen dialog and lets the user open an item,
 * mark tasks done or undone, report a problem, add a comment or attach a photo, either directly or
 * after an NFC, QR or barcode scan. The caller sets the helper, data and title, then afterViews
 * runs tryToSetDataToUI, which starts reloadTaskData. That loader reads item states, attaches task
 * items from the alarm's JSON and groups them into TO_DO, REMINDER and DONE. Scan results arrive
 * as EventBus events and go to doTaskAction, which finds the matching item and opens a result
 * dialog. Its buttons restart the send loader, which stores a pending change, updates the item
 * state, reloads the list and starts a background sync. lastItemState holds the item being acted
 * on across these steps.
 */
package com.gardevo.eva.fragments.alarm_details;

import com.gardevo.eva.events.Event;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.TaskDocumentActivity_;
import com.gardevo.eva.adapters.ExpandalbleTaskListItemsListAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.AttachmentController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.tasks.DbTaskInProgress;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskItem_Comments;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.database.model.tasks.DbTaskList_State;
import com.gardevo.eva.events.Event.CheckpointResponse;
import com.gardevo.eva.events.Event.ScanResponse;
import com.gardevo.eva.fragments.NfcDialog;
import com.gardevo.eva.fragments.menu.BarcodeQRScanDialogFragment;
import com.gardevo.eva.fragments.menu.BarcodeQRScanDialogFragment_;
import com.gardevo.eva.interfaces.OnAttachmentSelectionErrorListener;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.model.response.session.NetSessionSettings;
import com.gardevo.eva.network.model.response.tasks.NetTaskItem;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.RetrofitError;

public class TaskItemsDialogFragment extends DialogFragment {

	/**
	 * Log tag for every LogWrapper call in this class; the literal "TaskItemDialog" tag is used in
	 * two places instead.
	 */
	public static final String TAG = "TaskItemsDialogFragment";
	public AttachmentController attachmentController;
	/**
	 * Raw list that reloadTaskData replaces with the loaded item states after each load.
	 * doTaskAction searches it for scanned codes. It stays null until the first load has finished.
	 */
	public List                     fullTaskList;
	/**
	 * The list being shown. Its taskListServerId filters the items query, and the send loader and
	 * reminder handling write it back through listStateDao.
	 */
	public DbTaskList_State     listState;
	public DbAlarm              alarm;
	public String               taskListName;
	/**
	 * Set through setDbHelper. tryToSetDataToUI closes the dialog when this is still null.
	 */
	public EVADatabaseHelper    mHelper;
	/**
	 * Both DAOs are fetched in tryToSetDataToUI and are used for the item-state and list-state
	 * updates.
	 */
	public EVABaseDaoImpl       itemStateDao;
	public EVABaseDaoImpl       listStateDao;
	public EventBus             mEventBus;
	public ExpandableListView   list;
	/**
	 * The three open flags record that a group has already been expanded. A reload then expands
	 * each group only once while it stays non-empty, and the flag is cleared when the group
	 * empties.
	 */
	public boolean              todoOpen;
	public boolean              doneOpen;
	public boolean              reminderOpen;
	/**
	 * Created on the first completed reload. While it is null, that reload also collects scan
	 * codes and sets up the nav button. Later reloads only swap its data.
	 */
	public ExpandalbleTaskListItemsListAdapter expandableListAdapter;
	public Button     markAsDone;
	public ProgressBar markAsLoad;
	public Button     comment;
	public TextView   status;
	public TextView   report;

	public TextView title;
	public ImageButton  rightNavBtn;
	public ImageButton  buttonBarClose;
	public ViewGroup    scanTypeContainer;

	/**
	 * True when the three-argument setData opened a single item. Leaving the description then ends
	 * the whole dialog instead of going back to the list.
	 */
	public boolean       showDescription;
	/**
	 * The two has-flags and the code lists are filled only during the first reload. NFC codes are
	 * trimmed and lowercased, camera codes are only trimmed. The lists go to the scan dialogs when
	 * no single expected code is given.
	 */
	public boolean       hasNFCTask;
	public boolean       hasScanTask;
	public List<String>  resultNFCCodeList;
	public List<String>  resultCAMCodeList;

	/**
	 * True between onResume and onStop.
	 */
	public boolean       isActive;

	/**
	 * Lets only the first attachment-finished callback after a camera start update the image
	 * label. It is reset to false right before startCameraPhoto.
	 */
	public boolean       calledTwice;

	/**
	 * Blocks repeated markAsDone taps until the delayed reset about 2000 ms later.
	 */
	public boolean doneClick;

	public ScrollView            descriptionView;
	public AutoLinkTextView      itemDescription;
	public DbTaskItem_State      itemTask;
	/**
	 * True while the description panel replaces the list. closeDescriptionView clears it.
	 */
	public boolean								openDescription;

	public MyProgressDialog      progressDialog;
	public BarcodeQRScanDialogFragment dialogScanFragment;
	/**
	 * Callbacks for the send loader with id 3589745. The result dialog, markAsDone and comment
	 * flows restart it with a bundle that can hold "message", "report", "comment" and
	 * "attachment".
	 */
	public LoaderManager.LoaderCallbacks sendLoaderCallback;

	public int screenWidth, screenHeight;
	/**
	 * Group index at which the DONE and REMINDER groups were last expanded. A change of index
	 * makes reloadTaskData expand them again.
	 */
	public int doneState;
	public int reminderState;
	/**
	 * Set true while the items loader runs, so overlapping reloadTaskData calls return early. It
	 * is cleared when the load finishes or the loader is reset.
	 */
	public boolean loaderNotBusy;
	public boolean afterViews;
	public NfcDialog nfcScanDialog;
	/**
	 * The item currently acted on. openDescription, the scan match and the chooser set it.
	 * closeDescriptionView clears it, and so does the result dialog's close button when no
	 * description is open.
	 */
	public DbTaskItem_State lastItemState;
	/**
	 * Scan-result and comment dialog built by doTaskAction. mChooseTaskDialog lists several
	 * matches for one scanned code.
	 */
	public Dialog mDialog;
	public Dialog mChooseTaskDialog;
	public IOnCompletionListener dialogListener;
	public IDismissListener dismissListener;
	/**
	 * Add-image label inside mDialog. Its text is either the add_image string or the attachment
	 * file name, and the click handler uses that text to choose between taking a photo and
	 * removing it.
	 */
	public TextView addImgDialog;
	/**
	 * Photo path sent as "attachment" in the send bundle. It is cleared at the start of every
	 * doTaskAction and whenever the result dialog is dismissed or closed.
	 */
	public String lastImagePath;
	public final int LOADER_ID_ITEMS = 332212;

	public TaskItemsDialogFragment() {
		hasNFCTask = false;
		hasScanTask = false;
		resultNFCCodeList = new ArrayList<>();
		resultCAMCodeList = new ArrayList<>();
		isActive = false;
		calledTwice = false;
		doneClick = false;
		loaderNotBusy = false;
		openDescription = false;
		todoOpen = false;
		doneOpen = false;
		reminderOpen = false;
		// Send flow. loadInBackground turns the button choice into a DbTaskInProgress row plus an
		// updated item state. onLoadFinished then cleans up, reloads the list and leaves the
		// description view.
		sendLoaderCallback = new LoaderManager.LoaderCallbacks<Boolean>() {

			@Override
			public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean success) {
				// The finished loader is destroyed at once, so the next restartLoader with this id
				// builds a new loader from its new bundle.
				LoaderManager.getInstance(TaskItemsDialogFragment.this).destroyLoader(3589745);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				hideKeyboard();
				// False means the pending change could not be stored or the state update failed.
				// The user only sees the offline-pending toast.
				if (!success) {
					try {
						Toast.makeText(getActivity(), getString(R.string.offline_pending), Toast.LENGTH_SHORT).show();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				if (isAdded() && getActivity() != null) {
					try {
						reloadTaskData();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// In single-item mode the completion listener is told the work is finished.
				// Otherwise the view goes back to the list.
				if (showDescription && dialogListener != null) {
					dialogListener.onCancelDialogResults();
				} else {
					try {
						closeDescriptionView();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// force sync attempt
				ExecutorService executor = Executors.newSingleThreadExecutor();
				// A one-shot executor runs the sync off the main thread. It runs whether or not
				// the local save succeeded, and shutdown lets its thread end after this one task.
				executor.execute(() -> {
					try {
						SyncAdapter.sendTasksInProgressToServer(getContext(), true);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				});
				executor.shutdown();
			}

			@Override
			public void onLoaderReset(@NonNull Loader<Boolean> loader) {

			}

			@NonNull
			@Override
			public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
				// The item is captured when the loader is created, so later changes to the field
				// do not reach the background work.
				final DbTaskItem_State lastItemState = TaskItemsDialogFragment.this.lastItemState;
				return new AsyncTaskLoader<Boolean>(requireActivity()) {

					@Override
					public void onStartLoading() {
						if (isStarted()) {
							forceLoad();
						}
					}

					@Override
					public Boolean loadInBackground() {
						boolean success = true;
						// Only TASK items are changed. For a null or non-task item the loader
						// returns true and writes nothing.
						if (lastItemState != null && lastItemState.getTaskItem().itemType == DbTaskItem.ItemType.TASK) {
							try {
								// The default action flips the status: DONE becomes TO_DO, and
								// anything else becomes DONE.
								final DbTaskItem_State.ItemStatus state = lastItemState.status == DbTaskItem_State.ItemStatus.DONE ? DbTaskItem_State.ItemStatus.TO_DO : DbTaskItem_State.ItemStatus.DONE;
								DbTaskItem_State.ItemStatus tmpState = state;
								// A report keeps the current status: DONE stays DONE and anything
								// else becomes TO_DO. A comment, checked next, always forces
								// TO_DO. For example, a TO_DO item sent with comment=true starts
								// at DONE here, ends as TO_DO, and creates action 1.
								if (bundle.getBoolean("report", false)) {
									tmpState = lastItemState.status == DbTaskItem_State.ItemStatus.DONE ? DbTaskItem_State.ItemStatus.DONE : DbTaskItem_State.ItemStatus.TO_DO;
								}
								if (bundle.getBoolean("comment", false)) {
									tmpState = DbTaskItem_State.ItemStatus.TO_DO;
								}
								lastItemState.pendingAt = new Date(EVAUtils.getCurrentTime());
								final String attachment = bundle.getString("attachment", null);
								try {
									String message = bundle.getString("message", "");
									// With an attachment, "Gate open" becomes "Gate open", a
									// newline, then the attachment title, ": ", the short name and
									// ".jpg". An empty message gets no leading newline.
									if (!TextUtils.isEmpty(attachment)) {
										message = message + (!message.isEmpty() ? "\n" : "") + getString(R.string.attachment_title) + ": " + lastItemState.getAttachmentShortName(listState) + ".jpg";
									}
									// first create a pending change task in progress to be sent to server
									final DbTaskInProgress pCh = new DbTaskInProgress();
									// The random UUID keys the pending row. The row records alarm,
									// item, list, task, message, attachment and time for
									// SyncAdapter to send later.
									pCh.id = UUID.randomUUID().toString();
									pCh.alarmId = alarm.id;
									pCh.taskItemID = lastItemState._id;
									pCh.attachment = attachment;
									pCh.listId = lastItemState.taskListServerId;
									pCh.timestamp = System.currentTimeMillis();
									pCh.taskId = lastItemState.getTaskItem().id;
									pCh.message = message;
									// Action 0 marks a DONE change and 1 a TO_DO change.
									// pendingStatus mirrors the same choice on the item.
									if (tmpState == DbTaskItem_State.ItemStatus.DONE) {
										lastItemState.pendingStatus = DbTaskItem_State.ItemStatus.DONE;
										pCh.action = 0;
									} else {
										lastItemState.pendingStatus = DbTaskItem_State.ItemStatus.TO_DO;
										pCh.action = 1;
									}
									// first save in DB
									try {
										Dao<DbTaskInProgress, String> taskInProgressDao = mHelper.getDao(DbTaskInProgress.class);
										// If this insert fails, the loader returns false before
										// the item state is touched, so the local state stays as
										// it was.
										taskInProgressDao.create(pCh);
									} catch (Throwable th) {
										LogWrapper.e(TAG, "createIfNotExists", th);
										return false;
									}

									String name = "";
									// If the session lookup fails, doneByUser is left empty and
									// the save still goes on.
									try {
										NetSessionSettings userSettings = EVApplication.mInstance.getConnection().getSession().userSettings;
										name = userSettings.firstName + " " + userSettings.lastName;
									} catch (Throwable th) {
										LogWrapper.e(TAG, "Exception", th);
									}

									lastItemState.doneByUser = name;
									lastItemState.status = tmpState;
									lastItemState.doneAt = lastItemState.pendingAt;
								} catch (RetrofitError e) {
									LogWrapper.e(TAG, "updating task state on server", e);
									success = false;
								}
								// Item and list states are written even after the RetrofitError
								// branch; only a throw from these updates or the code above
								// reports failure through the outer catch.
								itemStateDao.update(lastItemState);
								listStateDao.update(listState);
							} catch (Throwable th) {
								LogWrapper.e("TaskItemDialog", "sql", th);
								success = false;
							}
						}

						return success;
					}
				};
			}
		};
	}

	/**
	 * Forwards an NFC intent to the open NFC dialog and is ignored when no such dialog is showing.
	 */
	public void nfcIntentDetected(Intent nfcIntent) {
		if (nfcIntent != null && nfcScanDialog != null) {
			nfcScanDialog.nfcIntentDetected(nfcIntent);
		}
	}

	/**
	 * An NFC scan result closes the NFC dialog before the match, so the result dialog is not
	 * stacked under it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.ScanResponse response) {
		if (nfcScanDialog != null) {
			nfcScanDialog.dismiss();
			nfcScanDialog = null;
		}
		doTaskAction(response.id, ScanType.NFC, response.isReport, response.autoScan);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controller is bound to this fragment in onCreate, so photo results come back through
		// the two listeners set below.
		attachmentController = new AttachmentController(getContext());
		attachmentController.initialize(this);
		attachmentController.setOnAttachmentSelectionFinished((imagePath, filePath) -> {
			// Only the first callback after a camera start is taken. The label then shows the
			// short attachment name and a bin icon, and the next tap on it removes the photo.
			if (!calledTwice && lastItemState != null) {
				calledTwice = true;
				lastImagePath = imagePath;

				// update file name if text view for attachment is available
				if (addImgDialog != null) {
					addImgDialog.setText(lastItemState.getAttachmentShortName(listState) + ".jpg");
					addImgDialog.setCompoundDrawablesWithIntrinsicBounds(R.drawable.waste_bin_blue, 0, 0, 0);
				}
			}
		});
		// Attachment errors are only logged. The label keeps its add-image text, so the user can
		// simply try again.
		attachmentController.setOnAttachmentSelectionError(new OnAttachmentSelectionErrorListener() {
			@Override
			public void OnError(String error) {
				LogWrapper.e(TAG, "Error selecting attachment: " + error);
			}

			@Override
			public void OnFileSizeTooBig(String fileSize) {
				LogWrapper.e(TAG, "File too big: " + fileSize);
			}

			@Override
			public void OnFileInInaccessibleDirectory(String fileSource) {
				LogWrapper.e(TAG, "File in inaccessible directory: " + fileSource);
			}
		});
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Back is handled on key-up by clicking the close button, so it follows the same
		// description, list and listener rules as buttonBarClose.
		dialog.setOnKeyListener((dialog1, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				buttonBarClose.performClick();
				return true;
			} else {
				return false;
			}
		});

		// The 99% size is stored here and applied to the window in onStart.
		Point size = InsetsUtils.dialogSize(getActivity(), 0.99, 0.99);
		screenWidth = size.x;
		screenHeight = size.y;

		mEventBus = EVApplication.mInstance.getEventBus();
		// Registration happens here and is undone in onDestroy. The isRegistered check stops a
		// second register call for the same subscriber when the dialog is created again.
		if (!mEventBus.isRegistered(this))
			mEventBus.register(this);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// safety
		try {
			// The NPE catch covers a missing dialog or window, in which case the default size is
			// kept.
			getDialog().getWindow().setLayout(screenWidth, screenHeight);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Handler for the close or back button. From a description, an unread reminder is first marked
	 * read, the list's reminder-read counter is increased by one and the list is reloaded. After
	 * that, single-item mode hands over to the completion listener or closes, and list mode
	 * returns to the list. From the list view it hands over to the listener or closes.
	 */
	public void buttonBarClose(View sender) {
		if (openDescription) {
			if (lastItemState != null && lastItemState.itemType == DbTaskItem.ItemType.REMINDER && lastItemState.read != DbTaskItem_State.ItemRead.READ) {
				try {
					lastItemState.read = DbTaskItem_State.ItemRead.READ;
					lastItemState.readAt = new Date(EVAUtils.getCurrentTime());
					itemStateDao.update(lastItemState);
					listState.setReminderReadCounter(listState.getReminderReadCounter() + 1);
					listStateDao.update(listState);
					if (isAdded() && getActivity() != null) {
						reloadTaskData();
					}
				} catch (Throwable th) {
					LogWrapper.e("TaskItemDialog", "sql", th);
				}
			}
			if (showDescription) {
				if (dialogListener != null) {
					dialogListener.onCancelDialogResults();
				} else {
					closeDialog();
				}
			} else {
				closeDescriptionView();
			}
		} else {
			if (dialogListener != null) {
				dialogListener.onCancelDialogResults();
			} else {
				closeDialog();
			}
		}
	}

	/**
	 * When there is no dialog window, the fragment finishes its activity instead.
	 */
	private void closeDialog() {
		if (getDialog() != null) {
			getDialog().dismiss();
		} else {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}

	public void setDbHelper(EVADatabaseHelper helper) {
		mHelper = helper;
	}

	/**
	 * List mode. When the fragment is already attached, the data loads at once; otherwise
	 * afterViews starts it.
	 */
	public void setData(DbTaskList_State listState, final DbAlarm alarm) {
		this.listState = listState;
		this.alarm = alarm;
		showDescription = false;
		if (isAdded() && getActivity() != null) {
			tryToSetDataToUI();
		}
	}

	/**
	 * Single-item mode. The nav button is hidden, and the description opens only once afterViews
	 * has run and the fragment is attached.
	 */
	public void setData(DbTaskItem_State ItemState, DbTaskList_State listState, final DbAlarm alarm) {
		this.listState = listState;
		if(rightNavBtn != null){
			rightNavBtn.setVisibility(View.INVISIBLE);
		}
		this.alarm = alarm;
		showDescription = true;
		itemTask = ItemState;
		if (afterViews && isAdded()) {
			tryToSetDataToUI();
			openDescription(itemTask);
		}
	}

	/**
	 * Handler for the scan-type chooser. Either choice opens a dialog with auto-scan on and the
	 * full code list, then hides the chooser.
	 */
	public void typeChoose(View sender) {
		boolean autoScanIfScannerTask = true;
		switch (sender.getId()) {
			case R.id.type_barcode_qr:
				openScanDialog(null, autoScanIfScannerTask);
				break;

			case R.id.type_nfc:
				openNFCDialog(null, autoScanIfScannerTask);
				break;
		}
		scanTypeContainer.setVisibility(View.GONE);
	}

	/**
	 * Needs afterViews and a helper, and closes the dialog if either is missing. A DAO failure
	 * finishes the whole activity. Only the success path reaches reloadTaskData.
	 */
	public void tryToSetDataToUI() {
		if (!afterViews || mHelper == null) {
			closeDialog();
			return;
		}
		try {
			itemStateDao = (EVABaseDaoImpl) mHelper.getDao(DbTaskItem_State.class);
			listStateDao = (EVABaseDaoImpl) mHelper.getDao(DbTaskList_State.class);
			if (list != null) {
				// A child click opens that item's description. Returning false leaves the normal
				// click handling in place.
				list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
					ExpandableListAdapter adapter = parent.getExpandableListAdapter();
					listItemClicked(adapter.getChild(groupPosition, childPosition));
					return false;
				});
			}
			setNavBarClickListener();
		} catch (Throwable th) {
			LogWrapper.e(TAG, "setDataUI", th);
			Activity activity = getActivity();
			if (null != activity) {
				activity.finish();
			}
			return;
		}
		reloadTaskData();
	}

	/**
	 * A camera-only list opens the camera scanner and an NFC-only list the NFC dialog. Both types,
	 * or neither, show the type chooser. openDescription swaps this listener for the documents
	 * one, and closeDescriptionView puts it back.
	 */
	public final void setNavBarClickListener() {
		rightNavBtn.setOnClickListener(v1 -> {
			if (hasScanTask && !hasNFCTask) {
				openScanDialog(null, true);
			} else if (!hasScanTask && hasNFCTask) {
				openNFCDialog(null, true);
			} else {
				scanTypeContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	public void listItemClicked(Object item) {
		if (item instanceof DbTaskItem_State) {
			openDescription((DbTaskItem_State) item);
		}
	}

	/**
	 * The flag is set before the isAdded check, so a later setData call can still fill the UI once
	 * the fragment is attached.
	 */
	public void afterViews() {
		afterViews = true;
		if (!isAdded()) {
			return;
		}
		setupUIListeners();
		tryToSetDataToUI();
		if (showDescription) {
			openDescription(itemTask);
		}
	}

	private void setupUIListeners() {
		title.setText(taskListName);
	}

	public void setTitle(String title) {
		taskListName = title;
	}

	public void setOnCompletionListener(IOnCompletionListener listener) {
		dialogListener = listener;
	}

	public void setOnDismissListener(IDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Reminders close like the back button, which marks them read. Scan-required tasks open the
	 * matching scan dialog with the expected scanID and no auto-scan. Other TO_DO tasks go
	 * straight to the send loader and become DONE with no message. A DONE task opens the result
	 * dialog, where undoing needs a comment.
	 */
	public void markAsDone(View sender) {
		if (!isAdded() || lastItemState == null || doneClick) {
			return;
		}
		doneClick = true;
		if (lastItemState.getTaskItem().itemType == DbTaskItem.ItemType.REMINDER) {
			buttonBarClose.performClick();
		} else if (lastItemState.getTaskItem().scanType != null && lastItemState.getTaskItem().scanRequired) {
			switch (lastItemState.getTaskItem().scanType) {
				case NFC:
					openNFCDialog(lastItemState.getTaskItem().scanID, false);
					break;
				case QR_CODE:
					openScanDialog(lastItemState.getTaskItem().scanID, false);
					break;
				case BARCODE:
					openScanDialog(lastItemState.getTaskItem().scanID, false);
					break;
			}
		} else {
			if (lastItemState.status == DbTaskItem_State.ItemStatus.TO_DO) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("report", false);
				LoaderManager.getInstance(this).restartLoader(3589745, bundle, sendLoaderCallback);
			} else {
				// just undone
				doTaskAction(null, null, false, false);
			}
		}
		// The click block is released after 2000 ms. If posting fails, it is released at once.
		try {
			// allow clicking again after a while
			new Handler(Looper.getMainLooper()).postDelayed(() -> doneClick = false, 2000);
		} catch (Throwable th) {
			LogWrapper.e(TAG, "postDelayed", th);
			// if it fails, ok
			doneClick = false;
		}
	}

	/**
	 * Opens the result dialog for the current item, not as a report. It does nothing when no item
	 * is open.
	 */
	public void comment(View sender) {
		doTaskAction(null, null, false, false);
	}
	/**
	 * With a scanID the dialog is given that single expected code; otherwise it gets every camera
	 * code of the list. Its dismiss listener clears the field.
	 */
	private void openScanDialog(String scanID, boolean autoScanIfScannerTask) {
		dialogScanFragment = BarcodeQRScanDialogFragment_.builder().build();
		dialogScanFragment.setType(2);
		dialogScanFragment.setAutoScan(autoScanIfScannerTask);
		if (scanID != null) {
			dialogScanFragment.setResultCode(scanID);
		} else {
			dialogScanFragment.setResultCodeList(resultCAMCodeList);
		}
		dialogScanFragment.setOnDismissListener(() -> dialogScanFragment = null);
		try {
			dialogScanFragment.show(getChildFragmentManager(), "qr_visitor");
		} catch (Throwable th) {
			LogWrapper.e(TAG, "showDialog", th);
		}
	}


	/**
	 * Unlike the camera dialog, this one is shown through the activity's fragment manager. Any
	 * failure while building it is only printed.
	 */
	private void openNFCDialog(String scanID, boolean autoScanIfScannerTask) {
		if (!isAdded()){
			return;
		}
		try {
			nfcScanDialog = new NfcDialog();
			nfcScanDialog.setContext(getActivity());
			nfcScanDialog.setType(3);
			nfcScanDialog.setAutoScan(autoScanIfScannerTask);
			if (scanID != null) {
				nfcScanDialog.setResultId(scanID);
			} else {
				nfcScanDialog.setResultCodeList(resultNFCCodeList);
			}
			nfcScanDialog.setOnDismissListener(() -> nfcScanDialog = null);
			nfcScanDialog.show(getActivity().getSupportFragmentManager(), "nfc_writer_dialog");
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * A camera scan result is matched as CAM, which in doTaskAction accepts any scan-required item
	 * with that code, whatever its scan type.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final Event.CheckpointResponse response) {
		if (!isAdded() || getActivity() == null) {
			return;
		}
		try {
			getActivity().runOnUiThread(() -> {
				try {
					doTaskAction(response.code, ScanType.CAM, false, response.autoScan);
				} catch (Throwable th) {
					LogWrapper.e(TAG, "showDialog", th);
				}
			});
		} catch (Throwable th) {
			LogWrapper.e(TAG, "setVisitorData", th);
		}
	}

	/**
	 * Matches a scan or button action to an item and shows the result dialog. A code is searched
	 * only when no item is current and a scan type is given; with an item already open, that item
	 * is used without comparing codes. NFC matches need NFC type and an equal scanID, CAM matches
	 * only an equal scanID.
	 */
	private void doTaskAction(String code, ScanType taskAction, boolean isReportAction, boolean autoScanIfScannerTask) {
		List<DbTaskItem_State> lastItemList = new ArrayList<>();
		if (lastItemState == null && taskAction != null) {
			// not opened by item itself, must search for item
			for (DbTaskItem_State item : (List<DbTaskItem_State>) fullTaskList) {
				if (item.getTaskItem() != null && item.getTaskItem().scanRequired) {
					if (taskAction == ScanType.NFC) {
						if (item.getTaskItem().scanType == DbTaskItem.ScanType.NFC && item.getTaskItem().scanID.equals(code)) {
							lastItemList.add(item);
						}
					} else {
						if (item.getTaskItem().scanID.equals(code)) {
							lastItemList.add(item);
						}
					}
				}
			}
		}

		lastImagePath = null;

		// Without a match or a current item, the action ends silently.
		if (lastItemList.isEmpty() && lastItemState == null) {
			return;
		}

		// With several matches the chooser opens. It sets lastItemState and calls back into this
		// method, which then skips the search.
		if (lastItemList.size() > 1) {
			chooseTaskFromResult(lastItemList, code, taskAction, isReportAction, autoScanIfScannerTask);
		} else {
			if (!lastItemList.isEmpty()) {
				lastItemState = lastItemList.get(0);
			}
			TaskAction action;
			// For a report the action follows the status (DONE gives DONE, otherwise UNDONE). A
			// normal action flips it, so a DONE item gives UNDONE.
			if (isReportAction) {
				action = lastItemState.status == DbTaskItem_State.ItemStatus.DONE ? TaskAction.DONE : TaskAction.UNDONE;
			} else {
				action = lastItemState.status == DbTaskItem_State.ItemStatus.DONE ? TaskAction.UNDONE : TaskAction.DONE;
			}
			try {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_scan_results, null);
				mDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
				mDialog.setContentView(view);
				mDialog.setCancelable(false);
				mDialog.setOnDismissListener(dialog -> {
					lastImagePath = null;
					addImgDialog = null;
					hideKeyboard();
				});
				DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
				int width = (int) (metrics.widthPixels * 0.95);
				double dialogScanHeight = 0.53;
				// On a 2000 px tall screen, auto-scan gives 1900 px and otherwise 1060 px. The
				// wider layout also leaves room for the description shown below.
				int height = (int) (metrics.heightPixels * (autoScanIfScannerTask ? 0.95 : dialogScanHeight));
				mDialog.getWindow().setLayout(width, height);

				ImageButton mainButton = mDialog.findViewById(R.id.button_bar_close);
				mainButton.setOnClickListener(sender -> {
					if (isAdded() && mDialog != null) {
						lastImagePath = null;
						addImgDialog = null;
						if (!openDescription) {
							lastItemState = null;
						}
						mDialog.dismiss();
						mDialog = null;
					}
				});

				// The check button only hides the keyboard. The layout listener below shows it
				// just while the keyboard is open.
				final ImageButton doneBtn = mDialog.findViewById(R.id.button_bar_search);
				doneBtn.setVisibility(View.INVISIBLE);
				doneBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check));
				doneBtn.setOnClickListener(newButton -> {
					if (mDialog != null && isAdded()) {
						View veIfa = mDialog.getCurrentFocus();
						if (veIfa != null) {
							InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(veIfa.getWindowToken(), 0);
						}
					}
				});
				final LinearLayout activityRootView = mDialog.findViewById(R.id.nfc_step_1_layout);
				activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
					Rect r = new Rect();
					activityRootView.getWindowVisibleDisplayFrame(r);
					// For example, with a 2000 px root and a visible bottom at 1200, the
					// difference of 800 is above 300 (15%), so the keyboard counts as open and the
					// button is shown.
					int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom);
					if (heightDiff > activityRootView.getRootView().getHeight() * 0.15) {
						doneBtn.setVisibility(View.VISIBLE);
					} else {
						doneBtn.setVisibility(View.INVISIBLE);
					}
				});

				// add description only if auto scan (otherwise there is not enough space for message)
				if (autoScanIfScannerTask) {
					TextView descTxt = mDialog.findViewById(R.id.description);
					descTxt.setVisibility(View.VISIBLE);
					descTxt.setText(lastItemState.getTaskItem().description);
				}

				addImgDialog = mDialog.findViewById(R.id.add_img);
				addImgDialog.setVisibility(View.VISIBLE);
				// The label text decides the action. While it reads add_image, a tap starts the
				// camera with a name taken from the item state; any other text means a photo is
				// attached, and a tap removes it and restores the label.
				addImgDialog.setOnClickListener(button -> {
					if (addImgDialog != null && addImgDialog.getText().toString().equals(getString(R.string.add_image)) && lastItemState != null) {
						if (attachmentController != null) {
							String random = lastItemState.getAttachmentName(listState);
							calledTwice = false;
							attachmentController.startCameraPhoto(random);
						}
					} else {
						lastImagePath = null;
						if (addImgDialog != null) {
							addImgDialog.setText(TaskItemsDialogFragment.this.getString(R.string.add_image));
							addImgDialog.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add, 0, 0, 0);
						}
					}
				});

				TextView dialogTitle = mDialog.findViewById(R.id.title);
				dialogTitle.setText(lastItemState.getTaskItem().name);

				TextView message = mDialog.findViewById(R.id.message);
				message.setText(getString(R.string.scan_successfull));
				message.setVisibility(View.GONE);

				final EditText comment = mDialog.findViewById(R.id.comment);
				comment.setVisibility(View.VISIBLE);
				final Button btn_comment = mDialog.findViewById(R.id.btn_comment);
				btn_comment.setVisibility(View.GONE);
				final Button btn = mDialog.findViewById(R.id.btn);
				btn.setBackgroundResource(R.drawable.blue_btn_stretchable_selector);
				// A report shows only the report button. A DONE action also shows the comment
				// button, which stays disabled until a non-blank comment is typed.
				if (isReportAction) {
					btn.setText(getString(R.string.report_problem));
				} else {
					btn.setText(getString(action == TaskAction.DONE ? R.string.task_list_mark_as_done : R.string.task_list_mark_as_undone));
					btn.setBackgroundResource(action == TaskAction.DONE ? R.drawable.blue_btn_stretchable_selector : R.drawable.yellow_btn_stretchable_selector);
					if (action == TaskAction.DONE) {
						btn_comment.setVisibility(View.VISIBLE);
						btn_comment.setEnabled(false);
					}
				}
				btn.setVisibility(View.VISIBLE);
				// Undo and report need a reason. The main button stays disabled until the trimmed
				// comment is non-empty, and the keyboard is opened for it.
				if (action == TaskAction.UNDONE || isReportAction) {
					comment.setHint(getString(R.string.message_hint));
					showKeyboard();
					comment.requestFocus();
					btn.setEnabled(false);
					comment.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							String str = comment.getText().toString().trim();
							btn.setEnabled(!str.isEmpty());
						}
					});
				} else {
					comment.setHint(getString(R.string.message_hint));
					comment.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							String str = comment.getText().toString().trim();
							btn_comment.setEnabled(!str.isEmpty());
						}
					});
				}
				// The main button sends comment=false, so the send loader flips the status, or
				// keeps it for a report, and stores the typed text as the message.
				btn.setOnClickListener(b -> {
					if (isAdded()) {
						Bundle bundle = new Bundle();
						bundle.putString("message", comment != null ? comment.getText().toString() : "");
						bundle.putBoolean("report", isReportAction);
						bundle.putBoolean("comment", false);
						bundle.putString("attachment", lastImagePath);
						LoaderManager.getInstance(this).restartLoader(3589745, bundle, sendLoaderCallback);
						if (mDialog != null) {
							mDialog.dismiss();
							mDialog = null;
						}
					}
				});

				// The comment button sends comment=true, which makes the loader store the message
				// and keep the task TO_DO.
				btn_comment.setOnClickListener(b -> {
					Bundle bundle = new Bundle();
					bundle.putString("message", comment != null ? comment.getText().toString() : "");
					bundle.putBoolean("report", isReportAction);
					bundle.putBoolean("comment", true);
					bundle.putString("attachment", lastImagePath);
					LoaderManager.getInstance(this).restartLoader(3589745, bundle, sendLoaderCallback);
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
				});

				ImageView icon = mDialog.findViewById(R.id.icon);
				icon.setVisibility(View.GONE);

				mDialog.show();
			} catch (Throwable th) {
				LogWrapper.e(TAG, "doTaskAction", th);
			}
		}
	}

	/**
	 * Lists several items that share a scanned code. Only TO_DO and DONE items are grouped; items
	 * with any other status are left out. Picking one closes the chooser and repeats doTaskAction
	 * with that item.
	 */
	private void chooseTaskFromResult(final List<DbTaskItem_State> data, final String code, final ScanType taskAction, final boolean isReportAction, final boolean autoScanIfScannerTask) {
		try {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_scan_results, null);
			mChooseTaskDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
			mChooseTaskDialog.setContentView(view);
			mChooseTaskDialog.setCancelable(false);
			mChooseTaskDialog.setOnDismissListener(dialog -> mChooseTaskDialog = null);
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
			int width = (int) (metrics.widthPixels * 0.95);
			int height = (int) (metrics.heightPixels * 0.7);
			mChooseTaskDialog.getWindow().setLayout(width, height);

			ImageButton mainButton = mChooseTaskDialog.findViewById(R.id.button_bar_close);
			mainButton.setOnClickListener(sender -> {
				if (mChooseTaskDialog != null && isAdded()) {
					mChooseTaskDialog.dismiss();
					mChooseTaskDialog = null;
				}
			});

			TextView dialogTitle = mChooseTaskDialog.findViewById(R.id.title);
			dialogTitle.setText(getString(R.string.alarm_tab_tasks));

			ExpandableListView filterList = mChooseTaskDialog.findViewById(R.id.list);
			if (filterList != null) {
				filterList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
					ExpandableListAdapter adapter = parent.getExpandableListAdapter();
					Object item = adapter.getChild(groupPosition, childPosition);
					if (item instanceof DbTaskItem_State) {
						if (mChooseTaskDialog != null) {
							mChooseTaskDialog.dismiss();
							mChooseTaskDialog = null;
						}
						lastItemState = (DbTaskItem_State) item;
						doTaskAction(code, taskAction, isReportAction, autoScanIfScannerTask);
					}
					return false;
				});
			}
			List<DbTaskItem_State.ItemStatus> mDataHeader = new ArrayList<>();
			List<DbTaskItem_State> mDataTODO = new ArrayList<>();
			List<DbTaskItem_State> mDataDONE = new ArrayList<>();
			HashMap<DbTaskItem_State.ItemStatus, List<DbTaskItem_State>> mDataChild = new HashMap<>();
			int totalTask = 0;
			for (DbTaskItem_State item : data) {
				switch (item.status) {
					case TO_DO:
						mDataTODO.add(item);
						totalTask++;
						break;
					case DONE:
						mDataDONE.add(item);
						totalTask++;
						break;
					default:
						break;
				}
			}
			if (!mDataTODO.isEmpty()) {
				mDataHeader.add(DbTaskItem_State.ItemStatus.TO_DO);
				mDataChild.put(DbTaskItem_State.ItemStatus.TO_DO, mDataTODO);
			}
			if (!mDataDONE.isEmpty()) {
				mDataHeader.add(DbTaskItem_State.ItemStatus.DONE);
				mDataChild.put(DbTaskItem_State.ItemStatus.DONE, mDataDONE);
			}
			ExpandalbleTaskListItemsListAdapter expandableAdapater = new ExpandalbleTaskListItemsListAdapter(getContext(), mDataHeader, mDataChild, totalTask, 0);
			filterList.setAdapter(expandableAdapater);
			if (!mDataTODO.isEmpty()) {
				filterList.expandGroup(0);
			}
			if (!mDataDONE.isEmpty()) {
				// The DONE group sits at index 0 when there are no TO_DO matches and at index 1
				// otherwise.
				filterList.expandGroup(mDataTODO.isEmpty() ? 0 : 1);
			}
			mChooseTaskDialog.show();
		} catch (Throwable th) {
			LogWrapper.e(TAG, "doTaskAction", th);
		}
	}

	/**
	 * Uses the focus of this fragment's own dialog, not mDialog. Failures are only logged.
	 */
	final void hideKeyboard() {
		try {
			final Dialog dialog = getDialog();
			if (dialog != null) {
				View veIfa = dialog.getCurrentFocus();
				if (veIfa != null) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(veIfa.getWindowToken(), 0);
				}
			}
		} catch (Throwable th) {
			LogWrapper.e(TAG, "hideKeyboard", th);
		}
	}

	private void showKeyboard() {
		try {
			// Keeps the soft keyboard visible while mDialog is shown, so the required comment can
			// be typed at once.
			mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} catch (Throwable th) {
			LogWrapper.e(TAG, "showKeyboard", th);
		}
	}

	/**
	 * Returns to the list view and clears the current item. The nav button is shown again only if
	 * the list has scan tasks and the alarm is active.
	 */
	public final void closeDescriptionView() {
		openDescription = false;
		lastItemState = null;
		buttonBarClose.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.cancel));
		status.setVisibility(View.GONE);
		markAsDone.setVisibility(View.GONE);
		comment.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
		descriptionView.setVisibility(View.GONE);
		title.setText(taskListName);
		report.setVisibility(View.GONE);
		setNavBarClickListener();
		if (hasNFCTask || hasScanTask) {
			if (alarm.isActive()) {
				rightNavBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), getNavDrawableId(hasScanTask, hasNFCTask)));
				rightNavBtn.setVisibility(View.VISIBLE);
			} else {
				rightNavBtn.setVisibility(View.INVISIBLE);
			}
		} else {
			rightNavBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens the result dialog in report mode for the current item, which keeps its status and
	 * requires a comment.
	 */
	public void report(View sender) {
		doTaskAction(null, null, true, false);
	}

	/**
	 * Switches from the list to one item's description. Nothing happens while the scan-type
	 * chooser is visible. Action buttons appear only for an active alarm with a known item type.
	 */
	private void openDescription(final DbTaskItem_State item) {
		if (scanTypeContainer.getVisibility() == View.VISIBLE) {
			return;
		}
		openDescription = true;
		buttonBarClose.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.back_btn_blue));
		lastItemState = item;
		list.setVisibility(View.GONE);
		markAsDone.setVisibility(View.GONE);
		report.setVisibility(View.GONE);
		comment.setVisibility(View.GONE);
		status.setVisibility(View.GONE);
		if (item.getTaskItem() != null && item.getTaskItem().itemType != null && alarm.isActive()) {
			markAsDone.setVisibility(View.VISIBLE);
			if (item.getTaskItem().itemType == DbTaskItem.ItemType.TASK) {
				// Tasks that need a scan get the report button. Tasks that are not done and need
				// no scan get the comment button instead.
				report.setVisibility(item.getTaskItem().scanRequired ? View.VISIBLE : View.GONE);
				updateStatusText(item);
				if (item.status != DbTaskItem_State.ItemStatus.DONE) {
					if (!item.getTaskItem().scanRequired) {
						comment.setVisibility(View.VISIBLE);
					}
					markAsDone.setText(R.string.task_list_mark_as_done);
					markAsDone.setBackgroundResource(R.drawable.blue_btn_stretchable_selector);
				} else {
					markAsDone.setText(R.string.task_list_mark_as_undone);
					markAsDone.setBackgroundResource(R.drawable.yellow_btn_stretchable_selector);
					status.setBackgroundColor(status.getResources().getColor(R.color.task_status_done));
				}
			} else {
				// Reminders only get an OK button, which closes through markAsDone and marks them
				// read.
				markAsDone.setText(R.string.ok);
				markAsDone.setBackgroundResource(R.drawable.blue_btn_stretchable_selector);
				status.setVisibility(View.GONE);
			}
		}
		descriptionView.setVisibility(View.VISIBLE);
		if (item.getTaskItem() != null) {
			if (!TextUtils.isEmpty(item.getTaskItem().description)) {
				itemDescription.setAutoLinkText(item.getTaskItem().description, getString(R.string.info_alarm_apply));
			} else {
				itemDescription.setText("");
			}
			title.setText(item.getTaskItem().name);
		} else {
			itemDescription.setText("");
			title.setText("");
		}
		rightNavBtn.setVisibility(View.INVISIBLE);
		// The documents button appears only for a non-external alarm whose item has document ids.
		// A tap re-reads the item from the alarm JSON and falls back to the current item when it
		// is not found.
		if(!alarm.isExternal && item.getTaskItem() != null && item.getTaskItem().documentIds != null && item.getTaskItem().documentIds.length != 0) {
			rightNavBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.document));
			rightNavBtn.setVisibility(View.VISIBLE);
			rightNavBtn.setOnClickListener(v -> {
				DbTaskItem taskItem = getEncapsulatedTaskItemFromDbTaskState(alarm, item);
				showDocuments(taskItem != null ? taskItem : item.getTaskItem());
			});
		}
	}

	/**
	 * Reads the newest done comment for the item, newest done_at first. The status line shows
	 * "done by" when the item itself is DONE with a user name. Otherwise it shows the last
	 * comment's done or undone line, but only if such a done comment exists, and else "not done".
	 */
	public final void updateStatusText(DbTaskItem_State item) {
		if(item == null) return;
		final EVADatabaseHelper mHelper = EVApplication.mInstance.getDatabaseHelper();
		DbTaskItem_Comments comm = null;
		try {
			Dao<DbTaskItem_Comments, String> dao = mHelper.getDao(DbTaskItem_Comments.class);
			QueryBuilder<DbTaskItem_Comments, String> qb = dao.queryBuilder();
			qb.orderBy("done_at", false);
			Where<DbTaskItem_Comments, String> w = qb.where();
			w.eq("task_item_id", item._id).and().eq("isDone", Boolean.TRUE);
			comm = qb.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		boolean hasComment = comm != null;

		status.setVisibility(View.VISIBLE);
		// make sure first the current state is taken into account
		if (!TextUtils.isEmpty(item.doneByUser) && item.status == DbTaskItem_State.ItemStatus.DONE) {
			status.setText(getContext().getString(R.string.task_done_by, item.doneByUser));
			status.setBackgroundColor(getResources().getColor(R.color.task_status_done));
		} else if (item.lastComment != null && hasComment) {
			if (item.lastComment.isDone)
				status.setText(getContext().getString(R.string.task_done_by, item.lastComment.doneByUser));
			else
				status.setText(getContext().getString(R.string.task_undone_by, item.lastComment.doneByUser));
			status.setBackgroundColor(item.lastComment.isDone ? getResources().getColor(R.color.task_status_done) : getResources().getColor(R.color.task_status_not_done));
		} else {
			status.setText(getContext().getString(R.string.task_not_done));
			status.setBackgroundColor(getResources().getColor(R.color.task_status_not_done));
		}
	}

	public void showDocuments(DbTaskItem item) {
		TaskDocumentActivity_.intent(getActivity()).task(item).start();
	}

	/**
	 * The completion listener is notified on every dismiss, including dismisses that follow
	 * buttonBarClose.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(dialogListener != null) {
			dialogListener.onCancelDialogResults();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroy() {
		// Unregisters from the bus and closes every child dialog that is still showing.
		// dismissListener is told last.
		super.onDestroy();
		if (mEventBus != null) {
			mEventBus.unregister(this);
		}
		try {
			if (null != dialogScanFragment && dialogScanFragment.isVisible()) {
				dialogScanFragment.dismissAllowingStateLoss();
				dialogScanFragment = null;
			}
		} catch (Throwable th) {
			LogWrapper.e(TAG, "dismiss", th);
		}
		try {
			if (null != nfcScanDialog && nfcScanDialog.isVisible()) {
				nfcScanDialog.dismissAllowingStateLoss();
				nfcScanDialog = null;
			}
		} catch (Throwable th) {
			LogWrapper.e(TAG, "dismiss", th);
		}
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Throwable th) {
			LogWrapper.e(TAG, "dismiss", th);
		}
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable th) {
			LogWrapper.e(TAG, "destroy", th);
		}
		try {
			if (mChooseTaskDialog != null && mChooseTaskDialog.isShowing()) {
				mChooseTaskDialog.dismiss();
				mChooseTaskDialog = null;
			}
		} catch (Throwable th) {
			LogWrapper.e(TAG, "destroy", th);
		}
		if (dismissListener != null) {
			dismissListener.onDismissDialog();
		}
	}

	/**
	 * Reloads only while the fragment is attached; reloadTaskData applies the same check together
	 * with its busy flag.
	 */
	public void updateList() {
		if (!isAdded()) {
			return;
		}
		reloadTaskData();
	}

	/**
	 * Loads the list's item states off the main thread, regroups them and refreshes the adapter. A
	 * call made while a load is already running is dropped.
	 */
	final void reloadTaskData() {
		if (!isAdded() || loaderNotBusy || getActivity() == null) {
			return;
		}
		loaderNotBusy = true;
		LoaderManager.getInstance(this).restartLoader(LOADER_ID_ITEMS, null, new LoaderManager.LoaderCallbacks<List>() {
			@Override
			public void onLoadFinished(@NonNull Loader loader, List result) {

				try {
					LoaderManager.getInstance(TaskItemsDialogFragment.this).destroyLoader(LOADER_ID_ITEMS);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				List<DbTaskItem_State.ItemStatus> mDataHeader = new ArrayList<>();
				fullTaskList = new ArrayList<>();
				fullTaskList.addAll(result);
				List<DbTaskItem_State> mDataTODO = new ArrayList<>();
				List<DbTaskItem_State> mDataDONE = new ArrayList<>();
				List<DbTaskItem_State> mDataREMINDER = new ArrayList<>();
				HashMap<DbTaskItem_State.ItemStatus, List<DbTaskItem_State>> mDataChild = new HashMap<>();
				int totalTask = 0;
				int totalReminder = 0;
				// Items with a null status stay in fullTaskList for scan matching but are left out
				// of every group.
				for (DbTaskItem_State item : (List<DbTaskItem_State>) result) {
					if (expandableListAdapter == null && null != item.getTaskItem() && item.getTaskItem().scanRequired) {
						switch (item.getTaskItem().scanType) {
							case NFC:
								hasNFCTask = true;
								resultNFCCodeList.add(item.getTaskItem().scanID.trim().toLowerCase(Locale.ENGLISH));
								break;
							case QR_CODE:
							case BARCODE:
								hasScanTask = true;
								resultCAMCodeList.add(item.getTaskItem().scanID.trim());
								break;
							default:
								break;
						}
					}
					if (item.status == null) {
						continue;
					}
					switch (item.status) {
						case TO_DO: {
							mDataTODO.add(item);
							totalTask++;
						}
						break;
						case DONE: {
							mDataDONE.add(item);
							totalTask++;
						}
						break;
						// Every status other than TO_DO and DONE falls into the REMINDER group and
						// counts as a reminder.
						default: {
							mDataREMINDER.add(item);
							totalReminder++;
						}
						break;
					}
				}
				// The groups are ordered TO_DO, REMINDER, DONE, and the expansion indices below
				// rely on that order.
				if (!mDataTODO.isEmpty()) {
					mDataHeader.add(DbTaskItem_State.ItemStatus.TO_DO);
					mDataChild.put(DbTaskItem_State.ItemStatus.TO_DO, mDataTODO);
				}
				if (!mDataREMINDER.isEmpty()) {
					mDataHeader.add(DbTaskItem_State.ItemStatus.REMINDER);
					mDataChild.put(DbTaskItem_State.ItemStatus.REMINDER, mDataREMINDER);
				}
				if (!mDataDONE.isEmpty()) {
					mDataHeader.add(DbTaskItem_State.ItemStatus.DONE);
					mDataChild.put(DbTaskItem_State.ItemStatus.DONE, mDataDONE);
				}
				if (expandableListAdapter == null) {
					// The nav button is set up only on the first load, and not while a description
					// is shown.
					if (!openDescription) {
						if ((hasNFCTask || hasScanTask) && alarm.isActive()) {
							rightNavBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), getNavDrawableId(hasScanTask, hasNFCTask)));
							rightNavBtn.setVisibility(View.VISIBLE);
						} else {
							rightNavBtn.setVisibility(View.INVISIBLE);
						}
					}
					expandableListAdapter = new ExpandalbleTaskListItemsListAdapter(getContext(), mDataHeader, mDataChild, totalTask, totalReminder);
					list.setAdapter(expandableListAdapter);
					doneState = 0;
					reminderState = 0;
				} else {
					expandableListAdapter.listDataHeader = new ArrayList<>(mDataHeader);
					expandableListAdapter.listDataChild = new HashMap<>(mDataChild);
					expandableListAdapter.totalTask = totalTask;
					expandableListAdapter.totalReminder = totalReminder;
					expandableListAdapter.notifyDataSetChanged();
				}
				if (!mDataTODO.isEmpty()) {
					if (!todoOpen) {
						todoOpen = true;
						list.expandGroup(0);
					}
				} else {
					todoOpen = false;
				}
				if (!mDataREMINDER.isEmpty()) {
					// REMINDER sits at index 1 when TO_DO exists and at 0 otherwise. It is
					// expanded again when that index changes.
					if (!reminderOpen || reminderState != (!mDataTODO.isEmpty() ? 1 : 0)) {
						reminderOpen = true;
						reminderState = !mDataTODO.isEmpty() ? 1 : 0;
						list.expandGroup(reminderState);
					}
				} else {
					reminderOpen = false;
				}
				if (!mDataDONE.isEmpty()) {
					// DONE sits at 0 with no other groups, at 2 with both TO_DO and REMINDER, and
					// at 1 with exactly one of them. For example, TO_DO plus DONE gives index 1.
					if (!doneOpen || doneState != (mDataTODO.isEmpty() && mDataREMINDER.isEmpty() ? 0 : !mDataTODO.isEmpty() && !mDataREMINDER.isEmpty() ? 2 : 1)) {
						doneOpen = true;
						doneState = mDataTODO.isEmpty() && mDataREMINDER.isEmpty() ? 0 : (!mDataTODO.isEmpty() && !mDataREMINDER.isEmpty() ? 2 : 1);
						list.expandGroup(doneState);
					}
				} else {
					doneOpen = false;
				}
				loaderNotBusy = false;
			}

			@Override
			public void onLoaderReset(@NonNull Loader loader) {
				// A reset also clears the busy flag, so a later reload is not blocked forever.
				loaderNotBusy = false;
			}

			@NonNull
			@Override
			public Loader onCreateLoader(int id, Bundle args) {
				return new AsyncTaskLoader(requireActivity()){
					@Override
					public void onStartLoading() {
						if(isStarted()) forceLoad();
					}

					@Override
					public List loadInBackground() {
						try {
							QueryBuilder queryBuilder = mHelper.getDao(DbTaskItem_State.class).queryBuilder();
							queryBuilder.where().eq("alarm_id", alarm._id).and().eq("task_list_server_id", listState.taskListServerId);
							queryBuilder.orderBy("status", false);
							queryBuilder.orderBy("sort_key", false);
							queryBuilder.orderByRaw("name COLLATE NOCASE");
							List query = queryBuilder.query();

							NetAlarmEncapsulated netAlarm = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
							Map<String, DbTaskItem> items = new HashMap<>();
							if (netAlarm.taskList != null) {
								ModelConverter modelConverter = ModelConverter.getLocalizableInstance();
								for (NetTaskItemsList list : netAlarm.taskList) {
									if (list.id.equals(listState.taskListServerId)) {
										for (NetTaskItem item : list.items) {
											items.put(item.id, modelConverter.fromNetworkObject(item));
										}
										// Only the first task list with the shown list's id is
										// read.
										break;
									}
								}
							}

							List<DbTaskItem_State> localizedTaskItems = new ArrayList<>();
							if (!query.isEmpty()) {
								for (Object item : query) {
									if (item instanceof DbTaskItem_State) {
										DbTaskItem_State state = (DbTaskItem_State) item;
										if (null == state || null == state.taskItemServerId) {
											continue;
										}
										DbTaskItem dbTaskItem = items.get(state.taskItemServerId);
										if (null != dbTaskItem) {
											state.setTaskItem(dbTaskItem);
											localizedTaskItems.add(state);
										}
									}
								}
							}
							return localizedTaskItems;
						}catch (Throwable th) {
							th.printStackTrace();
						}
						return new ArrayList();
					}
				};
			}
		});
	}

	/**
	 * Searches every task list in the alarm's JSON for the item's id and converts the first match.
	 * If that conversion throws, the search goes on; null is returned when nothing converts.
	 */
	public final DbTaskItem getEncapsulatedTaskItemFromDbTaskState(DbAlarm dbAlarm, DbTaskItem_State item_state){
		NetAlarmEncapsulated encapsulated = NetAlarmEncapsulated.fromJson(dbAlarm.encapsulatedEntitiesJSON);
		for(NetTaskItemsList items: encapsulated.taskList){
			for(NetTaskItem item: items.items){
				if(item.id.equals(item_state.getTaskItem().id)){
					try {
						return ModelConverter.getLocalizableInstance().fromNetworkObject(item);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	public enum TaskAction {
		DONE,
		UNDONE
	}

	/**
	 * CAM stands for camera scans, meaning QR codes and barcodes, while NFC covers tag scans.
	 */
	public enum ScanType {
		CAM,
		NFC
	}

	/**
	 * Returns the camera icon for camera-only lists, the NFC icon for NFC-only lists and the
	 * combined icon in every other case. The callers shown only ask when at least one flag is
	 * true.
	 */
	public final @DrawableRes
	int getNavDrawableId(boolean scanTypeInc, boolean nfcIsScanType){

		if (scanTypeInc && !nfcIsScanType) {
			return R.drawable.scan_cam_btn_blue;

		} else if (!scanTypeInc && nfcIsScanType) {
			return R.drawable.ic_nfc_blue;

		} else {
			return R.drawable.ic_nfc_cam_blue;
		}
	}

	/**
	 * Called when the dialog is done or cancelled: on close, on every dismiss, and after a send in
	 * single-item mode.
	 */
	public interface IOnCompletionListener {
		void onCancelDialogResults();
	}

	/**
	 * Called once from onDestroy after the child dialogs have been closed.
	 */
	public interface IDismissListener {
		void onDismissDialog();
	}

}
