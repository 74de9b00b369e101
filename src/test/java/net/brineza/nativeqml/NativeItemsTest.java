/*
 * Creates native item wrappers by id, as the Qt side does, and checks the Android views they place
 * in the fragment view and the calls they send back through NativeHost. Setters may run before the
 * view exists, and idle() runs the work they post to the main thread, after which the item's view
 * is a child of the fragment view. placed reads children by index, so each test expects the
 * fragment view to start empty.
 */
package net.brineza.nativeqml;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import host.NativeHost;

import net.brineza.AppHarness;
import net.brineza.helper.Utils;
import net.brineza.nativeqml.dynamic.DynamicNativeViewItem;
import net.brineza.nativeqml.items.NativeButtonItem;
import net.brineza.nativeqml.items.NativeListViewItem;
import net.brineza.nativeqml.items.NativeWebViewItem;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NativeItemsTest extends AppHarness {
    private static View placed(int index) {
        return Utils.getFragmentView().getChildAt(index);
    }

    @Test
    public void buttonIsPlacedInTheQtViewAndReportsClicks() {
        NativeButtonItem item = new NativeButtonItem(11);
        item.setText("Go");
        item.setGeometry(10, 20, 100, 50);
        // The text and geometry are posted; idle runs them, so the button exists and is
        // positioned.
        idle();
        Button button = (Button) placed(0);
        assertEquals("Go", button.getText().toString());
        // Geometry becomes the view's x and y plus layout width and height, with the numbers
        // passed through unscaled.
        assertEquals(10f, button.getX(), 0);
        assertEquals(20f, button.getY(), 0);
        assertEquals(100, button.getLayoutParams().width);
        assertEquals(50, button.getLayoutParams().height);

        // Later calls move the same view.
        item.setGeometry(5, 6, 70, 80);
        idle();
        // Still one child: a later setGeometry updates the placed view rather than adding one.
        assertEquals(1, Utils.getFragmentView().getChildCount());
        assertEquals(5f, button.getX(), 0);
        assertEquals(80, button.getLayoutParams().height);
        button.performClick();
        // The click reports the id given at construction.
        assertEquals(11L, lastCall("onClicked").get(0));
    }

    @Test
    public void listViewReportsRowsAndScrolling() throws Exception {
        NativeListViewItem item = new NativeListViewItem(12);
        item.setNumItems(30);
        // Fractional sizes are truncated: 40.7 gives 40-pixel rows and 2.9 a 2-pixel divider.
        item.setItemHeight(40.7);
        item.setDividerHeight(2.9);
        item.setGeometry(0, 0, 200, 100);
        idle();
        ListView list = (ListView) placed(0);
        assertEquals(30, list.getAdapter().getCount());
        assertEquals(2, list.getDividerHeight());
        int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        // Measured and laid out by hand at 200 by 100 so the list creates its first rows.
        list.measure(width, height);
        list.layout(0, 0, 200, 100);
        assertEquals(40, list.getChildAt(0).getHeight());
        // Each new row reports the item id, -1 and its position; only the first three are checked.
        List<NativeHost.Call> rows = NativeHost.calls("listItemCreated");
        assertEquals("[listItemCreated[12, -1, 0], listItemCreated[12, -1, 1], listItemCreated[12, -1, 2]]",
                rows.subList(0, 3).toString());

        // Rows are 40 pixels and dividers 2: 50 pixels down, row 1 starts 8 pixels above the top.
        list.scrollListBy(50);
        // One row plus its divider is 42 pixels, and 50 - 42 = 8, so the report is item id, row 1,
        // offset -8.
        assertEquals("[12, 1, -8]", lastCall("listScrollOffsetChanged").toString());

        // The Qt thread changes count and height between a measure and a layout: the list sees them
        // with its refresh, and rows already shown take the new height.
        list.requestLayout();
        list.measure(width, height);
        // The setters run on another thread, as calls from Qt do, while the list sits between
        // measure and layout.
        Thread qt = new Thread(() -> { item.setNumItems(40); item.setItemHeight(50); });
        qt.start();
        qt.join();
        list.layout(0, 0, 200, 100);
        // Idling after the layout runs the refresh the setters posted.
        idle();
        assertEquals(40, list.getAdapter().getCount());
        // A row already on screen takes the new 50-pixel height, not only rows created later.
        assertEquals(50, list.getChildAt(0).getHeight());
    }

    @Test
    public void webViewLoadsUrlsGivenBeforeAndAfterItExists() {
        NativeWebViewItem item = new NativeWebViewItem(13);
        // The URL is given before any view exists and must be kept until the view is created.
        item.loadUrl("https://first.example/");
        item.setGeometry(0, 0, 300, 200);
        idle();
        WebView view = (WebView) placed(0);
        assertEquals("https://first.example/", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        item.loadUrl("https://second.example/");
        idle();
        assertEquals("https://second.example/", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void dynamicViewIsBuiltFromTheClassNameOnceInstantiated() {
        // The class name that the item asks for through viewClassName comes from this map, keyed
        // by item id.
        NativeHost.viewClassNames.put(14L, "android.widget.TextView");
        DynamicNativeViewItem item = new DynamicNativeViewItem(14);
        // No view yet: nothing is placed, and a later call tries again.
        item.setGeometry(1, 2, 3, 4);
        idle();
        assertEquals(0, Utils.getFragmentView().getChildCount());
        // null asks the item to build the view from the class name; the view is reported as the
        // second argument of viewCreated.
        item.instantiateView(null);
        idle();
        View view = (View) lastCall("viewCreated").get(1);
        assertTrue(view instanceof TextView);
        item.setGeometry(1, 2, 3, 4);
        idle();
        // The repeated geometry call now places that same view.
        assertSame(view, placed(0));

        View given = new View(activity);
        DynamicNativeViewItem givenItem = new DynamicNativeViewItem(15);
        // A view passed in is used as it is, and is reported in the same way.
        givenItem.instantiateView(given);
        idle();
        assertSame(given, lastCall("viewCreated").get(1));
    }

    @Test
    public void badViewClassNamesCreateNothing() {
        // An empty name, a class that does not exist, and two classes that are not Views.
        String[] names = {"", "org.example.Missing", "java.lang.String", "android.app.Dialog"};
        for (int i = 0; i < names.length; i++) {
            NativeHost.viewClassNames.put(20L + i, names[i]);
            new DynamicNativeViewItem(20 + i).instantiateView(null);
        }
        idle();
        // Each item asked for its class name once, yet none reported a view.
        assertEquals(4, NativeHost.calls("viewClassName").size());
        assertTrue(NativeHost.calls("viewCreated").isEmpty());
    }
}
