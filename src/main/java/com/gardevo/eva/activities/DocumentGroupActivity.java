package com.gardevo.eva.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.DocumentGroupAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.documents.DbDocumentGroup;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.documents.NetDocumentObject;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.EVAPDFHttpStream;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.files.FileUtils;
import com.gardevo.eva.viewmodel.DocumentGroupViewModel;
import com.gardevo.eva.widgets.DocumentFileCell;
import com.gardevo.eva.widgets.DocumentFileCell_;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.ILayoutView;

import helper.PDFClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Abstract base whose public view fields stay null until they are set from outside this class. It
 * implements the PDF listener so the embedded PDF layout view can report events back; among the
 * OnPDF callbacks at the end, only the annotation tap does anything.
 */
public abstract class DocumentGroupActivity extends SessionAwareBaseActivity implements PDFClickListener {

    public final String TAG = DocumentGroupActivity.class.getSimpleName();
    /**
     * Bundle key that tells a group loader which group_type to query; onCreate puts "info" or
     * "maps" under it, and the loader reads it back with "info" as the default.
     */
    public final String ARG_GROUP_TYPE = "group_type";
    //site
    public ViewGroup siteArea;
    public TextView mapSite;
    public TextView infoSite;

    //online mode and errors
    public ViewGroup onlineMode;
    public TextView online;
    public TextView errorView;

    //list
    public GridView groupList;
    public ListView documentList;
    public TextView listNoResult;
    public ListView searchListResult;
    public View searchLayout;
    public ViewGroup documentFileContainer;

    //pdf
    public PDFLayoutView pdfView;
    /**
     * One PDF document object is reused for every PDF shown: resetAllViews closes it, so a PDF
     * opened earlier is gone as soon as another file or viewer replaces it.
     */
    public Document mDocument;
    /**
     * HTTP stream for PDFs read straight from a URL; online and openPdfWithIntegratedViewer create
     * it on first use, and resetAllViews closes it.
     */
    public EVAPDFHttpStream m_stream;
    public LinearLayout pdfActionsContainer;

    //image
    public ImageView imageView;
    public LinearLayout imageActionsContainer;
    public ImageButton downloadImageButton;
    public ImageButton printImageButton;
    public ImageButton browserImageButton;

    //pdf actions
    public ImageButton downloadPdfButton;
    public ImageButton printPdfButton;
    public ImageButton browserPdfButton;

    //web
    public WebView webView;
    public ImageButton browserWebButton;
    public LinearLayout webActionsContainer;

    //video
    public VideoView videoView;
    public LinearLayout videoActionsContainer;
    public ImageButton downloadVideoButton;
    public ImageButton browserVideoButton;
    public LinearLayout videoTimelineContainer;
    public ImageButton videoPlayPauseButton;
    public TextView videoCurrentTime;
    public TextView videoTotalTime;
    public SeekBar videoSeekBar;
    /**
     * Video progress ticking: setupVideoControls recreates the handler and runnable each time a
     * video is prepared, and the runnable re-posts itself every second only while isVideoPlaying
     * is true, so clearing the flag also stops the ticks.
     */
    public Handler updateVideoSeekBarHandler;
    public Runnable updateVideoSeekBarRunnable;
    public boolean isVideoPlaying = false;

    //audio
    public LinearLayout audioContainer;
    public TextView audioTitle;
    public ImageView audioIcon;
    public ImageButton playPauseButton;
    public TextView currentTime;
    public TextView totalTime;
    public SeekBar audioSeekBar;
    /**
     * The audio player is owned here: openAudioFile releases any earlier player before creating a
     * new one, and resetAllViews stops it if playing, releases it and sets it back to null.
     * isPlaying mirrors its play state for the toggle button and the seek-bar runnable.
     */
    public MediaPlayer mediaPlayer;
    public Handler updateSeekBarHandler;
    public Runnable updateSeekBarRunnable;
    public boolean isPlaying = false;

    public EventBus mEventBus;

    /**
     * Holds all navigation state (selected tab, current group and file per tab, State name, search
     * lists and flags); because it comes from ViewModelProvider it outlives configuration changes,
     * so the activity rebuilds its screen from it.
     */
    public DocumentGroupViewModel viewModel;
    /**
     * DAO for document file rows; it stays null when the lookup in onCreate fails, and is used to
     * persist isDownloaded=false after a PDF fails to open.
     */
    public EVABaseDaoImpl docDao;
    public EVADatabaseHelper mHelper;

    /**
     * Registered in onCreate, because the Activity Result API needs a launcher registered before
     * the activity starts; openCamera launches camera intents through it.
     */
    public ActivityResultLauncher cameraLauncher;
    public ImageButton searchBarButton;
    public ImageButton actionBarBrowser;
    public EditText searchText;
    public Button searchBarCancel;

    /**
     * Replaced by a new adapter in updateUI on every tab change or loader finish; the document
     * list adapter below is final and is refilled through setDocValues instead.
     */
    public DocumentGroupAdapter groupListAdapter = new DocumentGroupAdapter(this, new ArrayList<>());
    public final ListArrayAdapter documentListAdapter = new ListArrayAdapter(this);
    /**
     * Created on the first non-empty search result in updateSearchResults, together with its item
     * click listener, so both are set up once.
     */
    public ListArrayAdapter searchDocumentAdapter;

    @Override
    public void sendMailTo(String mailTo) {
        // Opens a chooser for any app that handles a mailto URI for the given address, titled with
        // a localized label plus the address; a failure such as no handling app is logged instead
        // of thrown.
        try {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO)
                            .setData(Uri.parse("mailto:" + mailTo)),
                    getString(R.string.info_alarm_apply) + ": " + mailTo));
        } catch (Throwable e) {
            LogWrapper.e(TAG, "sendMailTo", e);
        }
    }

    @Override
    public void openURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        ApplicationUtils.openURL(this, url);
    }

    @Override
    public void callNumber(String number) {

        // The confirmation dialog is built inside a runnable so it can run on the main thread
        // whatever thread calls this method. The positive button fires ACTION_DIAL, which only
        // opens the dialer with the number filled in and places no call; cancel just dismisses.
        Runnable r = () -> {
            try {
                {

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(DocumentGroupActivity.this);
                    builder1.setTitle(number)
                            .setPositiveButton(getString(R.string.call), (dialog, which) -> {
                                try {
                                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
                                } catch (Throwable e) {
                                    LogWrapper.e(TAG, "callDial startActivity", e);
                                }
                            }).setNegativeButton(getString(R.string.notification_self_out_cancel), null).show();
                }
            } catch (Throwable e) {
                LogWrapper.e(TAG, "callDial showDialog", e);
            }
        };


        // Dialogs must be created on the UI thread: the runnable runs directly when already on the
        // main looper, and is posted to it otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // we're on UI thread, run directly
            r.run();
        } else {
            // post to UI thread
            Handler h = new Handler(Looper.getMainLooper());
            h.post(r);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view model must exist before the loaders and the camera launcher below, since both
        // read it when they run.
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(DocumentGroupViewModel.class);
        mEventBus = EVApplication.mInstance.getEventBus();
        mDocument = new Document();

        // Failures here are only logged, so mHelper or docDao can stay null; the loaders and the
        // PDF error paths then fail inside their own catch blocks.
        try {
            mHelper = EVApplication.mInstance.getDatabaseHelper();
            docDao = (EVABaseDaoImpl) mHelper.getDao(DbDocumentFile.class);
        } catch (Throwable e) {
            LogWrapper.e(TAG, "initDao", e);
        }
        mActionBarTitle.setText(getString(R.string.documents));
        // Intent extras "info" and "maps" say which tabs have documents; both default to false,
        // and onResume uses them to show the tabs and pick the first one.
        if (getIntent().getExtras() != null) {
            viewModel.setHasInfoDoc(getIntent().getExtras().getBoolean("info", false));
            viewModel.setHasMapDoc(getIntent().getExtras().getBoolean("maps", false));
        }

        // The per-type group lists must exist before the loaders start, because each loader's
        // onStartLoading clears the list for its type and loadInBackground appends to it.
        viewModel.initializeDocumentGroupsLists();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_GROUP_TYPE, "info");
        // Loader ids 1 and 2 load the "info" and "maps" groups through the same callback;
        // restartLoader drops any earlier loader with the same id, so each creation reloads from
        // the database.
        LoaderManager.getInstance(DocumentGroupActivity.this).restartLoader(1, bundle, initialLoaderCallback);

        Bundle bundle1 = new Bundle();
        bundle1.putString(ARG_GROUP_TYPE, "maps");
        LoaderManager.getInstance(DocumentGroupActivity.this).restartLoader(2, bundle1, initialLoaderCallback);

        // Whatever the camera app returns, the user is brought back to the lists: to the file list
        // when the current group of the selected tab belongs to that tab and has more than one
        // file, else to the group list. Example: a group holding one file leads to
        // showGroupList(false).
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    String type = viewModel.getSelectedType();
                    DbDocumentGroup group = viewModel.getCurrentGroup(type);
                    if (group != null && type != null && type.equals(group.groupType)) {
                        List<DbDocumentFile> files = viewModel.getDocumentFileList(group);
                        if (files != null && files.size() > 1) {
                            showDocumentList(group, false);
                            return;
                        }
                        showGroupList(false);
                        return;
                    }
                    showGroupList(false);
                });
    }

    public void afterViews() {
        // Must run after the view fields are set and before the user can search or tap a group,
        // since it wires the search listeners and both list adapters.
        setupSearchFunctionality();
        documentList.setAdapter(documentListAdapter);
        groupList.setAdapter(groupListAdapter);
        groupList.setOnItemClickListener((parent, view, position, id) -> {

            // The position is checked against the view model's group list, not the adapter, so a
            // tap on a row that the current list no longer holds does nothing.
            if (position >= 0) {

                if (position < viewModel.getDocumentGroupList().size()) {
                    showDocumentList(viewModel.getDocumentGroupList().get(position), false);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once, on the first resume after the view fields exist; the flag sits in the view
        // model, so a configuration change does not redo the automatic tab choice. Tabs without
        // documents are hidden, and the info tab is clicked when present, otherwise the maps tab.
        if (viewModel.isFirstInit() && mapSite != null) {
            viewModel.setFirstInit(false);
            mapSite.setVisibility(viewModel.isHasMapDoc() ? View.VISIBLE : View.GONE);
            infoSite.setVisibility(viewModel.isHasInfoDoc() ? View.VISIBLE : View.GONE);
            if (viewModel.isHasInfoDoc()) {
                // performClick runs whatever click handler is attached to the tab view, which
                // starts the first screen.
                infoSite.performClick();
            } else {
                mapSite.performClick();
            }
        }
    }

    public void barClose(View v) {
        // Every exit path in this class pairs finish with the same slide-in-from-left,
        // slide-out-to-right animation.
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void downloadImageButton(View v) {
        // The image action bar is shared by the image, audio and unsupported-file screens, so the
        // download button chooses its action from which view is visible: the error or audio view
        // sends the stored bytes to downloadUnsupportedFile, while a shown image is re-encoded as
        // JPEG by downloadImageToGallery.
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            // For error view state with image actions visible
            if (errorView.getVisibility() == View.VISIBLE && imageActionsContainer.getVisibility() == View.VISIBLE) {
                // Error showing an unsupported file with actions - treat as file download
                downloadUnsupportedFile();
                return;
            }
            // For audio view state with image actions visible
            if (audioContainer.getVisibility() == View.VISIBLE && imageActionsContainer.getVisibility() == View.VISIBLE) {
                // Audio shown with file download option - treat as file download
                downloadUnsupportedFile();
                return;
            }

            // Normal image download when image is shown
            if (imageView.getVisibility() == View.VISIBLE) {
                downloadImageToGallery();
            } else {
                // Fallback for any other case with image actions
                downloadUnsupportedFile();
            }
        }
    }

    public void printImageButton(View v) {
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            printImage();
        }
    }

    /**
     * Both PDF buttons fetch a fresh copy from the server through downloadUnencryptedPdfForPrint
     * instead of reusing the open document; only the print-or-save flag differs.
     */
    public void downloadPdfButton(View v) {
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            downloadPdf();
        }
    }

    public void printPdfButton(View v) {
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            printPdf();
        }
    }

    public void browserImageButton(View v) {
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            String url = null;
            // The URL is the first entry of documentLanguages; when that array is missing or
            // empty, null is passed and openUrlInBrowser falls back to the WebView's URL or the
            // file's url field.
            if (file.documentLanguages != null && file.documentLanguages.length > 0) {
                url = file.documentLanguages[0];
            }
            openUrlInBrowser(url);
        }
    }

    public void browserPdfButton(View v) {
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            String url = null;
            if (file.documentLanguages != null && file.documentLanguages.length > 0) {
                url = file.documentLanguages[0];
            }
            openUrlInBrowser(url);
        }
    }

    public void actionBarBrowserButton(View v) {
        // Passing null makes openUrlInBrowser take the URL from the visible WebView or from the
        // current file.
        openUrlInBrowser(null);
    }

    public void browserWebButton(View v) {
        // Unlike the image and PDF browser buttons, this one uses the record's url field directly.
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            openUrlInBrowser(file.url);
        }
    }

    public void downloadVideoButton(View v) {
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            downloadVideo();
        }
    }

    public void browserVideoButton(View v) {
        String type = viewModel.getSelectedType();
        DbDocumentFile file = viewModel.getCurrentFile(type);
        if (file != null) {
            openUrlInBrowser(file.url);
        }
    }

    public void backButton(View view) {
        // Setting this flag stops a running downloadAsync from opening its file when it finishes,
        // because its onLoadFinished acts only while the flag is false.
        viewModel.setBackButtonNotPressed(true);

        // Forgetting the last opened group and document for the tab means a later switchTab back
        // to it starts from the group list instead of restoring this screen.
        viewModel.clearLastOpenedDocumentGroup(viewModel.getSelectedType());
        viewModel.clearLastOpenedDocument(viewModel.getSelectedType());
        closeSearchView();

        siteArea.setVisibility(View.VISIBLE);
        String type = viewModel.getSelectedType();

        // getCurrentState must hold one of the State names; valueOf throws for null or any other
        // string. GROUP_LIST leaves the activity, FILE goes back to the file list, and FILE_LIST
        // goes back to the group list, each only when there is something to go back to.
        switch (State.valueOf(viewModel.getCurrentState())) {
            case GROUP_LIST:
                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                break;
            case FILE:
                DbDocumentGroup group = viewModel.getCurrentGroup(type);

                // A current group whose groupType differs from the selected tab belongs to the
                // other tab, so back leaves the activity instead of showing a list from the wrong
                // tab.
                if (group != null && type != null && !type.equals(group.groupType)) {
                    finish();
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else {
                    List<DbDocumentFile> files = viewModel.getDocumentFileList(group);
                    boolean hasMoreFiles = files != null && files.size() > 1;

                    List<DbDocumentGroup> groups = (viewModel.getDocumentGroupsForType(type));

                    boolean hasMoreGroups = groups != null && groups.size() > 1;
                    // Going back to the file list is worthwhile only when both tabs exist, the tab
                    // has several groups, or the group has several files. Example: only the info
                    // tab, one group and one file gives false on all three, so back leaves the
                    // activity.
                    if ((viewModel.isHasInfoDoc() && viewModel.isHasMapDoc()) || hasMoreGroups || hasMoreFiles) {
                        viewModel.clearCurrentFile(type);
                        resetAllViews();
                        showDocumentList(group, true);
                    } else {
                        finish();
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    }
                }
                break;

            case FILE_LIST:
                DbDocumentGroup group1 = viewModel.getCurrentGroup(type);

                if (group1 != null && type != null && !type.equals(group1.groupType)) {
                    finish();
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else {
                    List<DbDocumentGroup> groups1 = (viewModel.getDocumentGroupsForType(type));

                    // With one group in the tab, showGroupList would forward straight back into
                    // that group, so back leaves the activity instead.
                    if (groups1 != null && groups1.size() > 1) {
                        viewModel.clearCurrentGroup(type);
                        resetAllViews();
                        showGroupList(true);
                    } else {
                        finish();
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // In search mode back only closes the search and keeps the current screen.
        if (viewModel.isInSearchMode()) {
            closeSearchView();
            return;
        }
        backButton(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onActionBarSearchClicked() {
        // Toggles search mode: entering shows the search results over the file list, opens the
        // keyboard, and passes null so the results start out holding every file of the group.
        if (!viewModel.isInSearchMode()) {
            viewModel.setInSearchMode(true);
            searchLayout.setVisibility(View.VISIBLE);
            searchListResult.setVisibility(View.VISIBLE);
            documentList.setVisibility(View.GONE);
            searchText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
            }

            filterDocuments(null);
        } else {
            closeSearchView();
        }
    }

    private void closeSearchView() {
        // The search flag is cleared before the text is emptied: setText("") fires
        // afterTextChanged, which refills the filtered list with all files, and with search mode
        // already off filterDocuments skips updateSearchResults, so the results view stays hidden.
        viewModel.setInSearchMode(false);
        searchLayout.setVisibility(View.GONE);
        searchListResult.setVisibility(View.GONE);
        documentList.setVisibility(View.VISIBLE);
        listNoResult.setVisibility(View.GONE);

        searchText.setText("");

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }

    public final void setupSearchFunctionality() {
        // Every text change re-filters; beforeTextChanged and onTextChanged are required by the
        // interface but unused.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterDocuments(s.toString());
            }
        });

        searchBarCancel.setOnClickListener(v -> closeSearchView());

        // The search bar button clears the query only when there is text, which in turn shows all
        // files again through the text watcher.
        searchBarButton.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(searchText.getText())) {
                searchText.setText("");
            }
        });
    }

    public final void filterDocuments(String query) {
        // Rebuilds the filtered list from scratch on each call. An empty or null query copies
        // every file; otherwise a file is kept when its lower-cased name contains the lower-cased
        // query, so "plan" matches "Floorplan A", and files with a null name are dropped. The UI
        // is refreshed only in search mode.
        viewModel.clearFilteredDocumentFiles();

        if (TextUtils.isEmpty(query)) {
            viewModel.addAllToFilteredDocumentFiles(viewModel.getAllDocumentFiles());
        } else {
            String lowerCaseQuery = query.toLowerCase();
            for (DbDocumentFile document : viewModel.getAllDocumentFiles()) {
                if (document.name != null && document.name.toLowerCase().contains(lowerCaseQuery)) {
                    viewModel.addToFilteredDocumentFiles(document);
                }
            }
        }

        if (viewModel.isInSearchMode()) {
            updateSearchResults();
        }
    }

    public final void updateSearchResults() {
        // The no-result text appears only when nothing matched and the query is not empty, so a
        // group without files shows an empty result list rather than the message.
        if (viewModel.getFilteredDocumentFiles().isEmpty() && !TextUtils.isEmpty(searchText.getText())) {
            searchListResult.setVisibility(View.GONE);
            listNoResult.setVisibility(View.VISIBLE);
        } else {
            searchListResult.setVisibility(View.VISIBLE);
            listNoResult.setVisibility(View.GONE);

            if (searchDocumentAdapter == null) {
                searchDocumentAdapter = new ListArrayAdapter(this);
                searchListResult.setAdapter(searchDocumentAdapter);

                searchListResult.setOnItemClickListener((adapterView, view, i, l) -> {
                    // Taps index into the filtered list as it is when tapped, which matches the
                    // adapter because both are refreshed together in this method.
                    if (i < viewModel.getFilteredDocumentFiles().size()) {
                        DbDocumentFile document = viewModel.getFilteredDocumentFiles().get(i);
                        closeSearchView();
                        openDocumentFile(document);
                    }
                });
            }
            searchDocumentAdapter.setDocValues(viewModel.getFilteredDocumentFiles());
            searchDocumentAdapter.notifyDataSetChanged();
        }
    }

    public void openDocumentFile(DbDocumentFile file) {
        // The document is remembered as last opened for the tab before anything else, so switchTab
        // can reopen it later.
        viewModel.setLastOpenedDocument(viewModel.getSelectedType(),file);
        closeSearchView();
        mActionBarMenuLeftRight.setVisibility(View.GONE);

        if (file != null) {

            documentList.setVisibility(View.GONE);
            documentFileContainer.setVisibility(View.VISIBLE);
            // State and current file are stored before handleFileDocument because the viewers read
            // the current file through the view model to choose which action buttons to show.
            viewModel.setCurrentState(State.FILE.name());
            viewModel.setCurrentFile(viewModel.getSelectedType(), file);

            // With several groups or several files loaded there is a level to return to, so the
            // left button becomes back and the right one cancel; otherwise the left button is
            // cancel and the right one is hidden.
            if (viewModel.isHasMoreGroups() || viewModel.isHasMoreFiles()) {
                mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_btn_blue));
                mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_back));

                mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
                mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_cancel));
                mActionBarMenuRight.setVisibility(View.VISIBLE);
            } else {
                mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
                mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));

                mActionBarMenuRight.setVisibility(View.INVISIBLE);
            }
            mActionBarMenuLeft.setVisibility(View.VISIBLE);
            removeOutlineFromActionBarButtons();

            // Any exception thrown while choosing or starting a viewer tears down every viewer and
            // leaves only the error view visible.
            try {

                mActionBarTitle.setText(file.name);
                handleFileDocument(file);

            } catch (Throwable e) {
                resetAllViews();
                LogWrapper.e(TAG, "open document", e);
                errorView.setVisibility(View.VISIBLE);
            }
        } else {

            showGroupList(false);
        }
    }

    public final String getFileExtension(DbDocumentFile file) {
        // Picks a suffix for the temporary file written by openDocumentFromDatabase, which matters
        // because openDocument guesses the MIME type from that path when the record has none. A
        // known mimetype wins; otherwise the choice comes from documentType, with ".pdf" as the
        // default.
        if (file.mimetype != null && !file.mimetype.isEmpty()) {
            switch (file.mimetype) {
                case "application/pdf":
                    return ".pdf";
                case "image/jpeg":
                case "image/jpg":
                    return ".jpg";
                case "image/png":
                    return ".png";
                case "image/gif":
                    return ".gif";
                case "image/bmp":
                    return ".bmp";
                case "video/mp4":
                    return ".mp4";
                case "video/avi":
                    return ".avi";
                case "video/mov":
                    return ".mov";
                case "video/3gpp":
                    return ".3gp";
                case "audio/mpeg":
                case "audio/mp3":
                    return ".mp3";
                case "audio/wav":
                    return ".wav";
                case "audio/ogg":
                    return ".ogg";
                case "audio/aac":
                    return ".aac";
            }
        }
        // Check document type for special cases
        if (file.documentType == null) return ".pdf";

        switch (file.documentType) {
            case "file":
                // For "file" records the first language URL is checked by substring, and each
                // group maps to one suffix: ".png" and ".jpeg" both give ".jpg", ".mkv" gives
                // ".mp4", ".wav" gives ".mp3". Example: a null mimetype and a URL ending
                // "scan.png" yields ".jpg".
                if (file.documentLanguages != null && file.documentLanguages.length > 0) {
                    String url = file.documentLanguages[0];
                    if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png") || url.contains(".gif") || url.contains(".bmp")) {
                        return ".jpg"; // Default for images
                    } else if (url.contains(".mp4") || url.contains(".avi") || url.contains(".mov") || url.contains(".3gp") || url.contains(".mkv")) {
                        return ".mp4"; // Default for videos
                    } else if (url.contains(".mp3") || url.contains(".wav") || url.contains(".ogg") || url.contains(".aac")) {
                        return ".mp3"; // Default for audio
                    }
                }
                // Files without a recognised extension are treated as PDF
                return ".pdf";

            // URL and empty documents have no stored file, so no suffix is needed.
            case "url":
                return "";
            case "empty":
                return "";
            default:
                return ".pdf";
        }
    }

    public final void openDocument(DbDocumentFile file, String filePath) {
        // Resets first so only the viewer picked below is visible and no earlier player or
        // document is left running.
        resetAllViews();
        String mimeType = file.mimetype;

        // If mimeType is not set, try to determine it from file extension
        if (mimeType == null || mimeType.isEmpty()) {
            Uri fileUri = Uri.fromFile(new File(filePath));
            mimeType = FileUtils.getMimeType(this, fileUri);
        }

        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                openImageFile(filePath);
            } else if (mimeType.startsWith("video/")) {
                openVideoFile(filePath);
            } else if (mimeType.startsWith("audio/")) {
                openAudioFile(file, filePath);
            } else if (mimeType.equals("application/pdf")) {
                openPdfFile(file, filePath);
            } else {
                openUnsupportedFile(file);
            }
        } else {
            // Unable to determine file type
            openUnsupportedFile(file);
        }
    }

    public final void openImageFile(String filePath) {
        // Shows a local image scaled down to fit about 1024 by 1024 pixels, with buttons that
        // depend on the document type: URL images get only the browser button, all others get
        // download and print.
        try {
            errorView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageActionsContainer.setVisibility(View.VISIBLE);

            // Check if this is a URL file type and set visibility accordingly
            DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
            if (currentFile != null && "url".equals(currentFile.documentType)) {
                downloadImageButton.setVisibility(View.GONE);
                printImageButton.setVisibility(View.GONE);
                browserImageButton.setVisibility(View.VISIBLE);
            } else {
                // Make sure buttons are visible for other image types
                downloadImageButton.setVisibility(View.VISIBLE);
                printImageButton.setVisibility(View.VISIBLE);
                browserImageButton.setVisibility(View.GONE); // Hide browser for regular images
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image size without allocating pixels; the second pass
            // decodes with the sample size worked out from that size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            options.inSampleSize = calculateInSampleSize(options, 1024, 1024);
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                showError("Could not load image");
            }
        } catch (OutOfMemoryError e) {
            LogWrapper.e(TAG, "Out of memory loading image", e);
            showError("Image too large to display");
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error opening image", e);
            showError("Error opening image: " + e.getMessage());
        }
    }

    public final void openVideoFile(String filePath) {
        // Plays a local video file in the VideoView. Playback waits for the play button: the
        // prepared listener sets up the controls, the seek bar range and the total time, and
        // leaves the player paused.
        try {
            errorView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoTimelineContainer.setVisibility(View.VISIBLE);

            DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
            if (currentFile != null && "url".equals(currentFile.documentType)) {
                downloadVideoButton.setVisibility(View.GONE);
                browserVideoButton.setVisibility(View.VISIBLE);
            } else if (currentFile != null && "file".equals(currentFile.documentType)) {
                downloadVideoButton.setVisibility(View.VISIBLE);
                browserVideoButton.setVisibility(View.GONE);
            } else {
                // Make sure both buttons are visible for other video types
                downloadVideoButton.setVisibility(View.VISIBLE);
                browserVideoButton.setVisibility(View.VISIBLE);
            }

            Uri videoUri = Uri.fromFile(new File(filePath));
            videoView.setVideoURI(videoUri);

            videoView.setOnCompletionListener(mp -> {
                isVideoPlaying = false;
                videoPlayPauseButton.setImageResource(R.drawable.ic_play_blue);
                if (updateVideoSeekBarHandler != null) {
                    updateVideoSeekBarHandler.removeCallbacks(updateVideoSeekBarRunnable);
                }
                videoSeekBar.setProgress(0);
                videoCurrentTime.setText("0:00");
            });

            // Returning true marks the error as handled, which stops the VideoView from showing
            // its own error dialog and from calling the completion listener.
            videoView.setOnErrorListener((mp, what, extra) -> {
                LogWrapper.e(TAG, "Video error: what=" + what + ", extra=" + extra);
                showError("Error playing video");
                return true;
            });

            // Duration is known only once the media is prepared, so the seek bar maximum and total
            // time are set here and not when the URI is set.
            videoView.setOnPreparedListener(mp -> {
                setupVideoControls(mp);
                videoSeekBar.setMax(mp.getDuration());
                videoTotalTime.setText(formatTime(mp.getDuration()));
                videoCurrentTime.setText("0:00");
                videoPlayPauseButton.setImageResource(R.drawable.ic_play_blue);
                isVideoPlaying = false;
            });

        } catch (Exception e) {
            LogWrapper.e(TAG, "Error opening video", e);
            showError("Error opening video: " + e.getMessage());
        }
    }

    public final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Returns a power of two that keeps both decoded sides at or above the requested size.
        // Example: a 4000 by 3000 image with 1024 by 1024 gives halves of 2000 and 1500; at 1 both
        // halves stay at or above 1024, so it becomes 2, then 1000 falls below 1024 and 2 is
        // returned, decoding at 2000 by 1500. Images no larger than the request get 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public final void openAudioFile(DbDocumentFile file, String filePath) {
        // Loads a local audio file into a new MediaPlayer and shows the audio panel in a paused
        // state; play, pause and seeking are wired by setupAudioControls.
        try {
            errorView.setVisibility(View.GONE);
            audioContainer.setVisibility(View.VISIBLE);
            // Check if this is a file type and make download button visible
            if (file != null && "file".equals(file.documentType)) {
                imageActionsContainer.setVisibility(View.VISIBLE);
                downloadImageButton.setVisibility(View.VISIBLE);
                printImageButton.setVisibility(View.GONE);
                browserImageButton.setVisibility(View.GONE);
            }

            audioTitle.setText(file.name);

            // Only one player may exist at a time; the previous one is released before it is
            // replaced.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            // prepare() is synchronous, so the duration read further down is already valid; it
            // throws for unreadable files, which the catch turns into an error message.
            mediaPlayer.prepare();

            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                playPauseButton.setImageResource(R.drawable.ic_play_blue);
                updateSeekBarHandler.removeCallbacks(updateSeekBarRunnable);
                audioSeekBar.setProgress(0);
                currentTime.setText("0:00");
            });

            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                LogWrapper.e(TAG, "Audio error: what=" + what + ", extra=" + extra);
                showError("Error playing audio file");
                return true;
            });

            // Must run after the player exists, since the controls it wires act on mediaPlayer.
            setupAudioControls();

            audioSeekBar.setMax(mediaPlayer.getDuration());
            totalTime.setText(formatTime(mediaPlayer.getDuration()));
            currentTime.setText("0:00");
            playPauseButton.setImageResource(R.drawable.ic_play_blue);
            isPlaying = false;

        } catch (Exception e) {
            LogWrapper.e(TAG, "Error opening audio", e);
            showError("Error opening audio file");
        }
    }

    public final void openUnsupportedFile(DbDocumentFile file) {
        // Shows a text card in the error view for types no viewer handles: the file name in bold
        // at 1.2 times size, a fixed message, the mimetype when known, and for "file" records a
        // download hint with only the download button visible.
        resetAllViews();
        errorView.setVisibility(View.VISIBLE);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(file.name);

        // Both spans cover exactly the name, so the text appended afterwards keeps the normal
        // style; file.name must not be null.
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, file.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.2f), 0, file.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append("\n\n");
        builder.append("Dieser Dateityp kann nicht in der App angezeigt werden.");

        if (file.mimetype != null && !file.mimetype.isEmpty()) {
            builder.append("\n\nDateityp: " + file.mimetype);
        }

        // Show download button for file types
        if ("file".equals(file.documentType)) {
            builder.append("\n\nSie k\u00f6nnen die Datei herunterladen, um sie mit einer anderen App zu \u00f6ffnen.");
            imageActionsContainer.setVisibility(View.VISIBLE);
            downloadImageButton.setVisibility(View.VISIBLE);
            printImageButton.setVisibility(View.GONE);
            browserImageButton.setVisibility(View.GONE);
        }


        errorView.setText(builder);
        errorView.setTextColor(ContextCompat.getColor(this, R.color.dark_blue));
    }

    public final void openPdfFile(DbDocumentFile file, String filePath) {
        // Opens the local PDF with the record's key as the second argument. A result of 0 shows
        // it; -3 and -10 mark the file as not downloaded and persist that; -10 also starts a fresh
        // download unless this file was the last one downloaded.
        int resultCode = mDocument.Open(filePath, file.key);
        // -3 falls through to -10: both mark the file as not downloaded
        switch (resultCode) {
            case -3:
                LogWrapper.e(TAG, "damaged or invalid format");
            case -10:
                LogWrapper.e(TAG, "access denied or invalid file path");
                file.isDownloaded = false;
                try {
                    docDao.update(file);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case -2:
                LogWrapper.e(TAG, "unknown encryption");
                break;
            case -1:
                LogWrapper.e(TAG, "need input password");
                break;
            case 0:
                break;
            default:
                LogWrapper.e(TAG, "unknown error");
                break;
        }

        // Only a zero result shows the PDF; URL documents get the browser button, all others the
        // download button.
        if (resultCode == 0) {
            errorView.setVisibility(View.GONE);
            pdfView.setVisibility(View.VISIBLE);
            pdfActionsContainer.setVisibility(View.VISIBLE);
            if ("url".equals(file.documentType)) {
                downloadPdfButton.setVisibility(View.GONE);
                browserPdfButton.setVisibility(View.VISIBLE);
            } else {
                downloadPdfButton.setVisibility(View.VISIBLE);
                browserPdfButton.setVisibility(View.GONE);
            }
            pdfView.PDFOpen(mDocument, this);
        } else if (resultCode == -10 && (viewModel.getLastDownloadedObject() == null
                || !file.id.equals(viewModel.getLastDownloadedObject().id))) {
            downloadAsync(file);
        } else {
            showError(getString(R.string.document_can_not_open));
        }
    }

    public final void showError(String message) {
        // Tears down every viewer first, so the message is all that remains on screen.
        resetAllViews();
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
    }

    public final void showEmptyDocument(DbDocumentFile file) {
        // For "empty" documents: the name as a bold heading and, when present, the description
        // with web, mail, phone and map links turned into spans.
        resetAllViews();
        errorView.setVisibility(View.VISIBLE);
        errorView.setGravity(Gravity.START);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(file.name);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, file.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.2f), 0, file.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (file.descr != null && !file.descr.isEmpty()) {
            builder.append("\n\n");
            builder.append(file.descr);

            Linkify.addLinks(builder, Linkify.ALL);
        }

        errorView.setText(builder);
        errorView.setTextColor(ContextCompat.getColor(this, R.color.dark_blue));
        // LinkMovementMethod makes the spans added by Linkify respond to taps in the text view.
        errorView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void openUrlDocument(DbDocumentFile file) {
        // Checks run in a fixed order: the app's custom scheme prefix first, then URLs ending in a
        // video extension, then PDF URLs, and only then a general page in the WebView. A missing
        // or empty url shows an error.
        if (file.url != null && !file.url.isEmpty()) {
            // Check if this is a custom evalarm: URL
            if (file.url.startsWith("evalarm:")) {
                handleCustomEvalarmUrl(file.url);
                return;
            }

            // Check if this is a direct video URL
            if (isDirectVideoUrl(file.url)) {
                openVideoInApp(file.url);
                return;
            }

            // Check if this is a direct PDF URL - handle it directly
            if (isPdfUrl(file.url)) {
                LogWrapper.d(TAG, "Detected PDF URL: " + file.url);
                loadPdfDirectly(file.url);
                return;
            }

            // For all other URLs, use WebView with enhanced video support
            resetAllViews();
            String url = file.url;

            // Ensure URL has proper protocol
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }

            try {
                webView.setVisibility(View.VISIBLE);
                webActionsContainer.setVisibility(View.VISIBLE);

                // WebViewClient that optimizes the page once it has loaded
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        LogWrapper.d(TAG, "Page finished loading: " + url);

                        // Optimize web page content for better video support
                        optimizeWebViewContent(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        LogWrapper.e(TAG, "WebView error: " + errorCode + " - " + description + " for URL: " + failingUrl);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        LogWrapper.d(TAG, "Should override URL loading: " + url);
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        LogWrapper.d(TAG, "Page started loading: " + url);
                    }
                });

                WebSettings webSettings = webView.getSettings();
                // JavaScript must be enabled because optimizeWebViewContent injects scripts after
                // each page load; file access stays off, and media may start without a user
                // gesture.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                webSettings.setSupportZoom(true);
                webSettings.setMediaPlaybackRequiresUserGesture(false);
                webSettings.setAllowFileAccess(false);
                webSettings.setAllowContentAccess(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setBlockNetworkImage(false);
                webSettings.setBlockNetworkLoads(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setOffscreenPreRaster(true);
                webSettings.setGeolocationEnabled(false);
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webSettings.setDatabaseEnabled(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setSupportMultipleWindows(false);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setEnableSmoothTransition(true);

                // Append the app name to the user agent
                String userAgent = webSettings.getUserAgentString();
                webSettings.setUserAgentString(userAgent + " EVALARM");

                // WebChromeClient with fullscreen video support
                webView.setWebChromeClient(new WebChromeClient() {
                    public View customView;
                    public CustomViewCallback customViewCallback;
                    public int originalOrientation;

                    // Fullscreen video: the page's video view is added over the whole window, the
                    // action bar and system bars are hidden, and the orientation at entry is saved
                    // so onHideCustomView can restore it.
                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                        LogWrapper.d(TAG, "Entering fullscreen video mode");
                        originalOrientation = getRequestedOrientation();

                        webView.setVisibility(View.GONE);

                        // When a fullscreen view is already showing, the new request is refused at
                        // once through its callback.
                        if (customView != null) {
                            callback.onCustomViewHidden();
                            return;
                        }

                        customView = view;
                        customViewCallback = callback;
                        ((ViewGroup) getWindow().getDecorView()).addView(customView,
                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));

                        if (getSupportActionBar() != null) {
                            getSupportActionBar().hide();
                        }
                        getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }

                    @Override
                    public void onHideCustomView() {
                        LogWrapper.d(TAG, "Exiting fullscreen video mode");
                        // Nothing to undo when no fullscreen view is showing, which also makes
                        // repeated hide calls harmless.
                        if (customView == null) {
                            return;
                        }

                        ((ViewGroup) getWindow().getDecorView()).removeView(customView);
                        customView = null;

                        webView.setVisibility(View.VISIBLE);

                        if (getSupportActionBar() != null) {
                            getSupportActionBar().show();
                        }
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                        // The saved orientation is restored before the page's callback is told the
                        // fullscreen view is gone.
                        setRequestedOrientation(originalOrientation);

                        if (customViewCallback != null) {
                            customViewCallback.onCustomViewHidden();
                        }
                        customViewCallback = null;
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        LogWrapper.d(TAG, "WebView console: " + consoleMessage.message() +
                                " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                        // Returning true marks the console message as handled, so only this log
                        // line records it.
                        return true;
                    }

                    @Override
                    public void onPermissionRequest(PermissionRequest request) {
                        List<String> granted = new ArrayList<>();
                        for (String resource : request.getResources()) {
                            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                                granted.add(resource);
                            }
                        }
                        if (granted.isEmpty()) {
                            request.deny();
                        } else {
                            request.grant(granted.toArray(new String[0]));
                        }
                    }

                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                     FileChooserParams fileChooserParams) {
                        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                    }
                });

                // Starts at 100 percent zoom instead of the default overview scale.
                webView.setInitialScale(100);
                webView.loadUrl(url);

            } catch (Exception e) {
                LogWrapper.e(TAG, "Error opening URL", e);
                showError("Error opening URL: " + e.getMessage());
            }
        } else {
            showError("URL not found");
        }
    }

    public final void handleCustomEvalarmUrl(String url) {
        try {
            // The action is the text after the prefix in lower case, so a URL ending in "Camera"
            // and one ending in "camera" both open the camera; any other action shows a toast.
            String action = url.substring("evalarm:".length()).toLowerCase();
            switch (action) {
                case "camera":
                    openCamera();
                    break;
                default:
                    Toast.makeText(this, "Unknown evalarm action: " + action, Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error handling custom evalarm URL", e);
            Toast.makeText(this, "Error handling custom action", Toast.LENGTH_SHORT).show();
        }
    }

    public final void openCamera() {
        // Starts the camera through cameraLauncher, so whatever the camera app returns sends the
        // user back to the lists in onCreate's result handler.
        try {
            // Check if we have camera permission
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1001 is matched in onRequestPermissionsResult, which calls this
                // method again once the permission is granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1001);
                return;
            }

            // Try the still image camera first
            Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            // resolveActivity returns null when no app handles the intent; then the image capture
            // intent is tried, and a toast is shown when neither resolves.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                cameraLauncher.launch(cameraIntent);
                return;
            }

            // Fallback to image capture
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                cameraLauncher.launch(cameraIntent);
                return;
            }

            Toast.makeText(this, "No camera app available", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error opening camera", e);
            Toast.makeText(this, "Error opening camera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // Only one permission is requested, so the first result decides; an empty array, as on
            // a cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void handleFileDocument(DbDocumentFile file) {
        // "empty" and "url" documents need no stored file and go straight to their screens; every
        // other type needs the file locally, from storage or the database, or through a download.
        if ("empty".equals(file.documentType)) {
            showEmptyDocument(file);
            return;
        }

        if ("url".equals(file.documentType)) {
            openUrlDocument(file);
            return;
        }

        // The language picked for the file is stored before either branch, because the PDF path
        // below and the download in downloadAsync both use it.
        viewModel.setMyLocal(MapsController.getDocumentFileLanguage(file));
        if (file.isDownloaded) {
            if (file.mimetype != null && file.mimetype.equals("application/pdf")) {
                LogWrapper.d(TAG, "Opening PDF document from storage - Name: " + file.name + ", Mimetype: " + file.mimetype);
                // Downloaded PDFs are read from disk at the maps folder plus the formatted
                // documents path for the id plus the language plus ".pdf".
                openDocument(file, EVAUtils.getMapsFolderPath() + getString(R.string.storage_path_documents, file.id) + (viewModel.getMyLocal()) + ".pdf");
            } else if (file.fileData != null && file.fileData.length > 0) {
                LogWrapper.d(TAG, "Opening document from database - Name: " + file.name + ", Mimetype: " + file.mimetype + ", File size: " + file.fileData.length + " bytes");
                openDocumentFromDatabase(file);
            } else {
                // A downloaded flag without bytes is cleared and saved first, then the file is
                // fetched again.
                LogWrapper.e(TAG, "Document marked as downloaded but fileData is null or empty - Name: " + file.name);
                file.isDownloaded = false;
                try {
                    EVApplication.mInstance.getDatabaseHelper().getDao(DbDocumentFile.class).update(file);
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "Error updating document", e);
                }
                downloadAsync(file);
            }
        } else {
            // When this same file was the last one downloaded and it is still not marked
            // downloaded, the download failed; an error is shown instead of retrying.
            if (viewModel.getLastDownloadedObject() != null && file.id.equals(viewModel.getLastDownloadedObject().id)) {
                resetAllViews();
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.document_can_not_open));
            } else {
                downloadAsync(file);
            }
        }
    }

    public final void openDocumentFromDatabase(DbDocumentFile file) {
        // Viewers and players need a file path, so the stored bytes are written to a temporary
        // file in the cache directory with a suffix from getFileExtension; the "doc_" prefix meets
        // createTempFile's minimum prefix length of three characters.
        resetAllViews();

        try {
            File tempFile = File.createTempFile("doc_" + file.id, getFileExtension(file), getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(file.fileData);
            fos.close();

            openDocument(file, tempFile.getAbsolutePath());
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error opening document from database", e);
            showError("Error opening document from database");
        }
    }

    @Override
    public void onDestroy() {
        // Releases the players, closes the PDF and blanks the web view before the activity goes
        // away.
        resetAllViews();
        viewModel.setLastOnlineMap(null);
        super.onDestroy();
    }

    public final void downloadAsync(DbDocumentFile document) {

        // Without storage permission nothing is downloaded; the online access panel offers
        // settings and, for PDFs, streaming instead.
        if (!EVApplication.storageGranted()) {
            showOnlineAccess(document);
            return;
        }

        if (EVApplication.mInstance.hasInternetConnection()) {
            // The flag set here lets onLoadFinished open the file; backButton sets it to true so a
            // finished download does not open over another screen. The file is also remembered as
            // last downloaded so a failed result is not retried.
            viewModel.setBackButtonNotPressed(false);
            viewModel.setLastDownloadedObject(document);
            errorView.setText(R.string.download_process_start_document);
            errorView.setVisibility(View.VISIBLE);

            // Loader id 3 serves downloads; restartLoader replaces any earlier download loader, so
            // only the latest requested file is opened when its load finishes.
            LoaderManager.getInstance(DocumentGroupActivity.this).restartLoader(3, null, new LoaderManager.LoaderCallbacks<Void>() {
                @NonNull
                @Override
                public Loader<Void> onCreateLoader(int id, @Nullable Bundle args) {
                    return new AsyncTaskLoader<Void>(DocumentGroupActivity.this) {
                        @Override
                        public void onStartLoading() {
                            super.onStartLoading();
                            // forceLoad is needed because AsyncTaskLoader does not load by itself
                            // when started.
                            forceLoad();
                        }

                        @Nullable
                        @Override
                        public Void loadInBackground() {
                            MapsController mapController = new MapsController(DocumentGroupActivity.this);

                            // The download runs on the loader's background thread; its success
                            // flag and bytes are copied into the record and saved, so the next
                            // handleFileDocument sees the result.
                            MapsController.DownloadResult downloadResult = mapController.download(DocumentGroupActivity.this, MapsController.DownloadType.DOCUMENT, document.id, viewModel.getMyLocal(), document.locationId);
                            document.isDownloaded = downloadResult.success;
                            document.fileData = downloadResult.fileData;
                            try {
                                EVApplication.mInstance.getDatabaseHelper().getDao(DbDocumentFile.class).update(document);
                                // When this download worked and checkMapDownloads returns an empty
                                // result, markDownloadForLater(false) is called.
                                if (document.isDownloaded && EVApplication.mInstance.getDatabaseHelper().checkMapDownloads(DocumentGroupActivity.this).isEmpty()) {
                                    EVApplication.mInstance.markDownloadForLater(false);
                                }
                            } catch (Throwable e) {
                                LogWrapper.e(TAG, "sql", e);
                            }
                            return null;
                        }
                    };
                }

                @Override
                public void onLoadFinished(@NonNull Loader<Void> loader, Void data) {
                    // Opens the file only while the flag is still false. Destroying the loader
                    // first keeps it from delivering again, and reopening goes through
                    // handleFileDocument, which shows the file or, if the download failed, the
                    // can-not-open message because this file is now the last downloaded.
                    if (!viewModel.isBackButtonNotPressed()) {
                        LoaderManager.getInstance(DocumentGroupActivity.this).destroyLoader(3);
                        errorView.setVisibility(View.GONE);
                        openDocumentFile(document);
                    }
                }

                @Override
                public void onLoaderReset(@NonNull Loader<Void> loader) {

                }
            });
        } else {
            // Without an internet connection nothing is started and only a message is shown.
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(getString(R.string.document_can_not_downloaded));
        }
    }

    public void mapSite() {
        // Switches only when no tab is chosen yet or the info tab is active, so tapping the maps
        // tab while it is already active does nothing.
        if (viewModel.getSelectedType()!=null&&!viewModel.getSelectedType().equals("info"))
            return;
        switchTab("maps");
    }

    public void infoSite() {
        // Switches only when no tab is chosen yet or the maps tab is active, so tapping the active
        // info tab does nothing.
        if (viewModel.getSelectedType()!=null&&!viewModel.getSelectedType().equals("maps"))
            return;

        switchTab("info");
    }

    public final void switchTab(String type) {
        // Marks the tab, closes any search, and restores the tab's last screen: the last opened
        // document first, then the last opened group, otherwise the group list. updateUI then
        // rebuilds the group grid for the tab; failures are logged with the type in the message.
        viewModel.setSelectedType(type);

        mapSite.setSelected(type.equals("maps"));
        infoSite.setSelected(type.equals("info"));
        closeSearchView();

        try {
            DbDocumentFile lastDocument = viewModel.getLastOpenedDocument();
            DbDocumentGroup lastGroup = viewModel.getLastOpenedDocumentGroup();

            if (lastDocument != null) {
                openDocumentFile(lastDocument);
            } else if (lastGroup != null) {
                showDocumentList(lastGroup, false);
            } else {
                showGroupList(false);
            }

            updateUI(type);
        } catch (Throwable e) {
            LogWrapper.e(TAG, type+"Site", e);
        }
    }
    public final void updateUI(String type) {

        // A new adapter per call binds the grid to the group list of the given type.
        groupListAdapter = new DocumentGroupAdapter(this, viewModel.getDocumentGroupsForType(type));
        groupList.setAdapter(groupListAdapter);

        documentListAdapter.notifyDataSetChanged();
    }

    public void showDocumentList(DbDocumentGroup group, boolean backButtonIsPressed) {

        // Without a group there is no file list to show, so the group list is shown instead.
        if (group == null) {

            showGroupList(backButtonIsPressed);
            return;
        }

        viewModel.setCurrentGroup(viewModel.getSelectedType(), group);
        List<DbDocumentFile> currentDocumentFileList = viewModel.getDocumentFileList(group);

        // A group with one file has no list worth showing: going forward opens that file directly,
        // and going back skips to the group list.
        if (currentDocumentFileList != null && currentDocumentFileList.size() == 1) {
            if (!backButtonIsPressed) {
                DbDocumentFile doc = currentDocumentFileList.get(0);
                openDocumentFile(doc);
                return;
            } else {
                showGroupList(backButtonIsPressed);
                return;
            }
        }

        // The state is set before the views change so backButton reads FILE_LIST from here on.
        viewModel.setCurrentState(State.FILE_LIST.name());

        documentFileContainer.setVisibility(View.GONE);
        groupList.setVisibility(View.GONE);
        documentList.setVisibility(View.VISIBLE);

        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_btn_blue));
        mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_back));

        mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
        mActionBarMenuRight.setContentDescription(getString(R.string.accessibility_cancel));
        mActionBarMenuRight.setVisibility(View.VISIBLE);
        actionBarBrowser.setVisibility(View.GONE);

        boolean hasMoreFiles = currentDocumentFileList != null && currentDocumentFileList.size() > 1;
        // Search is offered only when the group holds more than one file; the search icon comes
        // from the PDF library's resources.
        mActionBarMenuLeftRight.setVisibility(hasMoreFiles ? View.VISIBLE : View.GONE);
        mActionBarMenuLeftRight.setImageDrawable(ContextCompat.getDrawable(this, com.radaee.viewlib.R.drawable.btn_search));

        mActionBarMenuLeftRight.setOnClickListener(view -> {

            onActionBarSearchClicked();
        });

        mActionBarTitle.setText(group.name);

        List<DbDocumentFile> fileList = viewModel.getDocumentFileList(group);
        // The adapter copies the list, and the item click handler reads the group's list again on
        // each tap, so both follow the view model's list.
        documentListAdapter.setDocValues(fileList);
        viewModel.setLastOpenedDocumentGroup(viewModel.getSelectedType(),group);
        documentList.setOnItemClickListener((adapterView, view, i, l) -> {
            List<DbDocumentFile> files = viewModel.getDocumentFileList(group);
            if (files != null && i < files.size()) {
                DbDocumentFile selectedFile = files.get(i);
                openDocumentFile(selectedFile);
            }
        });

        // The search works over the files of the group shown here, so search results never come
        // from other groups.
        viewModel.setAllDocumentFiles(viewModel.getDocumentFileList(group));
    }

    public final void showGroupList(boolean backButtonIsPressed) {
        // Shows the grid of groups for the current data, or forwards or exits when there is only
        // one group. The second branch handles an empty or missing list by showing the empty grid
        // with only the cancel button.
        if (viewModel.getDocumentGroupList() != null && !viewModel.getDocumentGroupList().isEmpty()) {
            // Going back with one group and no other groups anywhere leaves the activity, since
            // the grid would hold a single entry.
            if (!viewModel.isHasMoreGroups() && backButtonIsPressed
                    && (viewModel.getDocumentGroupList().isEmpty() || viewModel.getDocumentGroupList().size() == 1)) {
                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                return;
            }
            // Going forward with exactly one group opens it directly; showDocumentList may in turn
            // open its only file. Example: one group with one file goes straight to that file.
            if (viewModel.getDocumentGroupList().size() == 1 && !backButtonIsPressed) {
                showDocumentList(viewModel.getDocumentGroupList().get(0), false);
                return;
            }
            mActionBarTitle.setText(getString(R.string.documents));

            viewModel.setCurrentState(State.GROUP_LIST.name());

            documentFileContainer.setVisibility(View.GONE);
            documentList.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);

            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
            //remove data
            viewModel.clearSearchData();
            // The search view only needs closing when search mode is on; the search data is
            // cleared either way.
            if (viewModel.isInSearchMode()) {
                closeSearchView();
            }
            mActionBarMenuLeft.setVisibility(View.VISIBLE);
            mActionBarMenuRight.setVisibility(View.INVISIBLE);
            mActionBarMenuLeftRight.setVisibility(View.GONE);
        } else {

            // No groups loaded: the empty grid is shown with only the cancel button, leaving the
            // search and right buttons as they were.
            mActionBarTitle.setText(getString(R.string.documents));

            viewModel.setCurrentState(State.GROUP_LIST.name());

            documentFileContainer.setVisibility(View.GONE);
            documentList.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
            mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
            mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
            mActionBarMenuLeft.setVisibility(View.VISIBLE);
        }
    }

    public final void showOnlineAccess(DbDocumentFile file) {
        // The streaming button appears only when the mimetype contains "pdf", since online can
        // only stream PDFs; the file is remembered for that button.
        onlineMode.setVisibility(View.VISIBLE);
        online.setVisibility(file.mimetype.contains("pdf") ? View.VISIBLE : View.GONE);
        viewModel.setLastOnlineMap(file);
    }

    public void permissions(View v) {

        // Opens the system page for this app so the user can grant the storage permission that
        // downloads need.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public void online(View v) {
        // Streams the remembered file's PDF from the server at "/files/documents/" plus id,
        // language and "/file", sending the active session id. A -3 result is retried once, so at
        // most two attempts run. Example: -3 then 0 shows the PDF after the second attempt.
        if (viewModel.getLastOnlineMap() != null) {
            int resultCode = 0;
            try {

                resetAllViews();
                if (mDocument == null)
                    mDocument = new Document();
                if (m_stream == null)
                    m_stream = new EVAPDFHttpStream();

                String url = EVApplication.mInstance.getConnection().getTasEndpoint() + "/files/documents/" + viewModel.getLastOnlineMap().id + "/" + viewModel.getMyLocal() + "/file";
                int errorCount = 0;
                resultCode = -3;
                while (resultCode == -3 && errorCount < 2) {
                    m_stream.open(url, EVApplication.mInstance.getConnection().getActiveSession().id);
                    resultCode = mDocument.OpenStream(m_stream, null);
                    // A failed attempt closes the stream and the document before the next try, so
                    // the retry starts from a clean state.
                    if (resultCode != 0) {
                        m_stream.close();
                        mDocument.Close();
                    }
                    LogWrapper.e("RET", errorCount + "");
                    errorCount++;
                }

            } catch (Throwable e) {
                resetAllViews();
                LogWrapper.e(TAG, "open route maps", e);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.document_can_not_open));
            }
            try {
                // -3 falls through to -10: both mark the file as not downloaded
                switch (resultCode) {
                    case -3:
                        LogWrapper.e(TAG, "damaged or invalid format");
                    case -10:
                        LogWrapper.e(TAG, "access denied or invalid file path");
                        viewModel.getLastOnlineMap().isDownloaded = false;
                        try {
                            docDao.update(viewModel.getLastOnlineMap());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                    case -2:
                        LogWrapper.e(TAG, "unknown encryption");
                        break;
                    case -1:
                        LogWrapper.e(TAG, "need input password");
                    case 0:
                        break;
                    default:
                        LogWrapper.e(TAG, "unknown error");
                        break;
                }
                // The online panel is hidden after any attempt; success shows the PDF and anything
                // else the can-not-open message.
                onlineMode.setVisibility(View.GONE);
                if (resultCode == 0) {
                    errorView.setVisibility(View.GONE);
                    pdfView.setVisibility(View.VISIBLE);
                    pdfView.PDFOpen(mDocument, this);
                } else {
                    resetAllViews();
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.document_can_not_open));
                }

            } catch (Throwable e) {
                LogWrapper.e(TAG, "error", e);
            }
        }
    }

    // Audio Controls Implementation
    public final String formatTime(int milliseconds) {
        // Formats milliseconds as minutes and two-digit seconds, with minutes wrapping at 60:
        // 75,000 ms gives "1:15", and 3,661,000 ms, 61 minutes and 1 second, gives "1:01".
        int seconds = (milliseconds / 1000) % 60;
        int minutes = (milliseconds / (1000 * 60)) % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    public final void setupAudioControls() {
        // The handler binds to the calling thread's looper, here the main thread, so the runnable
        // may touch the views.
        updateSeekBarHandler = new Handler();
        updateSeekBarRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPlaying) {
                    int currentPos = mediaPlayer.getCurrentPosition();
                    int totalDuration = mediaPlayer.getDuration();

                    audioSeekBar.setProgress(currentPos);
                    currentTime.setText(formatTime(currentPos));
                    totalTime.setText(formatTime(totalDuration));

                    // Re-posts itself every second only while playing; once isPlaying is false the
                    // next run ends the loop without posting again.
                    updateSeekBarHandler.postDelayed(this, 1000);
                }
            }
        };

        // Toggles play and pause and starts or stops the progress ticks with it, so the seek bar
        // moves only during playback.
        playPauseButton.setOnClickListener(v -> {
            if (mediaPlayer != null) {
                if (isPlaying) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_blue);
                    isPlaying = false;
                    updateSeekBarHandler.removeCallbacks(updateSeekBarRunnable);
                } else {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_blue);
                    isPlaying = true;
                    updateSeekBarHandler.post(updateSeekBarRunnable);
                }
            }
        });

        // Only user drags seek the player; progress set by the runnable has fromUser false and is
        // ignored here. Ticks pause while the thumb is held so they don't fight the drag, and
        // resume on release only when playing.
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                    currentTime.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateSeekBarHandler.removeCallbacks(updateSeekBarRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPlaying) {
                    updateSeekBarHandler.post(updateSeekBarRunnable);
                }
            }
        });
    }

    public final void setupVideoControls(MediaPlayer mp) {
        // Same scheme as setupAudioControls but driven by the VideoView's position and duration
        // and the isVideoPlaying flag.
        updateVideoSeekBarHandler = new Handler();
        updateVideoSeekBarRunnable = new Runnable() {
            @Override
            public void run() {
                if (videoView != null && isVideoPlaying) {
                    int currentPos = videoView.getCurrentPosition();
                    int totalDuration = videoView.getDuration();

                    videoSeekBar.setProgress(currentPos);
                    videoCurrentTime.setText(formatTime(currentPos));
                    videoTotalTime.setText(formatTime(totalDuration));

                    updateVideoSeekBarHandler.postDelayed(this, 1000);
                }
            }
        };

        videoPlayPauseButton.setOnClickListener(v -> {
            if (videoView != null) {
                if (isVideoPlaying) {
                    videoView.pause();
                    videoPlayPauseButton.setImageResource(R.drawable.ic_play_blue);
                    isVideoPlaying = false;
                    updateVideoSeekBarHandler.removeCallbacks(updateVideoSeekBarRunnable);
                } else {
                    videoView.start();
                    videoPlayPauseButton.setImageResource(R.drawable.ic_pause_blue);
                    isVideoPlaying = true;
                    updateVideoSeekBarHandler.post(updateVideoSeekBarRunnable);
                }
            }
        });

        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && videoView != null) {
                    videoView.seekTo(progress);
                    videoCurrentTime.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateVideoSeekBarHandler.removeCallbacks(updateVideoSeekBarRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isVideoPlaying) {
                    updateVideoSeekBarHandler.post(updateVideoSeekBarRunnable);
                }
            }
        });
    }

    public final void resetAllViews() {
        // Central teardown that every viewer starts from: the PDF view is closed before its
        // document and stream, the video is stopped, the web view is stopped and loaded with
        // about:blank so the old page stops running, and the audio player is stopped if playing
        // and released. All view fields except pdfView must be non-null here.
        if (pdfView != null) {
            pdfView.setVisibility(View.GONE);
            pdfView.PDFClose();
        }
        if (mDocument != null) {
            mDocument.Close();
        }
        if (m_stream != null) {
            m_stream.close();
        }
        imageView.setVisibility(View.GONE);
        imageView.setImageBitmap(null);
        imageActionsContainer.setVisibility(View.GONE);
        browserImageButton.setVisibility(View.GONE);
        pdfActionsContainer.setVisibility(View.GONE);
        browserPdfButton.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        videoView.stopPlayback();
        webView.setVisibility(View.GONE);
        webView.stopLoading();
        // Loading about:blank replaces the page, which also ends any media or scripts still
        // running in it.
        webView.loadUrl("about:blank");
        actionBarBrowser.setVisibility(View.GONE);
        webActionsContainer.setVisibility(View.GONE);
        videoActionsContainer.setVisibility(View.GONE);
        videoTimelineContainer.setVisibility(View.GONE);

        if (updateVideoSeekBarHandler != null) {
            updateVideoSeekBarHandler.removeCallbacks(updateVideoSeekBarRunnable);
        }
        isVideoPlaying = false;
        audioContainer.setVisibility(View.GONE);
        // stop() is called only while playing, but release() always runs, and the field is nulled
        // so later code sees no player.
        if (mediaPlayer != null) {
            if (isPlaying) {
                mediaPlayer.stop();
                isPlaying = false;
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (updateSeekBarHandler != null) {
            updateSeekBarHandler.removeCallbacks(updateSeekBarRunnable);
        }
        onlineMode.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    public final void downloadImageToGallery() {
        // Saves the bitmap shown on screen, not the original file, so a downsampled image is saved
        // at its decoded size: a 4000 by 3000 source shown at sample size 2 is saved at 2000 by
        // 1500.
        try {
            if (imageView.getDrawable() != null) {
                // The cast assumes the drawable came from setImageBitmap in openImageFile, which
                // wraps the bitmap in a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                if (bitmap != null) {
                    DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
                    String fileName = currentFile != null ? currentFile.name + ".jpg" : "image.jpg";

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    // RELATIVE_PATH places the image in an app subfolder of Pictures; this column
                    // exists from Android 10 on.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/EVALARM");

                    ContentResolver resolver = getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    if (uri != null) {
                        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w")) {
                            if (pfd != null) {
                                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                                // Re-encoded as JPEG at quality 90 whatever the source format was,
                                // matching the ".jpg" name and the image/jpeg type above.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                Toast.makeText(this, getString(R.string.download) + " " + getString(R.string.done),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error downloading image", e);
            Toast.makeText(this, "Error downloading image", Toast.LENGTH_SHORT).show();
        }
    }

    public final void printImage() {
        // Prints the shown bitmap as a one-page document; the page is sized to the bitmap's pixel
        // size and the bitmap is drawn at its top-left corner.
        try {
            if (imageView.getDrawable() != null) {
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                if (bitmap != null) {
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    if (printManager != null) {
                        DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
                        String jobName = currentFile != null ? currentFile.name : "document";

                        printManager.print(jobName, new PrintDocumentAdapter() {
                            @Override
                            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                                 Bundle extras) {
                                if (cancellationSignal.isCanceled()) {
                                    callback.onLayoutCancelled();
                                    return;
                                }
                                // One page with the photo content type; the layout is reported as
                                // changed on each call.
                                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                                        .setPageCount(1).build();
                                callback.onLayoutFinished(info, true);
                            }

                            @Override
                            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                                if (cancellationSignal.isCanceled()) {
                                    callback.onWriteCancelled();
                                    return;
                                }
                                try {
                                    PdfDocument document = new PdfDocument();
                                    // Page size is taken from the bitmap's width and height, so
                                    // the drawing fills the page exactly.
                                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                                            bitmap.getWidth(), bitmap.getHeight(), 1).create();
                                    PdfDocument.Page page = document.startPage(pageInfo);
                                    page.getCanvas().drawBitmap(bitmap, 0, 0, null);
                                    document.finishPage(page);
                                    document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                                    document.close();
                                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                                } catch (Exception e) {
                                    LogWrapper.e(TAG, "Error printing image", e);
                                    callback.onWriteFailed("Error printing image");
                                }
                            }
                        }, null);
                    }
                }
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error printing image", e);
            Toast.makeText(this, "Error printing image", Toast.LENGTH_SHORT).show();
        }
    }

    // ===== PDF DOWNLOAD AND PRINT METHODS =====
    public final void printPdf() {
        // Print path: fetches a fresh copy of the current file and hands it to printPdfFromFile.
        try {
            DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
            if (currentFile != null) {
                downloadUnencryptedPdfForPrint(currentFile, true);
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error initiating PDF print", e);
            Toast.makeText(this, "Error initiating PDF print", Toast.LENGTH_SHORT).show();
        }
    }

    public final void downloadPdf() {
        // Download path: fetches a fresh copy of the current file and hands it to copyToDownloads.
        try {
            DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
            if (currentFile != null) {
                downloadUnencryptedPdfForPrint(currentFile, false);
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error initiating PDF download", e);
            Toast.makeText(this, "Error initiating PDF download", Toast.LENGTH_SHORT).show();
        }
    }

    public final void downloadUnencryptedPdfForPrint(DbDocumentFile documentFile, boolean isForPrint) {
        // A progress dialog that cannot be cancelled blocks the screen while the PDF is fetched in
        // the background; onPostExecute on the main thread dismisses it and then prints or saves
        // the temp file, or shows a toast when no file came back.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(isForPrint ? "Preparing for print..." : "Preparing for download...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new AsyncTask<Void, Void, File>() {
            @Override
            public File doInBackground(Void... params) {
                try {
                    String local = MapsController.getDocumentFileLanguage(documentFile);
                    viewModel.setMyLocal(local);
                    // The URL is the endpoint plus a formatted resource with the id and language,
                    // then "file". The language is stored in the view model as well.
                    String urlString = EVApplication.mInstance.getConnection().getTasEndpoint() +
                            String.format(getString(R.string.download_url_document_files), documentFile.id, local) +
                            "file";

                    java.net.URL url = new java.net.URL(urlString);
                    // The cast requires an https endpoint; any other scheme throws
                    // ClassCastException, caught below, which ends in a null result and the error
                    // toast.
                    javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection) url.openConnection();
                    try {
                        connection.setRequestProperty("Content-Type", "application/pdf; charset=UTF-8");
                        connection.setRequestProperty("X-EVALARM-API-SESSION", EVApplication.mInstance.getConnection().getActiveSession().id);
                    } catch (Throwable ex) {
                        LogWrapper.e(TAG, "addSessionHeader", ex);
                    }
                    connection.connect();
                    int resultCode = connection.getResponseCode();

                    // Anything other than 200 gives no file, so the toast is shown instead of a
                    // print or save.
                    if (resultCode != 200) {
                        LogWrapper.e(TAG, urlString + " resultCode:" + resultCode);
                        connection.disconnect();
                        return null;
                    }

                    File tempFile;
                    if (isForPrint) {
                        tempFile = File.createTempFile("print_temp", ".pdf", getCacheDir());
                    } else {
                        tempFile = File.createTempFile("download_temp", ".pdf", getCacheDir());
                    }
                    // Streams the body into the temp file in 4 KB chunks; the try-with-resources
                    // closes both streams and the finally block disconnects even when copying
                    // fails.
                    try (java.io.InputStream inputStream = connection.getInputStream();
                         java.io.FileOutputStream outputStream = new java.io.FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    return tempFile;

                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error downloading unencrypted PDF", e);
                    return null;
                }
            }

            @Override
            public void onPostExecute(File tempFile) {
                progressDialog.dismiss();
                if (tempFile != null && tempFile.exists()) {
                    if (isForPrint) {
                        printPdfFromFile(tempFile, documentFile.name);
                    } else {
                        copyToDownloads(tempFile, documentFile.name);
                    }
                } else {
                    Toast.makeText(DocumentGroupActivity.this,
                            isForPrint ? "Error preparing PDF for print" : "Error preparing PDF for download",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public final void printPdfFromFile(File pdfFile, String jobName) {
        // Hands the PDF bytes unchanged to the print framework; the page count is reported as
        // unknown, so the print system works it out from the data.
        try {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (printManager != null) {
                printManager.print(jobName, new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                         Bundle extras) {
                        if (cancellationSignal.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
                        callback.onLayoutFinished(info, true);
                    }

                    @Override
                    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
                        java.io.InputStream inputStream = null;
                        java.io.OutputStream outputStream = null;
                        try {
                            if (cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                return;
                            }
                            // Copies the whole file on each write call, whatever page ranges are
                            // asked for, and reports all pages written.
                            inputStream = new java.io.FileInputStream(pdfFile);
                            outputStream = new java.io.FileOutputStream(destination.getFileDescriptor());
                            byte[] buffer = new byte[4096];
                            int bytesRead;

                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (Exception e) {
                            LogWrapper.e(TAG, "Error printing PDF", e);
                            callback.onWriteFailed("Error printing PDF");
                        } finally {
                            try {
                                if (inputStream != null) inputStream.close();
                                if (outputStream != null) outputStream.close();
                            } catch (java.io.IOException e) {
                                LogWrapper.e(TAG, "IOException printing PDF", e);
                            }
                        }

                    }
                }, null);
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error printing PDF", e);
            Toast.makeText(this, "Error printing PDF", Toast.LENGTH_SHORT).show();
            // When starting the print job throws, the temporary file is deleted here.
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
        }
    }

    public final void copyToDownloads(File tempFile, String documentName) {
        // Saves the temp PDF as the document name plus ".pdf" into an app subfolder of Downloads.
        // The Downloads collection exists only from Android 10 on; below that the URI stays null
        // and nothing is written. The temp file is deleted in the finally block in every case.
        try {
            String fileName = documentName + ".pdf";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/EVALARM");

            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }

            if (uri != null) {
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w")) {
                    try (java.io.FileInputStream fis = new java.io.FileInputStream(tempFile)) {
                        if (pfd != null) {
                            java.io.FileOutputStream fos = new java.io.FileOutputStream(pfd.getFileDescriptor());
                            byte[] buffer = new byte[4096];
                            int bytesRead;

                            while ((bytesRead = fis.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }
                            fos.close();

                            Toast.makeText(this, getString(R.string.download) + " " + getString(R.string.done),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error downloading PDF", e);
        } finally {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * PDF view callbacks with no action in this activity; OnPDFDoubleTapped returns false so the
     * view keeps its own double-tap handling.
     */
    @Override
    public void OnPDFPageModified(int pageno) {
    }

    @Override
    public void OnPDFSearchFinished(boolean found) {
    }

    @Override
    public void OnPDFPageRendered(ILayoutView.IVPage page) {
    }

    @Override
    public void OnPDFPageChanged(int pageno) {
    }

    @Override
    public void OnPDFBlankTapped(int pageno) {
    }

    @Override
    public void OnPDFLongPressed(int pageno, float x, float y) {
    }

    @Override
    public boolean OnPDFDoubleTapped(int pageno, float x, float y) {
        return false;
    }

    @Override
    public void OnPDFAnnotTapped(int pageno, Page.Annotation annot) {
        // Tapping an annotation runs the annotation's own action in the PDF view, for example
        // following a link.
        pdfView.PDFPerformAnnot();
    }

    @Override
    public void OnPDFSelectEnd(String text) {
    }

    @Override
    public void OnPDFZoomStart() {

    }

    @Override
    public void OnPDFZoomEnd() {

    }

    @Override
    public void OnPDFOpenURI(String uri) {

    }

    @Override
    public void OnPDFOpenJS(String js) {

    }

    @Override
    public void OnPDFOpenMovie(String path) {

    }

    @Override
    public void OnPDFOpenSound(int[] paras, String path) {

    }

    @Override
    public void OnPDFOpenAttachment(String path) {

    }

    @Override
    public void OnPDFOpen3D(String path) {

    }

    @Override
    public void OnPDFOpenRendition(String path) {

    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, ILayoutView.IVPage pg_info) {

    }

    public class ListArrayAdapter extends BaseAdapter {

        public final Context context;
        public final ArrayList values;

        public void setDocValues(List<DbDocumentFile> values) {
            // Copies the elements into its own list, so later changes to the caller's list appear
            // only after the next call; null or empty input leaves the adapter empty.
            this.values.clear();

            if (values != null && !values.isEmpty()) {
                this.values.addAll(values);
            }

            notifyDataSetChanged();
        }

        public ListArrayAdapter(Context context) {
            this.context = context;
            this.values = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocumentFileCell cell;
            // Reuses the recycled row when it is already a DocumentFileCell, and builds a new one
            // otherwise.
            if (convertView instanceof DocumentFileCell) {
                cell = (DocumentFileCell) convertView;
            } else {
                cell = DocumentFileCell_.build(context);
            }
            cell.setData(((DbDocumentFile) getItem(position)));
            return cell;
        }

    }

    /**
     * Shared by loaders 1 and 2. onStartLoading runs on the main thread and empties the type's
     * group list so a restart does not add groups twice; loadInBackground then refills it from the
     * database.
     */
    public final LoaderManager.LoaderCallbacks<Void> initialLoaderCallback = new LoaderManager.LoaderCallbacks<Void>() {
        @NonNull
        @Override
        public Loader<Void> onCreateLoader(int id, @Nullable Bundle args) {
            return new AsyncTaskLoader<Void>(DocumentGroupActivity.this) {

                @Override
                public void onStartLoading() {
                    super.onStartLoading();
                    // The args bundle comes from onCreate; without the key the type defaults to
                    // "info".
                    String type = args.getString(ARG_GROUP_TYPE, "info");
                    List<DbDocumentGroup> currentGroupList = viewModel.getDocumentGroupsForType(type);

                    if (currentGroupList != null) {
                        currentGroupList.clear();
                    }
                    forceLoad();
                }

                @Nullable
                @Override
                public Void loadInBackground() {
                    String type = args.getString(ARG_GROUP_TYPE, "info");
                    try {
                        // Groups of this type ordered by sort_key descending, then by name
                        // ignoring case.
                        List<DbDocumentGroup> groupList = mHelper.getDao(DbDocumentGroup.class).queryBuilder()
                                .orderBy("sort_key", false).orderByRaw("name COLLATE NOCASE")
                                .where()
                                .eq("group_type", type)
                                .query();
                        if (groupList != null && !groupList.isEmpty()) {
                            // All local file rows are read once and matched in memory against each
                            // group's id list.
                            List<DbDocumentFile> localDocumentFileList = mHelper.getDao(DbDocumentFile.class).queryBuilder().query();

                            for (DbDocumentGroup documentGroup : groupList) {

                                List<DbDocumentFile> docFiles = new ArrayList<>();
                                String[] documentIds = new String[0];

                                if (documentGroup.documentIds != null && documentGroup.documentIds.length > 0) {
                                    documentIds = documentGroup.documentIds;
                                }

                                // Each listed id collects every local row with the same id; ids
                                // with no local row are fetched from the web service one by one on
                                // this background thread.
                                for (String id : documentIds) {
                                    boolean foundLocal = false;
                                    for (DbDocumentFile localDoc : localDocumentFileList) {
                                        if (id.equals(localDoc.id)) {
                                            docFiles.add(localDoc);
                                            foundLocal = true;
                                        }
                                    }

                                    if (!foundLocal) {

                                        try {
                                            NetDocumentObject tasFile = WebServicesFactory.getInstance().getWsTas().getDocumentById(id);
                                            if (tasFile != null && tasFile.document != null) {
                                                DbDocumentFile documentFile = ModelConverter.getNotLocalizableInstance().fromNetworkObject(tasFile.document);
                                                // The fetched file is saved locally, so the next
                                                // load finds it without a network call.
                                                mHelper.createOrUpdateEntityForId(DbDocumentFile.class, documentFile);
                                                docFiles.add(documentFile);
                                            }
                                        } catch (Throwable e) {
                                            LogWrapper.e(TAG, "getDocuments", e);
                                        }
                                    }
                                }

                                // Groups whose files could not be resolved at all are left out of
                                // the tab. Files sort by sortKey descending, ties by name
                                // ascending, case-sensitive: keys 5, 5 and 2 with names "b", "a"
                                // and "x" give a, b, x.
                                if (!docFiles.isEmpty()) {
                                    docFiles.sort((o1, o2) -> {
                                        if (o1.sortKey > o2.sortKey)
                                            return -1;
                                        if (o1.sortKey == o2.sortKey)
                                            return o1.name.compareTo(o2.name);
                                        return 1;
                                    });

                                    // The group and its sorted files are both stored in the view
                                    // model, so the list screens and the search read the same
                                    // data.
                                    viewModel.getDocumentGroupsForType(type).add(documentGroup);

                                    viewModel.setDocumentFilesForGroup(type, documentGroup, docFiles);

                                    // Check if we have more files
                                    if (!viewModel.isHasMoreFiles() && docFiles.size() > 1) {
                                        viewModel.setHasMoreFiles(true);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "sql", e);
                    }
                    return null;
                }
            };
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Void> loader, Void data) {
            // Destroying the finished loader keeps it from delivering again, for example after the
            // activity restarts.
            LoaderManager.getInstance(DocumentGroupActivity.this).destroyLoader(loader.getId());

            // Check if the group list holds more than one group
            boolean hasMoreAcrossTypes = false;
            hasMoreAcrossTypes = viewModel.getDocumentGroupList().size() > 1;

            // More than one group is what lets openDocumentFile offer a back button instead of
            // only cancel.
            viewModel.setHasMoreGroups(hasMoreAcrossTypes);
            updateUI(viewModel.getSelectedType());
        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {
        }
    };
    /**
     * Navigation level stored in the view model by name; backButton parses it back with valueOf.
     */
    public enum State {
        GROUP_LIST, FILE_LIST, FILE
    }

    public final void openVideoInApp(String url) {
        // Streams a remote video in the VideoView with the same controls as local files; an https
        // scheme is added when missing. Errors while setting up or while playing hand the URL to
        // an external player instead of showing a message.
        try {
            // Ensure URL has proper protocol
            String playUrl = url;
            if (!playUrl.startsWith("http://") && !playUrl.startsWith("https://")) {
                playUrl = "https://" + playUrl;
            }

            resetAllViews();
            videoView.setVisibility(View.VISIBLE);
            videoTimelineContainer.setVisibility(View.VISIBLE);

            DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
            if (currentFile != null && "url".equals(currentFile.documentType)) {
                downloadVideoButton.setVisibility(View.GONE);
                browserVideoButton.setVisibility(View.VISIBLE);
            } else if (currentFile != null && "file".equals(currentFile.documentType)) {
                downloadVideoButton.setVisibility(View.VISIBLE);
                browserVideoButton.setVisibility(View.GONE);
            } else {
                downloadVideoButton.setVisibility(View.VISIBLE);
                browserVideoButton.setVisibility(View.VISIBLE);
            }

            videoView.setOnCompletionListener(mp -> {
                isVideoPlaying = false;
                videoPlayPauseButton.setImageResource(R.drawable.ic_play_blue);
                if (updateVideoSeekBarHandler != null) {
                    updateVideoSeekBarHandler.removeCallbacks(updateVideoSeekBarRunnable);
                }
                videoSeekBar.setProgress(0);
                videoCurrentTime.setText("0:00");
            });

            String finalPlayUrl = playUrl;
            // The URL is copied into a final local so the lambda can capture it.
            videoView.setOnErrorListener((mp, what, extra) -> {
                LogWrapper.e(TAG, "Video error: what=" + what + ", extra=" + extra);
                openVideoWithExternalPlayer(finalPlayUrl);
                return true;
            });

            videoView.setOnPreparedListener(mp -> {
                setupVideoControls(mp);
                videoSeekBar.setMax(mp.getDuration());
                videoTotalTime.setText(formatTime(mp.getDuration()));
                videoCurrentTime.setText("0:00");
                videoPlayPauseButton.setImageResource(R.drawable.ic_play_blue);
                isVideoPlaying = false;
            });

            Uri videoUri = Uri.parse(playUrl);
            videoView.setVideoURI(videoUri);

        } catch (Exception e) {
            LogWrapper.e(TAG, "Error opening video in app", e);
            openVideoWithExternalPlayer(url);
        }
    }

    public final boolean isDirectVideoUrl(String url) {
        // Matches only URLs that end in one of the listed extensions, ignoring case: "clip.MP4"
        // matches, while "clip.mp4?x=1" does not and goes on to the PDF check and then the
        // WebView.
        if (url == null) return false;

        String lowercaseUrl = url.toLowerCase();
        return lowercaseUrl.endsWith(".mp4") ||
                lowercaseUrl.endsWith(".avi") ||
                lowercaseUrl.endsWith(".mov") ||
                lowercaseUrl.endsWith(".3gp") ||
                lowercaseUrl.endsWith(".mkv") ||
                lowercaseUrl.endsWith(".webm") ||
                lowercaseUrl.endsWith(".flv") ||
                lowercaseUrl.endsWith(".wmv");
    }

    public final void optimizeWebViewContent(WebView view, String url) {
        // Runs the layout script right after the page finishes, then the video script 3000 ms
        // later so elements added by the page's own scripts in that time are included.
        optimizeRegularWebPage(view);

        // Run the video enhancements once more after dynamic content had time to load
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                enhanceVideoSupport(view);
            }
        }, 3000);
    }

    public final void optimizeRegularWebPage(WebView view) {
        // Injected script that sets or overwrites the viewport meta tag, makes videos and video
        // iframes fill the width with controls and fullscreen allowed, and appends a stylesheet
        // for images, tables and preformatted text. Each page load adds one more stylesheet.
        String javascript = "(function() { console.log('Optimizing regular web page for mobile...'); " +
                "/* Add viewport meta tag if missing */ var viewport = document.querySelector('meta[name=\"viewport\"]'); " +
                "if (!viewport) {   viewport = document.createElement('meta');   viewport.name = 'viewport';   viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=5.0, user-scalable=yes';   document.head.appendChild(viewport);   console.log('Added viewport meta tag'); } " +
                "else {   viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=5.0, user-scalable=yes';   console.log('Updated existing viewport meta tag'); } " +
                "/* Optimize videos */ var videos = document.querySelectorAll('video'); " +
                "videos.forEach(function(video, index) {   console.log('Optimizing video ' + (index + 1) + ' of ' + videos.length);   video.style.width = '100%';   video.style.height = 'auto';   video.style.maxHeight = '100vh';   video.style.maxWidth = '100%';   video.controls = true;   video.playsInline = true;   video.setAttribute('webkit-playsinline', 'true');   video.setAttribute('playsinline', 'true');     " +
                "/* Enable fullscreen capability */   video.setAttribute('allowfullscreen', 'true');   video.setAttribute('webkitallowfullscreen', 'true');   video.setAttribute('mozallowfullscreen', 'true');     " +
                "/* Prevent video from breaking layout */   video.style.objectFit = 'contain';   video.style.display = 'block'; }); " +
                "/* Optimize iframes (YouTube, Vimeo, etc.) */ var iframes = document.querySelectorAll('iframe'); " +
                "iframes.forEach(function(iframe, index) {   console.log('Optimizing iframe ' + (index + 1) + ' of ' + iframes.length);   iframe.style.maxWidth = '100%';   iframe.style.border = 'none';   iframe.style.display = 'block';     " +
                "/* For video iframes, maintain aspect ratio */   var src = iframe.src || '';   if (src.includes('youtube') || src.includes('vimeo') || src.includes('video')) {     iframe.style.width = '100%';     iframe.style.height = 'auto';     iframe.style.aspectRatio = '16/9';     iframe.setAttribute('allowfullscreen', 'true');     iframe.setAttribute('webkitallowfullscreen', 'true');     iframe.setAttribute('mozallowfullscreen', 'true');   } }); " +
                "/* Fix common mobile layout issues */ var body = document.body; if (body) {   body.style.overflowX = 'hidden';   body.style.wordWrap = 'break-word';   body.style.webkitTextSizeAdjust = '100%'; } " +
                "/* Add responsive styles */ var style = document.createElement('style'); style.textContent = `  * { box-sizing: border-box; }   img { max-width: 100%; height: auto; }   table { width: 100%; overflow-x: auto; display: block; white-space: nowrap; }   pre { white-space: pre-wrap; word-wrap: break-word; overflow-x: auto; } `; document.head.appendChild(style); " +
                "console.log('Web page optimization completed'); return 'webpage_optimized_enhanced'; })();";

        // evaluateJavascript delivers the script's return value as a JSON string, which is only
        // logged.
        view.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                LogWrapper.d(TAG, "Web page optimization result: " + result);
            }
        });
    }

    public final void enhanceVideoSupport(WebView view) {
        // Injected script that adds error and loading listeners to videos, with the error listener
        // reloading the video after one second, widens iframe sandbox flags, sets a referrer
        // policy, and switches http iframe sources to https.
        String enhanceVideoScript = "(function() { console.log('Enhancing video support...'); " +
                "/* Find all video elements (including dynamically loaded ones) */ var videos = document.querySelectorAll('video'); var iframes = document.querySelectorAll('iframe[src*=\"youtube\"], iframe[src*=\"vimeo\"], iframe[src*=\"video\"]'); " +
                "/* Enhanced video element support */ videos.forEach(function(video, index) {   console.log('Enhancing HTML5 video ' + (index + 1));     " +
                "/* Add error handling */   video.addEventListener('error', function(e) {     console.error('Video error:', e);     /* Try to reload the video */     setTimeout(function() {       video.load();     }, 1000);   });     " +
                "/* Add loading state handling */   video.addEventListener('loadstart', function() {     console.log('Video loading started');   });     video.addEventListener('canplay', function() {     console.log('Video can start playing');   });     " +
                "/* Ensure video is properly configured for mobile */   video.setAttribute('preload', 'metadata');   video.setAttribute('controlsList', 'nodownload');     " +
                "/* Try to force browser to recognize mobile video capabilities */   if (video.canPlayType) {     var mp4Support = video.canPlayType('video/mp4');     var webmSupport = video.canPlayType('video/webm');     console.log('Video format support - MP4:', mp4Support, 'WebM:', webmSupport);   } }); " +
                "/* Enhanced iframe video support */ iframes.forEach(function(iframe, index) {   console.log('Enhancing video iframe ' + (index + 1));     " +
                "/* Ensure proper sandbox permissions for video */   var sandbox = iframe.getAttribute('sandbox');   if (sandbox) {     if (!sandbox.includes('allow-scripts')) iframe.setAttribute('sandbox', sandbox + ' allow-scripts');     if (!sandbox.includes('allow-same-origin')) iframe.setAttribute('sandbox', sandbox + ' allow-same-origin');     if (!sandbox.includes('allow-presentation')) iframe.setAttribute('sandbox', sandbox + ' allow-presentation');   }     " +
                "/* Add referrer policy for better compatibility */   iframe.setAttribute('referrerpolicy', 'no-referrer-when-downgrade');     " +
                "/* Force HTTPS for embedded videos */   var src = iframe.src;   if (src && src.startsWith('http://')) {     iframe.src = src.replace('http://', 'https://');     console.log('Upgraded iframe to HTTPS:', iframe.src);   } }); " +
                "/* Add touch event support for better mobile interaction */ document.addEventListener('touchstart', function(e) {   /* Enable touch events for video controls */ }, { passive: true }); " +
                "/* Check for media query support and adjust accordingly */ if (window.matchMedia) {   var mobileQuery = window.matchMedia('(max-width: 768px)');   if (mobileQuery.matches) {     console.log('Mobile viewport detected, applying mobile-specific video optimizations');     videos.forEach(function(video) {       video.style.transform = 'translateZ(0)'; /* Force hardware acceleration */       video.style.webkitTransform = 'translateZ(0)';     });   } } " +
                "console.log('Video support enhancement completed - processed ' + videos.length + ' videos and ' + iframes.length + ' video iframes'); return 'video_support_enhanced'; })();";

        view.evaluateJavascript(enhanceVideoScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                LogWrapper.d(TAG, "Video support enhancement result: " + result);
            }
        });
    }

    public final void loadPdfDirectly(String url) {
        // Tries the built-in PDF viewer first and falls back to loading the URL in the WebView
        // when it returns false; the fallback uses the same settings as openUrlDocument except the
        // display, media and window extras.
        try {
            // Ensure URL has proper protocol
            String pdfUrl = url;
            if (!pdfUrl.startsWith("http://") && !pdfUrl.startsWith("https://")) {
                pdfUrl = "https://" + pdfUrl;
            }

            LogWrapper.d(TAG, "Loading PDF directly with integrated viewer: " + pdfUrl);

            // Try to open PDF with integrated viewer first
            boolean opened = openPdfWithIntegratedViewer(pdfUrl);

            if (!opened) {
                // Fallback to WebView if PDF viewer fails
                LogWrapper.d(TAG, "Falling back to WebView for PDF: " + pdfUrl);
                resetAllViews();
                webView.setVisibility(View.VISIBLE);
                webActionsContainer.setVisibility(View.VISIBLE);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        LogWrapper.d(TAG, "PDF page finished loading");
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        LogWrapper.e(TAG, "PDF loading error: " + errorCode + " - " + description);
                    }
                });

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setAllowFileAccess(false);
                webSettings.setAllowContentAccess(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setBlockNetworkImage(false);
                webSettings.setBlockNetworkLoads(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webSettings.setDatabaseEnabled(true);
                webSettings.setSupportMultipleWindows(false);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

                webView.loadUrl(pdfUrl);
            }

        } catch (Exception e) {
            LogWrapper.e(TAG, "Error loading PDF directly", e);
            showError("Error loading PDF: " + e.getMessage());
        }
    }

    public final boolean openPdfWithIntegratedViewer(String url) {
        // Streams a PDF from a URL into the built-in viewer and returns whether it is shown. Each
        // round tries without a session first and, on failure, again with the session id when the
        // URL's host equals the server endpoint's host, so the session goes only to that host.
        // Rounds repeat only while the result is -3, at most two, so up to four opens.
        try {
            resetAllViews();

            // Create the document and stream if not already done
            if (mDocument == null) {
                mDocument = new Document();
            }
            if (m_stream == null) {
                m_stream = new EVAPDFHttpStream();
            }

            LogWrapper.d(TAG, "Opening PDF URL with integrated viewer: " + url);

            // Open PDF stream
            int resultCode = -3;
            int errorCount = 0;

            while (resultCode == -3 && errorCount < 2) {
                m_stream.open(url, null); // Try without session first
                resultCode = mDocument.OpenStream(m_stream, null);

                // A failed open closes the stream and document before the next try so both start
                // clean.
                if (resultCode != 0) {
                    m_stream.close();
                    mDocument.Close();

                    // Try with session if available
                    if (EVApplication.mInstance.getConnection() != null &&
                            EVApplication.mInstance.getConnection().getActiveSession() != null &&
                            TextUtils.equals(Uri.parse(url).getHost(),
                                    Uri.parse(EVApplication.mInstance.getConnection().getTasEndpoint()).getHost())) {
                        LogWrapper.d(TAG, "Retrying PDF URL with session ID");
                        m_stream.open(url, EVApplication.mInstance.getConnection().getActiveSession().id);
                        resultCode = mDocument.OpenStream(m_stream, null);
                        if (resultCode != 0) {
                            m_stream.close();
                            mDocument.Close();
                        }
                    }
                }
                LogWrapper.d(TAG, "PDF open attempt " + errorCount + ", result: " + resultCode);
                errorCount++;
            }

            // Check result
            switch (resultCode) {
                // Only -1 and -2 show the error message here; the other failures return false
                // quietly so the caller can fall back.
                case -10:
                    LogWrapper.e(TAG, "PDF access denied or invalid file path");
                    return false;
                case -3:
                    LogWrapper.e(TAG, "PDF damaged or invalid format");
                    return false;
                case -2:
                    LogWrapper.e(TAG, "PDF has unknown encryption");
                    showError(getString(R.string.document_can_not_open));
                    return false;
                case -1:
                    LogWrapper.e(TAG, "PDF needs input password");
                    showError(getString(R.string.document_can_not_open));
                    return false;
                // URL PDFs cannot be downloaded from here, so only the browser button is shown.
                case 0:
                    // PDF opened successfully
                    LogWrapper.d(TAG, "PDF opened successfully with integrated viewer");
                    errorView.setVisibility(View.GONE);
                    pdfView.setVisibility(View.VISIBLE);
                    pdfActionsContainer.setVisibility(View.VISIBLE);
                    // Hide download button for URL PDFs, show browser button
                    if (downloadPdfButton != null) {
                        downloadPdfButton.setVisibility(View.GONE);
                    }
                    if (browserPdfButton != null) {
                        browserPdfButton.setVisibility(View.VISIBLE);
                    }
                    pdfView.PDFOpen(mDocument, this);
                    return true;
                default:
                    LogWrapper.e(TAG, "PDF unknown error: " + resultCode);
                    return false;
            }

        } catch (Throwable e) {
            LogWrapper.e(TAG, "Error opening PDF with integrated viewer", e);
            // On an exception the stream and document are closed so the next open starts clean;
            // cleanup errors are only logged.
            try {
                if (m_stream != null) {
                    m_stream.close();
                }
                if (mDocument != null) {
                    mDocument.Close();
                }
            } catch (Throwable ex) {
                LogWrapper.e(TAG, "Error during cleanup", ex);
            }
            return false;
        }
    }

    public final boolean isPdfUrl(String url) {
        // True when ".pdf" ends the lower-cased URL or is followed by "?", "#" or "&":
        // "a.pdf?dl=1" matches, while "a.pdf/view" does not.
        if (url == null) return false;

        String lowercaseUrl = url.toLowerCase();
        return lowercaseUrl.endsWith(".pdf") ||
                lowercaseUrl.contains(".pdf?") ||
                lowercaseUrl.contains(".pdf#") ||
                lowercaseUrl.contains(".pdf&");
    }

    public final void openVideoWithExternalPlayer(String url) {
        // Hands the URL to any app that handles video, or else to a plain view intent such as a
        // browser; when starting either throws, the error view explains and the action bar browser
        // button is shown.
        try {
            // Ensure URL has proper protocol
            String videoUrl = url;
            if (!videoUrl.startsWith("http://") && !videoUrl.startsWith("https://")) {
                videoUrl = "https://" + videoUrl;
            }

            // Try to open with external video player app
            Intent videoIntent = new Intent(Intent.ACTION_VIEW);
            videoIntent.setDataAndType(Uri.parse(videoUrl), "video/*");
            videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // resolveActivity returns null when no app claims video for this URI, which leads to
            // the plain view intent.
            if (videoIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(videoIntent);
                Toast.makeText(this, "Opening video in external player", Toast.LENGTH_SHORT).show();
            } else {
                // If no video app available, open in browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                startActivity(browserIntent);
                Toast.makeText(this, "Opening video in browser", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            LogWrapper.e(TAG, "Error opening video with external player", ex);

            // Final fallback - show error with URL action
            resetAllViews();
            errorView.setVisibility(View.VISIBLE);
            errorView.setText("Video cannot be played. Please use the browser button to open in external browser.");
            actionBarBrowser.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Video playback failed. Use browser button.", Toast.LENGTH_LONG).show();
        }
    }

    public final void downloadVideo() {
        // Saves the record's stored bytes into an app subfolder of Downloads, so it works only for
        // files kept in the database; URL videos have no bytes and get a toast.
        try {
            DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
            if (currentFile != null && currentFile.fileData != null && currentFile.fileData.length > 0) {
                String fileName = currentFile.name;

                // Ensure proper extension
                if (!fileName.toLowerCase().endsWith(".mp4") &&
                        !fileName.toLowerCase().endsWith(".avi") &&
                        !fileName.toLowerCase().endsWith(".mov") &&
                        !fileName.toLowerCase().endsWith(".3gp")) {

                    // An extension is added unless the name already ends in one of four; the
                    // mimetype picks it, with ".mp4" for unknown or missing types. Example:
                    // "Intro" with video/3gpp becomes "Intro.3gp".
                    if (currentFile.mimetype != null) {
                        switch (currentFile.mimetype) {
                            case "video/mp4":
                                fileName += ".mp4";
                                break;
                            case "video/avi":
                                fileName += ".avi";
                                break;
                            case "video/mov":
                                fileName += ".mov";
                                break;
                            case "video/3gpp":
                                fileName += ".3gp";
                                break;
                            default:
                                fileName += ".mp4"; // Default fallback
                                break;
                        }
                    } else {
                        fileName += ".mp4"; // Default
                    }
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        currentFile.mimetype != null ? currentFile.mimetype : "video/mp4");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/EVALARM");

                ContentResolver resolver = getContentResolver();
                Uri uri = null;
                // The Downloads collection exists from Android 10 on; below that the URI stays
                // null and nothing is written, with no toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                }

                if (uri != null) {
                    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w")) {
                        if (pfd != null) {
                            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                            fos.write(currentFile.fileData);
                            fos.close();
                            Toast.makeText(this, getString(R.string.download) + " " + getString(R.string.done),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (currentFile != null) {
                Toast.makeText(this, "Video file not available for download", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error downloading video", e);
            Toast.makeText(this, "Error downloading video", Toast.LENGTH_SHORT).show();
        }
    }

    public final void downloadUnsupportedFile() {
        // Saves the stored bytes of the current file into an app subfolder of Downloads, under its
        // name with an extension added when needed; the type falls back to
        // application/octet-stream.
        try {
            DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
            if (currentFile != null && currentFile.fileData != null && currentFile.fileData.length > 0) {
                String fileName = currentFile.name;

                // Add appropriate extension based on mimetype if not present
                if (currentFile.mimetype != null && !fileName.contains(".")) {
                    // An extension is added only when the name has no dot and the mimetype is
                    // listed: "Report" with the Word document type becomes "Report.docx", while
                    // "v1.2 notes" has a dot and stays unchanged.
                    switch (currentFile.mimetype) {
                        case "application/msword":
                            fileName += ".doc";
                            break;
                        case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                            fileName += ".docx";
                            break;
                        case "application/vnd.ms-excel":
                            fileName += ".xls";
                            break;
                        case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                            fileName += ".xlsx";
                            break;
                        case "application/vnd.ms-powerpoint":
                            fileName += ".ppt";
                            break;
                        case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                            fileName += ".pptx";
                            break;
                        case "application/rtf":
                            fileName += ".rtf";
                            break;
                        case "text/plain":
                            fileName += ".txt";
                            break;
                        case "application/zip":
                            fileName += ".zip";
                            break;
                        case "audio/mpeg":
                        case "audio/mp3":
                            fileName += ".mp3";
                            break;
                        case "audio/wav":
                            fileName += ".wav";
                            break;
                        case "audio/ogg":
                            fileName += ".ogg";
                            break;
                        case "audio/aac":
                            fileName += ".aac";
                            break;
                        case "audio/flac":
                            fileName += ".flac";
                            break;
                    }
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        currentFile.mimetype != null ? currentFile.mimetype : "application/octet-stream");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/EVALARM");

                ContentResolver resolver = getContentResolver();
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                }

                if (uri != null) {
                    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w")) {
                        if (pfd != null) {
                            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                            fos.write(currentFile.fileData);
                            fos.close();
                            Toast.makeText(this, getString(R.string.download) + " " + getString(R.string.done),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (currentFile != null) {
                Toast.makeText(this, "File not available for download", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error downloading file", e);
            Toast.makeText(this, "Error downloading file", Toast.LENGTH_SHORT).show();
        }
    }

    public final void openUrlInBrowser(String url) {
        // With no URL given, the URL comes from the visible WebView, otherwise from the current
        // file. URLs with the app's custom scheme prefix are refused, an https scheme is added
        // when missing, video URLs go to a video app first, and everything else opens with a plain
        // view intent.
        try {
            String finalUrl = url;

            // If no URL provided, try to get from current file or WebView
            if (finalUrl == null || finalUrl.isEmpty()) {
                // Try to get URL from current WebView if it's showing
                if (webView.getVisibility() == View.VISIBLE) {
                    finalUrl = webView.getUrl();
                }
                // If no WebView URL, try to get from current file
                else {
                    DbDocumentFile currentFile = viewModel.getCurrentFile(viewModel.getSelectedType());
                    if (currentFile != null && currentFile.url != null) {
                        finalUrl = currentFile.url;
                    }
                }
            }

            if (finalUrl != null && !finalUrl.isEmpty()) {
                // Handle custom evalarm URLs - these shouldn't be opened in browser
                if (finalUrl.startsWith("evalarm:")) {
                    Toast.makeText(this, "Custom actions cannot be opened in browser", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Ensure URL has proper protocol
                if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                    finalUrl = "https://" + finalUrl;
                }

                // Special handling for video URLs
                if (isDirectVideoUrl(finalUrl)) {
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    videoIntent.setDataAndType(Uri.parse(finalUrl), "video/*");
                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // When no app claims video for the URL, it falls through to the plain view
                    // intent below.
                    if (videoIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(videoIntent);
                        Toast.makeText(this, "Opening video in external player", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Open in default browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                // startActivity throws when no app handles the intent; the catch turns that into
                // an error toast.
                startActivity(browserIntent);
                Toast.makeText(this, "Opening in browser", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "No URL available", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error opening URL in browser", e);
            Toast.makeText(this, "Error opening URL in browser", Toast.LENGTH_SHORT).show();
        }
    }

}
