package net.brineza.nativeqml;

import android.view.View;
import android.view.ViewGroup;

import net.brineza.helper.Utils;

import org.qtproject.qt5.android.QtNative;

/**
 * Base of the native views that QML places over the Qt window. The native item identified by the
 * pointer places this one through setGeometry.
 */
public abstract class NativeQmlItem {

    protected final String LOG_TAG = getClass().getSimpleName();

    protected long m_nativePtr;

    /**
     * Made once by createView, on the first setGeometry call where it gives a view.
     */
    private View m_view;

    public NativeQmlItem(long nativePtr) {
        m_nativePtr = nativePtr;
    }

    protected abstract View createView();

    /**
     * Places the view in the Qt window's view group, in pixels.
     */
    public void setGeometry(final int x, final int y, final int width, final int height) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_view == null) {
                    m_view = createView();
                    if (m_view == null)
                        return;
                    Utils.getFragmentView().addView(m_view, width, height);
                }
                // The view group's own kind of layout params is kept; only its size changes.
                ViewGroup.LayoutParams params = m_view.getLayoutParams();
                params.width = width;
                params.height = height;
                m_view.setLayoutParams(params);
                m_view.setX(x);
                m_view.setY(y);
            }
        });
    }
}
