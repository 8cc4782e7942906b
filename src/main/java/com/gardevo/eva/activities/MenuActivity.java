/*
 * Hosts a sliding menu whose items each swap a fragment into the content container, and an action
 * bar whose extra button does something different per screen. onCreate reads the admin license
 * flags, builds the list and can preselect an item named or indexed by the intent extras. Screens
 * report themselves through UpdateMenuData events, which set the title and the currentFragment
 * code that the extra button dispatches on: edit profile, visitor scan, checkpoint scan or RFID
 * tag reset. Scans go through an NFC-or-barcode chooser (scanTypeContainer), a barcode dialog or
 * NFC dialogs. Those dialogs receive tags from onNewIntent or NfcIntentDetected events while their
 * references are non-null.
 */
package com.gardevo.eva.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.MenuListAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.NfcDialog;
import com.gardevo.eva.fragments.ProfileEditComposeDialogFragment;
import com.gardevo.eva.fragments.menu.AppPermissionComposeFragment;
import com.gardevo.eva.fragments.menu.BarcodeQRScanDialogFragment;
import com.gardevo.eva.fragments.menu.BarcodeQRScanDialogFragment_;
import com.gardevo.eva.fragments.menu.CheckpointManagementFragment_;
import com.gardevo.eva.fragments.menu.ConnectionStatusComposeFragment;
import com.gardevo.eva.fragments.menu.ImprintFragment_;
import com.gardevo.eva.fragments.menu.MaintenanceComposeFragment;
import com.gardevo.eva.fragments.menu.ProfileComposeFragment;
import com.gardevo.eva.fragments.menu.RFIDFragment_;
import com.gardevo.eva.fragments.menu.TermsComposeFragment;
import com.gardevo.eva.fragments.menu.UserSettingsComposeFragment;
import com.gardevo.eva.fragments.menu.VisitorManagementComposeFragment;
import com.gardevo.eva.interfaces.IMenuParent;
import com.gardevo.eva.nfc.NfcUtils;
import com.gardevo.eva.nfc.NfcWriteResult;
import com.gardevo.eva.nfc.NfcWriterDialog;
import com.gardevo.eva.service.LogoDownloadService;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MenuActivity extends SessionAwareBaseActivity
        implements IMenuParent {

    public static final String TAG = "MenuActivity";

    /**
     * True until the first item click or until onCreate finds no extras; while true, the click
     * listener skips onMenuClicked, so a selection made from onCreate does not toggle the sliding
     * menu.
     */
    public boolean firstStart = true;

    /**
     * Gate for UpdateMenuData: only events whose position equals this value change the title and
     * the extra button.
     */
    public int selectedFragmentPosition;
    /**
     * Set through setUserObject; editProfile does nothing while it is null.
     */
    public DbUser mUser;
    /**
     * Non-null only while the reset dialog exists; its onDismiss clears it, and NfcIntentDetected
     * events are handled only while it is visible.
     */
    public NfcWriterDialog mNfcWriterDialog;
    public BarcodeQRScanDialogFragment dialogScanFragment;
    /**
     * Non-null means an NFC scan dialog is open, so onNewIntent hands it incoming tags instead of
     * calling processIntent.
     */
    public NfcDialog nfcScanDialog;

    /**
     * Read once in onCreate; each flag is required, besides a matching title, before
     * UpdateMenuData shows that screen's extra button.
     */
    public boolean isVisitorAdmin = false;
    public boolean isCheckpointAdmin = false;
    public boolean isRFIDAdmin = false;
    public boolean isMaintenanceMode = false;
    /**
     * One of the screen codes below; the default 1 (EDIT_PROFILE) matches the profile title and
     * edit icon set by initActionBar. It keeps its old value when an update hides the button.
     */
    public int currentFragment = 1;

    /**
     * Index of the item whose fragment is shown, null before the first replacement; tapping that
     * same index again does nothing.
     */
    public Integer lastPosition;
    public ImageView menuLogo;
    public ViewGroup scanTypeContainer;
    /**
     * Latch so that at most one logo download starts per activity instance; nothing resets it.
     */
    public boolean tryToDownloadLogo;

    /**
     * Screen codes for currentFragment; final fields with constant initializers are constant
     * expressions, so they can be case labels in the switch in initViews.
     */
    public final int EDIT_PROFILE = 1;
    public final int VISITOR_MANAGEMENT = 2;
    public final int CHECKPOINT_MANAGEMENT = 3;
    public final int RFID_CLIENT = 4;

    /**
     * Scan type codes passed to the dialogs via setType. They are separate from the screen codes
     * above, so VISITOR = 1 and EDIT_PROFILE = 1 do not clash. currentScanType 0 means nothing has
     * been chosen yet.
     */
    public final int CHECKPOINT = 2;
    public final int VISITOR = 1;
    public final int CHECKPOINT_ADD = 3;
    public int currentScanType = 0;

    public TextView appVersion, buildFlavor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);

        attachSlidingMenu();

        isVisitorAdmin = EVApplication.mInstance.isAdminWithVisitorLicense();
        isCheckpointAdmin = EVApplication.mInstance.isAdminWithPatrolRoundsLicense();
        isRFIDAdmin = EVApplication.mInstance.isAdminWithRFIDLicense();
        isMaintenanceMode = EVApplication.mInstance.isAdminWithMaintenance();

        // Builds menuNameList and registers the click listener, so it must run before the
        // preselection below reads the list and calls performItemClick.
        initViews();

        initActionBar();

        // Only the first programmatic selection consumes firstStart. With no extras, nothing is
        // clicked here, so firstStart is cleared directly and the user's first tap calls
        // onMenuClicked.
        if (getIntent().getExtras() == null) {
            firstStart = false;
        }
        // Example: extras {"menu_name": "X"} where item 3 has text X gives position 3, and an
        // unknown name gives -1 and falls back to 0. Without a name, the int "menu" is used with
        // default 0, so "menu" = 7 with five items also falls back to 0.
        if (firstStart && getIntent().getExtras() != null) {
            int position = 0;
            String menuName = getIntent().getExtras().getString("menu_name", "");
            
            if (!TextUtils.isEmpty(menuName)) {
                LogWrapper.d(TAG, "Looking for menu name: " + menuName);
                // Debug: List all menu items
                for (int i = 0; i < menuNameList.size(); i++) {
                    LogWrapper.d(TAG, "Menu item " + i + ": " + ((MenuListAdapter.MenuItem) menuNameList.get(i)).getText());
                }
                // Find menu item by name
                boolean found = false;
                for (int i = 0; i < menuNameList.size(); i++) {
                    // Exact, case-sensitive text match; if two items share a text, the first wins.
                    if (((MenuListAdapter.MenuItem) menuNameList.get(i)).getText().equals(menuName)) {
                        position = i;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    position = -1; // Invalid position for safety check below
                }
                LogWrapper.d(TAG, "Found position: " + position);
            } else {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    position = extras.getInt("menu", 0);
                }
            }
            
            if (position >= 0 && position < menuNameList.size()) {
                // performItemClick runs the listener at once; firstStart is still true, so the
                // listener clears it instead of toggling the sliding menu.
                menuList.performItemClick(menuList, position, menuList.getItemIdAtPosition(position));
            } else {
                LogWrapper.w(TAG, "Invalid position " + position + ", falling back to 0");
                menuList.performItemClick(menuList, 0, menuList.getItemIdAtPosition(0));
            }
        }
    }

    /**
     * Handles the two choices in scanTypeContainer, using the currentScanType set by
     * scanCheckpoint or scanView. The chooser is hidden afterwards whatever was tapped, even for
     * any other view id.
     */
    public void typeChoose(View v) {
        int id = v.getId();
        if (id == R.id.type_nfc) {
            nfcScanDialog = new NfcDialog();
            nfcScanDialog.setContext(this);
            nfcScanDialog.setOnDismissListener(new NfcDialog.IDismissListener() {
                @Override
                public void onDismissDialog() {
                    // Clearing the reference makes onNewIntent fall back to processIntent once the
                    // dialog is gone.
                    nfcScanDialog = null;
                }
            });
            nfcScanDialog.setType(currentScanType);
            nfcScanDialog.show(getSupportFragmentManager(), "nfc_writer_dialog");

            // Only visitor scans get a custom message; it is set after show.
            if (currentScanType == VISITOR) {
                nfcScanDialog.setMessage(getString(R.string.nfc_visitor_scan));
            }
        } else if (id == R.id.type_barcode_qr) {
            scanBarcodeView(currentScanType);
        }

        scanTypeContainer.setVisibility(View.GONE);
    }

    private void initViews() {
        appVersion = findViewById(R.id.app_version);
        buildFlavor = findViewById(R.id.build_flavor);
        scanTypeContainer = findViewById(R.id.scan_type_container);
        // Reset so the first click always replaces the fragment.
        lastPosition = null;
        menuLogo = findViewById(R.id.menu_logo);
        setLogo();

        // Must be filled before the adapter is built and before onCreate searches it by text.
        menuNameList = EVAUtils.getMenuItems(this);
        MenuListAdapter menuListAdapter = new MenuListAdapter(this, R.layout.cell_filter_item, menuNameList);

        mActionBarMenuLeftRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentFragment is set by UpdateMenuData; a code with no case makes the button
                // do nothing.
                switch (currentFragment) {
                    case EDIT_PROFILE:
                        editProfile();
                        break;
                    case VISITOR_MANAGEMENT:
                        scanView(VISITOR);
                        break;
                    case CHECKPOINT_MANAGEMENT:
                        scanCheckpoint();
                        break;
                    case RFID_CLIENT:
                        resetRFIDTag();
                        break;
                }
            }
        });

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rejects indexes outside the list, which also guards the get calls below.
                if (position < 0 || position >= menuNameList.size()) return;

                if (firstStart) {
                    firstStart = false;
                } else {
                    onMenuClicked();
                }

                // The logout item is found by its icon, not its text. It never replaces the
                // fragment, and it re-checks the previous item because single-choice mode would
                // otherwise leave logout highlighted. Example: profile at 0 is shown, tapping
                // logout at 5 calls onLogoutClick(false), re-checks item 0 and leaves lastPosition
                // at 0.
                if (((MenuListAdapter.MenuItem) menuNameList.get(position)).getIconResId() == R.drawable.menu_ic_logout) {
                    onLogoutClick(false);

                    if (lastPosition != null) {
                        menuList.setItemChecked(lastPosition, true);
                    }
                    return;
                }

                // Re-tapping the current item keeps the existing fragment and its state.
                if (lastPosition != null && lastPosition.equals(position)) {
                    return;
                }

                final String itemName = ((MenuListAdapter.MenuItem) menuNameList.get(position)).getText();
                // A fresh fragment is created for every switch; the item text decides which one.
                final Fragment newFragment = createFragmentForName(itemName);

                // replace drops whatever fragment the container held. commit is asynchronous, so
                // the new fragment is not attached yet when this method returns.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, newFragment)
                        .commit();

                lastPosition = position;
            }
        });
        // Single-choice mode lets setItemChecked keep exactly one item highlighted.
        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        menuList.setAdapter(menuListAdapter);
    }

    /**
     * Only opens the writer dialog in reset mode; the tag is actually reset later, when an
     * NfcIntentDetected event arrives while the dialog is visible. Errors while showing are
     * printed and swallowed.
     */
    public final void resetRFIDTag() {
        try {
            mNfcWriterDialog = new NfcWriterDialog();
            mNfcWriterDialog.setContext(MenuActivity.this);
            mNfcWriterDialog.setResetMode();
            mNfcWriterDialog.setListener(new NfcWriterDialog.NFCWriteListener() {

                @Override
                public void onDismiss() {
                    mNfcWriterDialog = null;
                }

                @Override
                public void onFinish() {

                }
            });
            mNfcWriterDialog.show(getSupportFragmentManager(), "nfc_writer_dialog");
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.NfcIntentDetected event) {
        // Tags seen while no reset dialog is visible are ignored here.
        if (mNfcWriterDialog != null && mNfcWriterDialog.isVisible()) {
            final NfcWriteResult writeResult = NfcUtils.resetTag(event.tag);
            // The reset result, success or failure, drives the dialog's second step.
            mNfcWriterDialog.showNfcStep2(writeResult);
        }
    }

    public final void scanCheckpoint() {
        // The type is stored first because typeChoose reads it after the user picks NFC or
        // barcode.
        currentScanType = CHECKPOINT;
        scanTypeContainer.setVisibility(View.VISIBLE);
    }

    public final void scanView(int type) {
        currentScanType = type;

        // Visitor scans offer the NFC-or-barcode chooser; any other type, such as CHECKPOINT_ADD,
        // goes straight to the barcode dialog.
        if (currentScanType==VISITOR) {
            scanTypeContainer.setVisibility(View.VISIBLE);
        } else {
            scanBarcodeView(currentScanType);
        }
    }

    public final void scanBarcodeView(int type) {
        // A new dialog is built on every call and replaces the stored reference, even if show then
        // fails and is only logged.
        dialogScanFragment = BarcodeQRScanDialogFragment_.builder().build();
        dialogScanFragment.setType(type);

        try {
            dialogScanFragment.show(getSupportFragmentManager(), "qr_visitor");
        }
        catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Does nothing until setUserObject has supplied a user.
     */
    public final void editProfile() {
        if (mUser != null) {
            ProfileEditComposeDialogFragment dialog = ProfileEditComposeDialogFragment.Companion.newInstance();
            dialog.setData(mUser);
            try {
                dialog.show(getSupportFragmentManager(), "profile_edit_dialog");
            } catch (Throwable e) {
                LogWrapper.e(TAG, "showProfileEditDialog", e);
            }
        }
    }

    /**
     * Toggles the sliding layer, doing nothing when mSlidingMenu is null. Closing restores the
     * menu content description, and opening moves focus to the first menu item.
     */
    public final void onMenuClicked() {
        if (mSlidingMenu != null) {
            if (mSlidingMenu.isOpened()) {
                mSlidingMenu.closeLayer(false);

                mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_menu));

            } else {
                mSlidingMenu.openLayer(false);

                ApplicationUtils.focusFirstMenuItem(this, menuList);
            }
        }
    }

    private void initActionBar() {

        // Sets the defaults for the profile screen, matching currentFragment's initial
        // EDIT_PROFILE: edit icon, profile title and a close button that finishes the activity.
        mActionBarMenuRight.setImageDrawable(ContextCompat.getDrawable(MenuActivity.this, R.drawable.xmark));

        mActionBarTitle.setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.dark_blue));

        mActionBarMenuLeftRight.setImageDrawable(ContextCompat.getDrawable(MenuActivity.this, R.drawable.eva_edit));
        mActionBarMenuLeftRight.setContentDescription(getString(R.string.accessibility_edit));
        mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(MenuActivity.this, R.drawable.menu_icon));
        // Starts as the cancel description; onMenuClicked switches it to the menu description
        // after the first close.
        mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
        mActionBarTitle.setText(R.string.profile_title);
        mActionBarMenuRight.setVisibility(View.VISIBLE);
        mActionBarMenuLeft.setVisibility(View.VISIBLE);
        mActionBarMenuLeftRight.setVisibility(View.VISIBLE);

        mActionBarMenuLeft.setOnClickListener(v -> onMenuClicked());

        mActionBarMenuRight.setOnClickListener(v -> finish());
        applyActionbarStyle();
    }

    public void setMenuTitle(final String menuTitle) {
        mActionBarTitle.setText(menuTitle);
    }

    @Override
    public void doLogout() {
        // Passes true, whereas the logout menu item passes false.
        onLogoutClick(true);
    }

    @Override
    public boolean isMenuActivity() {
        return true;
    }

    @Override
    public void setUserObject(DbUser user) {
        mUser = user;
    }

    @Override
    public String getExtras() {
        // Returns the session namespace, or null when any step of the chain throws, such as with
        // no connection or session.
        String serverName = null;
        try {
            serverName = EVApplication.mInstance.getConnection().getSession().namespace;
        } catch (Throwable ignored) {}

        return serverName;
    }

    @Override
    public void openVisitorScanMenu() {
        scanView(VISITOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared so the RFID screen flag does not outlive the activity.
        isRFIDClient = false;

        // Each dismissal has its own try so one failure does not skip the others. The scan dialogs
        // use dismissAllowingStateLoss because state may already be saved during destruction.
        try {
            if (mNfcWriterDialog!=null && mNfcWriterDialog.isAdded()) {
                mNfcWriterDialog.dismiss();
            }
        }
        catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }

        try {
            if (dialogScanFragment!=null && dialogScanFragment.isVisible()) {
                dialogScanFragment.dismissAllowingStateLoss();
                dialogScanFragment = null;
            }
        }
        catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }

        try {
            if (nfcScanDialog!=null && nfcScanDialog.isVisible()) {
                nfcScanDialog.dismissAllowingStateLoss();
                nfcScanDialog = null;
            }
        }
        catch (Throwable e) {
            LogWrapper.e(TAG, "dismiss", e);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only NFC tag intents are handled; others are dropped and do not replace the activity
        // intent.
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            try {
                if (nfcScanDialog != null) {
                    nfcScanDialog.nfcIntentDetected(intent);
                } else {
                    // Stored as the activity intent before processIntent runs.
                    setIntent(intent);
                    processIntent();
                }
            } catch (Exception exe) {
                LogWrapper.e("onNewIntent", "", exe);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.StartNFCScan event) {
        try {
            nfcScanDialog = new NfcDialog();
            nfcScanDialog.setContext(this);
            // Always a visitor scan, whatever screen sent the event.
            nfcScanDialog.setType(VISITOR);
            nfcScanDialog.setOnDismissListener(new NfcDialog.IDismissListener() {
                @Override
                public void onDismissDialog() {
                    nfcScanDialog = null;
                }
            });
            nfcScanDialog.show(getSupportFragmentManager(), "nfc_writer_dialog");
        } catch (final Throwable e) {
            // Not shown (e.g. this activity is stopped): a later tag must not go to it.
            nfcScanDialog = null;
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.UpdateMenuData event) {
        try {
            // Already on the main thread because of ThreadMode.MAIN, so runOnUiThread runs the
            // block at once.
            MenuActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (selectedFragmentPosition == event.position) {
                        setMenuTitle(event.title);
                        // Reset before the branches, and set true again only in the RFID branch.
                        isRFIDClient = false;

                        // Each branch needs a title match plus the matching license flag. Example:
                        // the visitor title with isVisitorAdmin false hides the button and leaves
                        // currentFragment at its previous code.
                        if (event.title.equals(getString(R.string.profile_title))) {
                            mActionBarMenuLeftRight.setImageDrawable(ContextCompat.getDrawable(MenuActivity.this, R.drawable.eva_edit));
                            mActionBarMenuLeftRight.setContentDescription(getString(R.string.accessibility_edit));
                            mActionBarMenuLeftRight.setVisibility(View.VISIBLE);
                            currentFragment = EDIT_PROFILE;

                        } else if (event.title.equals(getString(R.string.visitor_management_title)) && isVisitorAdmin) {
                            mActionBarMenuLeftRight.setImageDrawable(ContextCompat.getDrawable(MenuActivity.this, R.drawable.ic_nfc_cam_blue));
                            mActionBarMenuLeftRight.setContentDescription(getString(R.string.accessibility_nfc_cam));
                            mActionBarMenuLeftRight.setVisibility(View.VISIBLE);
                            currentFragment = VISITOR_MANAGEMENT;

                        } else if (event.title.equals(getString(R.string.patrol_round_title)) && isCheckpointAdmin) {
                            mActionBarMenuLeftRight.setImageDrawable(ContextCompat.getDrawable(MenuActivity.this, R.drawable.ic_nfc_cam_blue));
                            mActionBarMenuLeftRight.setContentDescription(getString(R.string.accessibility_nfc_cam));
                            mActionBarMenuLeftRight.setVisibility(View.VISIBLE);
                            currentFragment = CHECKPOINT_MANAGEMENT;

                        } else if (event.title.equals(getString(R.string.rfid_client_title)) && isRFIDAdmin) {
                            mActionBarMenuLeftRight.setImageDrawable(ContextCompat.getDrawable(MenuActivity.this, R.drawable.waste_bin_blue));
                            mActionBarMenuLeftRight.setContentDescription(getString(R.string.accessibility_delete));
                            mActionBarMenuLeftRight.setVisibility(View.VISIBLE);
                            currentFragment = RFID_CLIENT;
                            isRFIDClient = true;

                        } else {
                            mActionBarMenuLeftRight.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Event.StartBarcodeScan event) {
        try {
            // Barcode-only add flow: CHECKPOINT_ADD is not VISITOR, so scanView skips the chooser.
            scanView(CHECKPOINT_ADD);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the localized item text against resource titles, so the texts from
     * EVAUtils.getMenuItems must equal these strings exactly. Each call builds a new instance.
     */
    public final Fragment createFragmentForName(final String itemName) {
        if (itemName.equals(getString(R.string.profile_title))) {
            return ProfileComposeFragment.Companion.newInstance();

        } else if (itemName.equals(getString(R.string.settings_title))) {
            return UserSettingsComposeFragment.Companion.newInstance();
            
        } else if (itemName.equals(getString(R.string.connection_status))) {
            return ConnectionStatusComposeFragment.Companion.newInstance();
            
        } else if (itemName.equals(getString(R.string.app_permission_title))) {
            return AppPermissionComposeFragment.Companion.newInstance();
            
        } else if (itemName.equals(getString(R.string.visitor_management_title))) {
            return VisitorManagementComposeFragment.Companion.newInstance();
            
        } else if (itemName.equals(getString(R.string.maintenance_title))) {
            return MaintenanceComposeFragment.newInstance();

        } else if (itemName.equals(getString(R.string.rfid_client_title))) {
            return RFIDFragment_.builder().build();
            
        } else if (itemName.equals(getString(R.string.patrol_round_title))) {
            return CheckpointManagementFragment_.builder().build();

        } else if (itemName.equals(getString(R.string.imprint_title))) {
            return ImprintFragment_.builder().build();
            
        } else if (itemName.equals(getString(R.string.terms_title))) {
            return TermsComposeFragment.Companion.newInstance();
            
        } else {
            // Unknown menu items get an empty fragment
            return new Fragment();
        }
    }

    /**
     * With no location, the logo view is left untouched. Without storage permission, the default
     * logo is shown. Otherwise the stored file is decoded, and an empty path or failed decode
     * shows the default logo while a download is started.
     */
    public final void setLogo() {
        DbLocation location = EVApplication.mInstance.getLocation();
        if (location != null) {
            if (EVApplication.storageGranted()) {
                Drawable logo = null;
                if (!TextUtils.isEmpty(location.logoPath)) {
                    logo = Drawable.createFromPath(location.logoPath);
                }
                if (logo != null) {
                    menuLogo.setImageDrawable(logo);
                } else {
                    downloadLogoInBackground(location);
                    menuLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_logo));
                }
            } else {
                menuLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_logo));
            }
        }
    }

    public final void downloadLogoInBackground(DbLocation location) {
        final EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();
        final boolean hasInternetConnection = EVApplication.mInstance.hasInternetConnection();

        // Without internet, or after one attempt, nothing happens and the current image stays.
        if (hasInternetConnection && !tryToDownloadLogo) {
            tryToDownloadLogo = true;

            LogoDownloadService.downloadLogo(this, location, databaseHelper, new LogoDownloadService.LogoDownloadCallback() {
                @Override
                public void onLogoDownloaded(Drawable ico, boolean produceCachedIcon) {
                    runOnUiThread(() -> {
                        // A failed download (null drawable) falls back to the default logo; the
                        // update is posted to the UI thread because the callback's thread is not
                        // assumed.
                        if (ico != null) {
                            menuLogo.setImageDrawable(ico);
                        } else {
                            menuLogo.setImageDrawable(ContextCompat.getDrawable(MenuActivity.this, R.drawable.default_logo));
                        }

                    });
                }
            });
        }
    }
}
