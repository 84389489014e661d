/*
 * Builds modal input dialogs with an HTML-formatted title, one or two prefilled text fields, and
 * OK and Cancel buttons. The single-field helpers all call show and differ only in the layout and
 * an optional autocomplete adapter. showRefer builds a number-and-nickname dialog whose contact
 * button opens a phone picker, and it returns a handler for the picker's result. Only OK reaches
 * the callback. Focus and the soft keyboard are requested at once and again 100 ms later on the UI
 * thread.
 */
package com.fendaria.johnnysapp.store.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.ui.base.ActivityEx;

import java.util.Timer;
import java.util.TimerTask;

public class DialogInput {

    /**
     * Receives the field's text when OK is pressed, after the dialog has been dismissed; a null
     * listener makes OK just close the dialog.
     */
    public interface AfterDialog {
        void run(String result);
    }

    public static void showInt(final Context context, String def, String message, final AfterDialog listener) {

        show(context, R.layout.ja_dialog_input_int, def, message, null, listener);
    }

    public static void showString(final Context context, String def, String message, final AfterDialog listener) {

        show(context, R.layout.ja_dialog_input_text, def, message, null, listener);
    }

    public static void showAutoString(final Context context, String def, String message, ArrayAdapter<String> adapter, final AfterDialog listener) {

        show(context, R.layout.ja_dialog_input_text, def, message, adapter, listener);
    }

    public static void showStringMulti(final Context context, String def, String message, final AfterDialog listener) {

        show(context, R.layout.ja_dialog_input_text_multiline, def, message, null, listener);
    }

    /**
     * The layout must contain an EditText with id input. When adapter is non-null, that view must
     * be an AutoCompleteTextView or the cast throws ClassCastException. The context must be an
     * Activity, because the delayed focus task casts it in order to reach the UI thread.
     */
    public static void show(final Context context, final int layout, String def, String message, ArrayAdapter<String> adapter, final AfterDialog listener) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(Html.fromHtml(message));

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layout, null);

        final EditText input = v.findViewById(R.id.input);
        input.setText(def);

        if (adapter != null)
            ((AutoCompleteTextView) input).setAdapter(adapter);

        alert.setView(v);

        // Back presses and outside touches do not close the dialog, so it closes only through OK
        // or Cancel. The dismiss and cancel listeners hide the keyboard on every closing path.
        alert.setCancelable(false);
        alert.setOnDismissListener(dialog -> {
            ActivityEx.hideFocus(context, input);
        }).setOnCancelListener(dialog -> {
            ActivityEx.hideFocus(context, input);
        });

        alert.setPositiveButton(R.string.action_ok, (dialog, whichButton) -> {
            ActivityEx.hideFocus(context, input);
            dialog.dismiss();

            if (listener != null)
                listener.run(input.getText().toString());
        });

        alert.setNegativeButton(R.string.action_cancel, (dialog, whichButton) -> {
            ActivityEx.hideFocus(context, input);
            dialog.cancel();
        });

        alert.show();

        // One-shot timer: the task cancels its own Timer so the timer thread ends after this
        // single run. It then repeats the focus and keyboard request 100 ms after show, on the UI
        // thread, because views may only be touched there.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                ((Activity) context).runOnUiThread(() -> {
                    input.requestFocus();
                    ActivityEx.showFocus(context, input);
                });
            }
        }, 100);

        input.requestFocus();
        ActivityEx.showFocus(context, input);
    }

    public interface AfterDialogEx {
        void run(String number, String nickName);
    }

    /**
     * Mirrors Activity.onActivityResult; the host activity must forward its results to the object
     * that showRefer returns, or a picked contact never reaches the dialog.
     */
    public interface ActivityResult {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Follows the same flow as show, but with two fields; the number field gets focus and the
     * keyboard. The contact picker is started through the activity, so its result arrives there
     * and must be passed to the returned handler.
     */
    public static ActivityResult showRefer(final ActivityEx context, String def, String nickName, String message, final AfterDialogEx listener) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(Html.fromHtml(message));

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.ja_dialog_input_refer, null);

        final EditText edNumber = v.findViewById(R.id.edNumber);
        ImageButton btContact = v.findViewById(R.id.imgbtnContact);

        final EditText edNickName = v.findViewById(R.id.edNickName);
        edNumber.setText(def);
        edNickName.setText(nickName);

        btContact.setOnClickListener(v1 -> {

            Intent it = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // Request code 650 is the value the returned handler checks, so the two must stay
            // equal.
            context.startActivityForResult(it, 650);
        });

        alert.setView(v);

        alert.setCancelable(false);
        alert.setOnDismissListener(dialog -> {
            ActivityEx.hideFocus(context, edNumber);
        }).setOnCancelListener(dialog -> {
            ActivityEx.hideFocus(context, edNumber);
        });

        alert.setPositiveButton(R.string.action_ok, (dialog, whichButton) -> {
            ActivityEx.hideFocus(context, edNumber);
            dialog.dismiss();

            if (listener != null)
                listener.run(edNumber.getText().toString(), edNickName.getText().toString());
        });

        alert.setNegativeButton(R.string.action_cancel, (dialog, whichButton) -> {
            ActivityEx.hideFocus(context, edNumber);
            dialog.cancel();
        });

        alert.show();

        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                context.runOnUiThread(() -> {
                    edNumber.requestFocus();
                    ActivityEx.showFocus(context, edNumber);
                });
            }
        }, 100);

        edNumber.requestFocus();
        ActivityEx.showFocus(context, edNumber);

        // Handles the contact picked by the button above
        return (requestCode, resultCode, data) -> {
            // Other request codes and cancelled picks are ignored. Only the first row is read:
            // DISPLAY_NAME fills the nickname, and the number passes through
            // cleanupANumberForSearch before it replaces the number field.
            if (requestCode == 650 && resultCode == Activity.RESULT_OK) {

                Cursor cursor = context.getContentResolver().query(data.getData(), null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                            edNickName.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                            edNumber.setText(DialogInput.cleanupANumberForSearch(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                        }
                    }
                    catch (Throwable e) {
                        // On any failure the cursor is closed, any error from close is swallowed,
                        // and the original throwable is rethrown; on the normal path the cursor is
                        // closed just below.
                        try {
                            cursor.close();
                        }
                        catch (Throwable e1) {
                        }
                        throw e;
                    }
                }
                if (cursor != null)
                    cursor.close();
            }
        };
    }

    private static String[] BAD_CHARS = { " ", "(", ")", "-", "[", "]" };

    /**
     * Removes every occurrence of each BAD_CHARS entry, and null gives an empty string. Example:
     * "(012) 345-67" becomes "01234567".
     */
    public static String cleanupANumber(String number) {
        if (number == null)
            return "";

        for (int i = 0; i < BAD_CHARS.length; i++) {
            if (number.contains(BAD_CHARS[i]))
                number = number.replace(BAD_CHARS[i], "");
        }
        return number;
    }

    /**
     * After stripping formatting, a leading 0 is dropped. For a leading +, the first 3 characters
     * are dropped, or 4 when the cleaned number is longer than 13. Examples: "012 345" gives
     * "12345", "+12345678901" gives "345678901", and "+1234567890123" (14 characters) gives
     * "4567890123". Other numbers come back cleaned but otherwise unchanged.
     */
    public static String cleanupANumberForSearch(String number) {
        if (number == null)
            return "";

        number = cleanupANumber(number);
        if (number.startsWith("0"))
            number = number.substring(1);
        else if (number.startsWith("+")) {
            int nx = 1;
            if (number.length() > 13)
                nx = 2;
            number = number.substring(nx + 2);
        }
        return number;
    }
}
