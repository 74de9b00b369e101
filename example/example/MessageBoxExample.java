/*
 * The example: does the host's part and no more. Robolectric starts the app from the manifest
 * (VPlayApplication, then VPlayActivity), the C++ side shows a message box through NativeUtils,
 * its OK button is pressed, and the callback that the C++ side received is printed.
 * Run: mvn -B -q test -Dtest=MessageBoxExample
 */
package example;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import host.NativeHost;

import net.brineza.helper.NativeUtils;
import net.brineza.helper.VPlayActivity;
import net.brineza.helper.VPlayApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxExample {
    @Test
    public void showMessageBoxAndPressOk() {
        VPlayActivity activity = Robolectric.buildActivity(VPlayActivity.class).setup().get();
        System.out.println("Started " + VPlayApplication.getContext().getClass().getName()
                + " and " + activity.getClass().getName());

        NativeUtils.displayMessageBox(42, "Hello", "Shown by the C++ side.", 1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (NativeHost.Call call : NativeHost.calls())
            System.out.println("C++ side received " + call);
    }
}
