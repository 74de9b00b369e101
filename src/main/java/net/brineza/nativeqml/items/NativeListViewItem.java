package net.brineza.nativeqml.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import net.brineza.nativeqml.NativeQmlItem;

import org.qtproject.qt5.android.QtNative;

/**
 * The list holds no item data. Each row is an empty placeholder view, and native code is told
 * which index a row now shows so it can place its own delegate over it.
 */
public class NativeListViewItem extends NativeQmlItem {

    private int m_itemCount;
    /** The count the list was last notified of; the adapter reports this one, on the UI thread. */
    private int m_shownItemCount;
    private double m_itemHeight;

    private Adapter m_adapter;
    private ListView m_view;
    private boolean m_listUpdating;

    public NativeListViewItem(long nativePtr) {
        super(nativePtr);
        m_view = new ListView(QtNative.activity());
        m_adapter = new Adapter();
        m_view.setAdapter(m_adapter);
        m_view.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list has no first child, so nothing is reported.
                View firstVisibleView = view.getChildAt(0);
                if (firstVisibleView == null)
                    return;

                int top = firstVisibleView.getTop();

                // Reports the first visible row's index and its top edge in pixels within the
                // list. The top edge goes negative while that row is partly scrolled out.
                listScrollOffsetChanged(m_nativePtr, firstVisibleItem, top);
            }
        });
    }

    private class ListItemPlaceholderView extends View {
        /**
         * -1 means the placeholder has never shown a row, so its first listItemCreated call passes
         * oldIndex -1.
         */
        public int index = -1;

        public ListItemPlaceholderView(Context context) {
            super(context);
        }
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return m_shownItemCount;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            ListItemPlaceholderView view_ = null;
            if (view != null) {
                view_ = (ListItemPlaceholderView) view;
            } else {
                // Create a view and initialize it.
                view_ = new ListItemPlaceholderView(m_view.getContext());

                view_.setBackgroundResource(android.R.drawable.list_selector_background);
            }
            // The height is truncated to whole pixels, e.g. 48.7 gives 48. It is applied to new
            // and recycled views alike, so a changed item height reaches every row.
            view_.setMinimumHeight((int)m_itemHeight);

            // Exchanging `index` and `view_.index` is not a typo here - the
            // view is actually just a placeholder and we initialize its
            // `index` field with the index of the actual list item inside.
            // This way if we ever reuse this view we can tell what delegate
            // was before and what delegate is now.

            if (view_.index != index) {
                // Fires only when a view switches rows. A view bound again to the same index sends
                // nothing.
                listItemCreated(m_nativePtr, view_.index, index);
                view_.index = index;
            }

            return view_;
        }
    }

    @Override
    protected View createView() {
        return m_view;
    }

    public void setNumItems(int value) {
        m_itemCount = value;
        updateList();
    }

    public void setItemHeight(double value) {
        m_itemHeight = value;
        updateList();
    }

    public void setDividerHeight(final double value) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Truncated to whole pixels, like the item height.
                m_view.setDividerHeight((int)value);
            }
        });
    }

    /**
     * Coalesces refreshes. While one notifyDataSetChanged is pending, further calls return at
     * once, because the pending refresh reads the latest count and height when it runs.
     */
    private synchronized void updateList() {
        if (m_listUpdating)
            return;
        m_listUpdating = true;

        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared and the count taken under the lock before notifying, so a
                // change that arrives during this refresh schedules another one.
                synchronized (NativeListViewItem.this) {
                    m_listUpdating = false;
                    m_shownItemCount = m_itemCount;
                }
                m_adapter.notifyDataSetChanged();
            }
        });
    }

    public static native void listItemCreated(long nativePtr, int oldIndex, int newIndex);
    public static native void listScrollOffsetChanged(long nativePtr, int index, int top);

}
