/*
 * Hosts the document-group screen and connects its layout to the inherited DocumentGroupActivity
 * fields and handlers. onCreate makes this activity's notifier current while the base onCreate
 * runs, then sets the layout. Setting the layout fires onViewChanged, which looks up every view by
 * id into the inherited fields and attaches click listeners that call the superclass handlers. It
 * then calls afterViews once everything is bound. The nested IntentBuilder_ builds the launch
 * Intent and picks how to start the activity, depending on whether a fragment or an Activity does
 * the launching.
 */
package com.gardevo.eva.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DocumentGroupActivity_
    extends DocumentGroupActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that holds the listeners registered during init_. Each setContentView
     * variant fires it so that view binding runs.
     */
    public final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps in this activity's notifier and returns the one it replaced. Any
        // registration during init_ and the base onCreate therefore lands on this activity's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the previous notifier back so later registrations elsewhere do not attach to this
        // activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the base onCreate has finished, so onViewChanged and
        // afterViews run against a fully created base activity.
        setContentView(R.layout.activity_document_group);
    }

    @Override
    public View internalFindViewById(int id) {
        // Lookups go through the activity window, so they return null before a layout is set or
        // when the layout lacks the id.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity as the listener that notifyViewChanged will call back through
        // onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Rebinding follows every layout change, not only the first one. Setting the content again
        // reassigns all fields, re-attaches the listeners and calls afterViews again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for callers, for example intent(context).start(). The builder targets this
     * subclass, not the abstract-free base, so the bindings below take effect.
     */
    public static DocumentGroupActivity_.IntentBuilder_ intent(Context context) {
        return new DocumentGroupActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup can yield null when the layout has no view with that id. The casts fail only
        // if a view with that id has a different type.
        pdfView = (com.radaee.reader.PDFLayoutView) hasViews.internalFindViewById(R.id.pdf_view);
        imageView = (android.widget.ImageView) hasViews.internalFindViewById(R.id.image_view);
        videoView = (android.widget.VideoView) hasViews.internalFindViewById(R.id.video_view);
        webView = (android.webkit.WebView) hasViews.internalFindViewById(R.id.web_view);
        audioContainer = (android.widget.LinearLayout) hasViews.internalFindViewById(R.id.audio_container);
        audioIcon = (android.widget.ImageView) hasViews.internalFindViewById(R.id.audio_icon);
        audioTitle = (android.widget.TextView) hasViews.internalFindViewById(R.id.audio_title);
        online = (android.widget.TextView) hasViews.internalFindViewById(R.id.online);
        playPauseButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.play_pause_button);
        audioSeekBar = (android.widget.SeekBar) hasViews.internalFindViewById(R.id.audio_seek_bar);
        currentTime = (android.widget.TextView) hasViews.internalFindViewById(R.id.current_time);
        totalTime = (android.widget.TextView) hasViews.internalFindViewById(R.id.total_time);
        imageActionsContainer = (android.widget.LinearLayout) hasViews.internalFindViewById(R.id.image_actions_container);
        downloadImageButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.download_image_button);
        printImageButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.print_image_button);
        browserImageButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.browser_image_button);
        pdfActionsContainer = (android.widget.LinearLayout) hasViews.internalFindViewById(R.id.pdf_actions_container);
        downloadPdfButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.download_pdf_button);
        printPdfButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.print_pdf_button);
        browserPdfButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.browser_pdf_button);
        actionBarBrowser = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.action_bar_browser);
        webActionsContainer = (android.widget.LinearLayout) hasViews.internalFindViewById(R.id.web_actions_container);
        browserWebButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.browser_web_button);
        videoActionsContainer = (android.widget.LinearLayout) hasViews.internalFindViewById(R.id.video_actions_container);
        videoTimelineContainer = (android.widget.LinearLayout) hasViews.internalFindViewById(R.id.video_timeline_container);
        videoPlayPauseButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.video_play_pause_button);
        videoSeekBar = (android.widget.SeekBar) hasViews.internalFindViewById(R.id.video_seek_bar);
        videoCurrentTime = (android.widget.TextView) hasViews.internalFindViewById(R.id.video_current_time);
        videoTotalTime = (android.widget.TextView) hasViews.internalFindViewById(R.id.video_total_time);
        downloadVideoButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.download_video_button);
        browserVideoButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.browser_video_button);
        errorView = (android.widget.TextView) hasViews.internalFindViewById(R.id.error_view);
        infoSite = (android.widget.TextView) hasViews.internalFindViewById(R.id.info_site);
        mapSite = (android.widget.TextView) hasViews.internalFindViewById(R.id.map_site);
        documentList = (android.widget.ListView) hasViews.internalFindViewById(R.id.document_list);
        groupList = (android.widget.GridView) hasViews.internalFindViewById(R.id.group_list);
        documentFileContainer = (android.view.ViewGroup) hasViews.internalFindViewById(R.id.document_file_container);
        onlineMode = (android.view.ViewGroup) hasViews.internalFindViewById(R.id.online_mode);
        siteArea = (android.view.ViewGroup) hasViews.internalFindViewById(R.id.site_area);
        // searchLayout is kept as a plain View with no cast, so any view type with that id is
        // accepted.
        searchLayout = hasViews.internalFindViewById(R.id.search_layout);
        searchText = (android.widget.EditText) hasViews.internalFindViewById(R.id.search_text);
        searchListResult = (android.widget.ListView) hasViews.internalFindViewById(R.id.search_list_result);
        listNoResult = (android.widget.TextView) hasViews.internalFindViewById(R.id.list_no_result);
        searchBarButton = (android.widget.ImageButton) hasViews.internalFindViewById(R.id.search_bar_button);
        searchBarCancel = (android.widget.Button) hasViews.internalFindViewById(R.id.search_bar_cancel);
        // These three views are needed only for their clicks, so they stay local and are not
        // stored in fields.
        android.view.View view_ = hasViews.internalFindViewById(R.id.action_bar_menu_right);
        android.view.View view__ = hasViews.internalFindViewById(R.id.action_bar_menu_left);
        android.view.View view___ = hasViews.internalFindViewById(R.id.permissions);
        // Each listener is attached only when its view exists, so a layout without one of these
        // ids is skipped instead of throwing. The right action-bar menu view is routed to
        // barClose.
        if (view_ != null) {
            view_.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.barClose(view);
                }

            }
            );
        }
        // Several views bound above get no click listener in this method, among them
        // playPauseButton, videoPlayPauseButton, searchBarButton and searchBarCancel.
        if (downloadImageButton!= null) {
            downloadImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.downloadImageButton(view);
                }
            }
            );
        }
        if (printImageButton!= null) {
            printImageButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.printImageButton(view);
                }

            }
            );
        }
        if (downloadPdfButton!= null) {
            downloadPdfButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.downloadPdfButton(view);
                }
            }
            );
        }
        if (printPdfButton!= null) {
            printPdfButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.printPdfButton(view);
                }
            }
            );
        }
        if (browserImageButton!= null) {
            browserImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.browserImageButton(view);
                }
            }
            );
        }
        if (browserPdfButton!= null) {
            browserPdfButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.browserPdfButton(view);
                }

            }
            );
        }
        // The action-bar browser view calls actionBarBrowserButton, whose name differs from the
        // field name, unlike the other buttons.
        if (actionBarBrowser!= null) {
            actionBarBrowser.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.actionBarBrowserButton(view);
                }

            }
            );
        }
        if (browserWebButton!= null) {
            browserWebButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.browserWebButton(view);
                }

            }
            );
        }
        if (downloadVideoButton!= null) {
            downloadVideoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.downloadVideoButton(view);
                }
            }
            );
        }
        if (browserVideoButton!= null) {
            browserVideoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.browserVideoButton(view);
                }
            }
            );
        }
        // The left action-bar menu view is routed to backButton.
        if (view__!= null) {
            view__.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.backButton(view);
                }
            }
            );
        }
        // infoSite and mapSite call handlers that take no arguments, so the clicked view is not
        // passed on.
        if (infoSite!= null) {
            infoSite.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.infoSite();
                }
            }
            );
        }
        if (mapSite!= null) {
            mapSite.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.mapSite();
                }
            }
            );
        }
        // The permissions view is found only as a local and is wired to the permissions handler.
        if (view___!= null) {
            view___.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.permissions(view);
                }
            }
            );
        }
        if (online!= null) {
            online.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    DocumentGroupActivity_.this.online(view);
                }

            }
            );
        }
        // Called last, so afterViews can rely on every field above having been assigned or left
        // null.
        afterViews();
    }

    /**
     * Carries the Intent aimed at DocumentGroupActivity_ and the options used when starting it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<DocumentGroupActivity_ .IntentBuilder_>
    {

        /**
         * When set, the launch goes through this fragment, so the result comes back to the
         * fragment and not to the hosting activity.
         */
        public Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DocumentGroupActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // Fragment launch: the request code goes with the intent, so the fragment's result
                // callback can tell which request came back.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    // An Activity context starts for a result through ActivityCompat, passing
                    // along any options kept in lastOptions.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive a result, so it falls back to a plain
                    // start without the request code or lastOptions.
                    context.startActivity(intent);
                }
            }
            // Returned so the caller can chain post-start steps on the same context.
            return new PostActivityStarter(context);
        }

    }

}
