/*
 * Wraps an Android Button for a native item: createView hooks clicks to the native onClicked
 * callback with the item's pointer, and setText posts text changes to the activity's UI thread.
 */
package net.brineza.nativeqml.items;

import android.view.View;
import android.widget.Button;

import net.brineza.nativeqml.NativeQmlItem;

import org.qtproject.qt5.android.QtNative;

public class NativeButtonItem extends NativeQmlItem {

    /**
     * Created from the Qt activity when the item is constructed, before createView runs.
     */
    private Button m_button = new Button(QtNative.activity());

    public NativeButtonItem(long nativePtr) {
        super(nativePtr);
    }

    @Override
    protected View createView() {
        m_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClicked(m_nativePtr);
            }
        });

        return m_button;
    }

    public void setText(final String text) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_button.setText(text);
            }
        });
    }

    public static native void onClicked(long nativePtr);

}
