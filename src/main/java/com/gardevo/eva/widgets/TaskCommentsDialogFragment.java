/*
 * Shows the comments of one task item in a dialog list, pairing each comment with a flag that says
 * whether it has been translated. setData must be called with the task state before the views
 * exist, because afterViews (run once the subclass has bound the views) reads that state, queries
 * its comments sorted descending by done_at and reads each comment's saved translation flag. The
 * shared list then goes to CommentsAdapter, which loads each author's contact as rows are drawn
 * and passes two listeners to the cells. The translation listener sets the pair's flag and saves
 * it, and the user listener opens a contact details dialog that onDestroy dismisses if it is still
 * visible.
 */
package com.gardevo.eva.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.tasks.DbTaskItem_Comments;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.fragments.alarm_details.ChangeAlarmInfoItemsDialogFragment;
import com.gardevo.eva.fragments.alarm_details.ContactDetailsDialogFragment;
import com.gardevo.eva.fragments.alarm_details.ContactDetailsDialogFragment_;
import com.gardevo.eva.interfaces.OnUserClickedListener;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.TranslationUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.MutablePair;

public class TaskCommentsDialogFragment extends DialogFragment {
	public static final String TAG = ChangeAlarmInfoItemsDialogFragment.class.getSimpleName();
	/**
	 * Width and height are computed in onCreateDialog and applied to the window in onStart, which
	 * runs after it.
	 */
	public int screenWidth;
	public int screenHeight;

	public ImageButton buttonBarClose;
	public TextView title;

	public ListView list;
	/**
	 * Kept so that onDestroy can dismiss the contact dialog if it is still showing.
	 */
	public ContactDetailsDialogFragment detailsDialog;

	// Marks the comment as translated and remembers that state
	public final TranslationListener translationListener = (DbTaskItem_Comments comment) -> {
		// Matches by unique id rather than by reference and stops at the first hit; the list is
		// the adapter's own list, so the new flag shows on the next redraw.
		for (MutablePair<DbTaskItem_Comments, Boolean> item : this.taskComments) {
			if (item.getLeft().getUniqueId().equals(comment.getUniqueId())) {
				item.setRight(true);
				break;
			}
		}

		// When the fragment is detached, only the in-memory flag changes and nothing is saved.
		if (getContext()!=null)
		TranslationUtils.saveTranslationState(getContext(), comment.getUniqueId(), true);
	};
	public CommentsAdapter adapter;
	public DbTaskItem_State taskItemState;

	/**
	 * Each pair holds a comment and its translated flag; the same list object is handed to the
	 * adapter.
	 */
	public List<MutablePair<DbTaskItem_Comments, Boolean>> taskComments = new ArrayList<>();
	public OnUserClickedListener onUserClickedListener = new OnUserClickedListener() {
		@Override
		public void onUserClick(DbAttachment attachment) {
			// Comments carry no attachments.
		}

		@Override
		public void onUserClick(DbContact contact) {
			if(contact!=null){
				try {
					// Each click builds a new dialog and replaces the stored reference; any
					// failure is logged instead of thrown.
					detailsDialog = ContactDetailsDialogFragment_.builder().build();
					detailsDialog.setContact(contact);
					detailsDialog.show(getFragmentManager(), "contact_details");
				} catch (Throwable t) {
					LogWrapper.e(TAG, "showDialog", t);
				}
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The size is only stored here because onStart applies it once the dialog exists.
		Point windowSize = InsetsUtils.dialogSize(getActivity(), 0.95, 0.75);
		screenWidth = windowSize.x;
		screenHeight = windowSize.y;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Any failure here, such as a missing dialog or window, is logged and the dialog keeps
			// its default size.
			getDialog().getWindow().setLayout(screenWidth, screenHeight);
		} catch (Throwable t) {
			LogWrapper.e(TAG, "onStart", t);
		}
	}

	/**
	 * Wired to the close button by the subclass; the isAdded check skips dismissing a fragment
	 * that is no longer attached.
	 */
	public void buttonBarClose(View v) {
		if (isAdded()) {
			dismissAllowingStateLoss();
		}
	}

	/**
	 * Runs after the title and list views are bound, so tryToSetDataToUI can use them.
	 */
	public void afterViews() {
		if (isAdded()) {
			tryToSetDataToUI();
		}
	}

	public void setData(DbTaskItem_State taskItemState) {
		this.taskItemState = taskItemState;
	}

	private void tryToSetDataToUI() {
		if (taskItemState != null) {
			try {
				// If any step in this block throws, the adapter field keeps its earlier value
				// (null on the first call) and that value is still set on the list below.
				title.setText(getContext().getString(R.string.comments));
				QueryBuilder<DbTaskItem_Comments, ?> queryBuilder = EVApplication.mInstance.getDatabaseHelper().getDao(DbTaskItem_Comments.class).queryBuilder();
				// false gives descending order.
				queryBuilder.orderBy("done_at", false);

				// Limits the query to comments whose task_item_id equals the task state's _id.
				Where<DbTaskItem_Comments, ?> where = queryBuilder.where();
				where.eq("task_item_id", taskItemState._id);

				for (DbTaskItem_Comments item : queryBuilder.query()) {
					// The translation flag is looked up by the comment's unique id, so it persists
					// between openings of the dialog.
					taskComments.add(new MutablePair<>(item, TranslationUtils.getTranslationState(getContext(), item.getUniqueId())));
				}

				adapter = new CommentsAdapter(getActivity(), taskComments, translationListener, onUserClickedListener);
			} catch (Throwable t) {
				LogWrapper.e(TAG, "DbTaskItem_Comments", t);
			}

		} else {
			// Without task state the list gets a null adapter and shows nothing.
			adapter = null;
		}
		list.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		try {
			if (detailsDialog != null && detailsDialog.isVisible()) {
				detailsDialog.dismissAllowingStateLoss();
				detailsDialog = null;
			}
		} catch (Throwable t) {
			LogWrapper.e(TAG, "destroy", t);
		}
		super.onDestroy();
	}


	/**
	 * Holds the caller's list by reference, so changes made through the translation listener
	 * appear without copying the list.
	 */
	public static class CommentsAdapter extends BaseAdapter {

		public final List<MutablePair<DbTaskItem_Comments, Boolean>> comments;
		public final Context context;
		public final OnUserClickedListener userClickedListener;
		public TranslationListener translationListener;

		public CommentsAdapter(Context context, List<MutablePair<DbTaskItem_Comments, Boolean>> comments, TranslationListener translationListener, OnUserClickedListener userClickedListener) {
			this.context = context;
			this.comments = comments;
			this.translationListener = translationListener;
			this.userClickedListener = userClickedListener;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public MutablePair<DbTaskItem_Comments, Boolean> getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the item id.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			CommentListCell cell;
			if (convertView instanceof StatusListCell) {
				cell = (CommentListCell) convertView;
			} else {
				cell = CommentListCell_.build(context);
			}


			MutablePair<DbTaskItem_Comments, Boolean> item = getItem(position);
			// Load the full contact of the comment's author
			try {
				// This query runs on every getView call, so redrawing a row queries the contact
				// again; if it fails, the error is logged and the cell is drawn with the contact
				// it already had.
				item.getLeft().doneByUserContact = EVApplication.mInstance.getDatabaseHelper().getDao(DbContact.class).queryBuilder().where().eq("_id", item.getLeft().doneByUserContact._id).queryForFirst();
			} catch (Throwable t) {
				LogWrapper.e(TAG, "DbTaskItem_Comments", t);
			}
			// The cell gets the translation listener so it can report a translated comment back to
			// the fragment.
			cell.setData(item, translationListener);
			cell.setListener(userClickedListener);

			return cell;
		}
	}

	/**
	 * Called by a comment cell with the comment that has just been translated.
	 */
	public interface TranslationListener {
		void onTranslated(DbTaskItem_Comments comments);
	}

}
