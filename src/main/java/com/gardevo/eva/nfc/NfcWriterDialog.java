package com.gardevo.eva.nfc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telrinix.evalarm.prod.R;

/**
 * Asks the user to hold an RFID tag to the device while the host activity writes (or, in reset
 * mode, erases) it, then shows how that went. The host passes each tag it sees to
 * showNfcStep2. Closing the dialog after a successful write calls the listener's onFinish;
 * onDismiss is called on every close.
 */
public class NfcWriterDialog extends DialogFragment {

    public interface NFCWriteListener {
        void onFinish();

        void onDismiss();
    }

    public FragmentActivity mContext;
    public NFCWriteListener mListener;
    public boolean resetMode = false;
    public NfcWriteResult lastResult;
    public TextView resultView;

    public void setContext(FragmentActivity context) {
        mContext = context;
    }

    public void setListener(NFCWriteListener listener) {
        mListener = listener;
    }

    public void setResetMode() {
        resetMode = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_nfc_writer, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(resetMode ? R.string.nfc_reset_title : R.string.nfc_write_title);
        ((TextView) view.findViewById(R.id.nfc_msg)).setText(resetMode ? R.string.nfc_reset_hold : R.string.nfc_write_hold);
        resultView = view.findViewById(R.id.nfc_result);
        view.findViewById(R.id.button_bar_close).setOnClickListener(v -> dismissAllowingStateLoss());
        return view;
    }

    /**
     * Shows the outcome of writing one tag. After a failure another tag can be tried.
     */
    public void showNfcStep2(NfcWriteResult result) {
        lastResult = result;
        if (resultView == null) {
            return;
        }
        int message;
        switch (result) {
            case SUCCESS:
                message = resetMode ? R.string.nfc_reset_success : R.string.nfc_write_success;
                break;
            case NOT_SUPPORTED:
                message = R.string.nfc_write_not_supported;
                break;
            case READ_ONLY:
                message = R.string.nfc_write_read_only;
                break;
            case TOO_SMALL:
                message = R.string.nfc_write_too_small;
                break;
            default:
                message = R.string.nfc_write_failed;
                break;
        }
        resultView.setText(message);
        resultView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            if (lastResult == NfcWriteResult.SUCCESS) {
                mListener.onFinish();
            }
            mListener.onDismiss();
        }
    }
}
