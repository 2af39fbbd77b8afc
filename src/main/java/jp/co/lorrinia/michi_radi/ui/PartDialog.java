/*
 * Builds an alert dialog with a message, an optional title, an OK button and an optional Cancel
 * button, and reports button clicks to the host activity through ExitDialogListener. The host must
 * implement that interface, since onAttach casts the context to it. Callers put the message and
 * title in the arguments bundle under ARG_MESSAGE and ARG_TITLE, and requireArguments throws if no
 * arguments were set. The two-button choice comes from the constructor and is written to the saved
 * state, because a recreated fragment is built with the no-argument constructor.
 */
package jp.co.lorrinia.michi_radi.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import jp.co.lorrinia.michi_radi.R;

public class PartDialog extends DialogFragment  {

    public interface ExitDialogListener {
        void onDialogPositiveClick();
        void onDialogNegativeClick();
    }

    private ExitDialogListener exitDialogListener;

    static final String ARG_MESSAGE = "message";
    static final String ARG_TITLE = "title";
    private static final String STATE_TWO_BUTTON = "two_button";

    //2ボタンかどうかを示す
    private boolean isTwoButton = false;

    /**
     * The framework uses this constructor when it recreates the fragment; isTwoButton is then
     * false until onCreateDialog reads the saved state.
     */
    public PartDialog() {/* Intentionally Empty */
    }
    /**
     * The Boolean is unboxed, so passing null throws NullPointerException.
     */
    public PartDialog(Boolean isTwoButton) {
        this.isTwoButton = isTwoButton;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // インターフェースのインスタンスを取得
        try {
            // Any host that does not implement the interface fails here with a ClassCastException
            // whose message starts with MainActivity.TAG.
            exitDialogListener = (ExitDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(MainActivity.TAG
                    + " must implement ExitDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The saved value overrides the constructor's value, so a recreated dialog keeps its
        // Cancel button.
        if (savedInstanceState != null) {
            isTwoButton = savedInstanceState.getBoolean(STATE_TWO_BUTTON);
        }

        Bundle b = requireArguments();
        builder.setMessage(b.getString(ARG_MESSAGE));

        if (b.getString(ARG_TITLE) != null) {
            builder.setTitle(b.getString(ARG_TITLE));
        }

        builder.setPositiveButton(getResources().getString(R.string.ok),
                (dialog, whichButton) -> {
                    // Both handlers dismiss the dialog before calling the listener.
                    dismiss();
                    exitDialogListener.onDialogPositiveClick();
                });

        if(isTwoButton) {
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    (dialog, whichButton) -> {
                        dismiss();
                        exitDialogListener.onDialogNegativeClick();
                    });
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateDialog.
        outState.putBoolean(STATE_TWO_BUTTON, isTwoButton);
    }
}
