package net.brineza.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import host.NativeHost;

import net.brineza.AppHarness;
import net.brineza.support.AppCompatAlertDialogBuilder;
import net.brineza.support.DefaultAlertDialogBuilder;

import org.junit.Test;

import static org.junit.Assert.*;

public class DialogsTest extends AppHarness {
    private static AlertDialog shownAlert() {
        return (AlertDialog) shownDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void messageBoxReportsOkCancelAndDismissal() {
        NativeUtils.displayMessageBox(1, "Title", "Text", 1);
        AlertDialog dialog = shownAlert();
        assertEquals("Text", text(dialog, android.R.id.message));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        NativeUtils.displayMessageBox(2, "", "Text", 2);
        dialog = shownAlert();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        NativeUtils.displayMessageBox(3, "Title", "", 1);
        shownAlert().cancel();
        idle();
        assertEquals("[messageBoxCallback[1, true], messageBoxCallback[2, false], messageBoxCallback[3, false]]",
                NativeHost.calls("messageBoxCallback").toString());
    }

    @Test
    public void alertDialogUsesItsLabelsAndReportsCancel() {
        NativeUtils.displayAlertDialog(4, "Delete?", "", "Yes", "No");
        AlertDialog dialog = shownAlert();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        // Empty labels: the positive button says OK and there is no negative one.
        NativeUtils.displayAlertDialog(5, "", "Sure?", "", "");
        dialog = shownAlert();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        NativeUtils.displayAlertDialog(6, "T", "D", "", "");
        shownAlert().cancel();
        idle();
        assertEquals("[alertDialogCallback[4, false], alertDialogCallback[5, true], alertDialogCallback[6, false]]",
                NativeHost.calls("alertDialogCallback").toString());
    }

    @Test
    public void textInputReportsTheTextOrNull() {
        NativeUtils.displayTextInput(7, "Name", "", "first name", "Ann", "", "");
        AlertDialog dialog = shownAlert();
        EditText input = (EditText) findEditText(dialog.getWindow().getDecorView());
        assertEquals("first name", input.getHint().toString());
        assertEquals("Ann", input.getText().toString());
        input.setText("Anna");
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        NativeUtils.displayTextInput(8, "", "", "", "", "Save", "Drop");
        press(shownAlert(), DialogInterface.BUTTON_NEGATIVE);
        NativeUtils.displayTextInput(9, "", "", "", "", "", "");
        shownAlert().cancel();
        idle();
        assertEquals(Arrays.asList(7L, true, "Anna"), NativeHost.calls("textInputCallback").get(0).args);
        assertEquals(Arrays.asList(8L, false, null), NativeHost.calls("textInputCallback").get(1).args);
        assertEquals(Arrays.asList(9L, false, null), NativeHost.calls("textInputCallback").get(2).args);
    }

    private static View findEditText(View view) {
        if (view instanceof EditText)
            return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findEditText(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void alertSheetReportsTheChosenIndexOrMinusOne() {
        NativeUtils.displayAlertSheet(10, "Pick", new String[] {"Red", "Green", "Blue"}, true);
        AlertDialog dialog = shownAlert();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        NativeUtils.displayAlertSheet(11, "", new String[] {"Red"}, true);
        shownAlert().cancel();
        idle();
        assertEquals("[alertSheetCallback[10, 1], alertSheetCallback[11, -1]]", NativeHost.calls("alertSheetCallback").toString());
    }

    @Test
    public void datePickerStartsAtTheInitialDateWithinItsLimits() {
        Calendar initial = new GregorianCalendar(2024, Calendar.MARCH, 15);
        Calendar min = new GregorianCalendar(2024, Calendar.JANUARY, 1);
        Calendar max = new GregorianCalendar(2024, Calendar.DECEMBER, 31);
        NativeUtils.displayDatePicker(12, initial.getTime(), min.getTime(), max.getTime());
        DatePickerDialog dialog = (DatePickerDialog) shownDialog();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(min.getTimeInMillis(), picker.getMinDate());
        assertEquals(max.getTimeInMillis(), picker.getMaxDate());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        NativeUtils.displayDatePicker(13, null, null, null);
        dialog = (DatePickerDialog) shownDialog();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), dialog.getDatePicker().getYear());
        dialog.cancel();
        idle();
        assertEquals("[datePickerCallback[12, true, 2024, 2, 15], datePickerCallback[13, false, 0, 0, 0]]",
                NativeHost.calls("datePickerCallback").toString());
    }

    @Test
    public void dialogBuildersAndThemedContexts() {
        assertTrue(Utils.getAlertDialogBuilder() instanceof AppCompatAlertDialogBuilder);
        ContextThemeWrapper themed = (ContextThemeWrapper) Utils.getThemedContext();
        assertEquals(activity.getResources().getIdentifier(Utils.APP_COMPAT_THEME, "style", activity.getPackageName()),
                themed.getThemeResId());

        Dialog platform = new DefaultAlertDialogBuilder(new android.app.AlertDialog.Builder(activity))
                .setTitle("Platform").setMessage("Body").show();
        assertTrue(platform instanceof android.app.AlertDialog);
        assertEquals("Body", text(platform, android.R.id.message));
    }
}
