package com.syrovik.androidsdk.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.Log;

import io.reactivex.functions.Action;

/**
 * Base of the SDK's fragments, with its info dialogs.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Shows a message with an OK button.
     *
     * @param title 0 shows no title
     */
    public void showInfoDialog(@StringRes int title, @StringRes int message) {
        showInfoDialogWithAction(title, message, null);
    }

    /**
     * Shows a message whose OK button runs the action.
     *
     * @param title  0 shows no title
     * @param action run on OK, may be null
     */
    public void showInfoDialogWithAction(@StringRes int title, @StringRes int message, final Action action) {
        // getActivity() must not be null here, so call this only while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (action == null) return;
                        // Action.run declares Exception. It is caught and logged so that a failing
                        // action doesn't crash the click handler.
                        try {
                            action.run();
                        } catch (Exception e) {
                            Log.e(BaseFragment.class.getSimpleName(), e.toString());
                        }
                    }
                });
        // Resource id 0 is never a valid id, so it stands for no title.
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
