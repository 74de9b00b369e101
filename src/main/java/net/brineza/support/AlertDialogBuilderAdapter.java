/*
 * Defines a chainable dialog builder, so callers can configure and show an alert dialog without
 * knowing which AlertDialog.Builder class backs it. The two implementations wrap the framework
 * builder and the support-library builder. Each setter returns the adapter so calls can chain, and
 * create or show ends the chain with a Dialog.
 */
package net.brineza.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

public interface AlertDialogBuilderAdapter {
    /**
     * Each overload that takes an int expects a resource id. The matching CharSequence overload
     * takes the text itself.
     */
    AlertDialogBuilderAdapter setTitle(int titleId);

    AlertDialogBuilderAdapter setTitle(CharSequence title);

    AlertDialogBuilderAdapter setCustomTitle(View customTitleView);

    AlertDialogBuilderAdapter setMessage(int messageId);

    AlertDialogBuilderAdapter setMessage(CharSequence message);

    AlertDialogBuilderAdapter setIcon(int iconId);

    AlertDialogBuilderAdapter setIcon(Drawable icon);

    AlertDialogBuilderAdapter setIconAttribute(int attrId);

    /**
     * The listener runs when this button is clicked. The three button kinds (positive, negative,
     * neutral) each take their label as a resource id or as text.
     */
    AlertDialogBuilderAdapter setPositiveButton(int textId,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setPositiveButton(CharSequence text,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setNegativeButton(int textId,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setNegativeButton(CharSequence text,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setNeutralButton(int textId,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setNeutralButton(CharSequence text,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setCancelable(boolean cancelable);

    AlertDialogBuilderAdapter setOnCancelListener(DialogInterface.OnCancelListener onCancelListener);

    AlertDialogBuilderAdapter setOnKeyListener(DialogInterface.OnKeyListener onKeyListener);

    AlertDialogBuilderAdapter setItems(int itemsId, final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setItems(CharSequence[] items,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setAdapter(final ListAdapter adapter,
            final DialogInterface.OnClickListener listener);

    /**
     * labelColumn names the cursor column whose values are shown as the list entries.
     */
    AlertDialogBuilderAdapter setCursor(final Cursor cursor, final DialogInterface.OnClickListener listener,
            String labelColumn);

    /**
     * checkedItems holds one flag per item and gives each item's initial checked state.
     */
    AlertDialogBuilderAdapter setMultiChoiceItems(int itemsId, boolean[] checkedItems,
            DialogInterface.OnMultiChoiceClickListener listener);

    AlertDialogBuilderAdapter setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
            DialogInterface.OnMultiChoiceClickListener listener);

    /**
     * isCheckedColumn names the cursor column that gives each row's initial checked state.
     */
    AlertDialogBuilderAdapter setMultiChoiceItems(Cursor cursor, String isCheckedColumn,
            String labelColumn, DialogInterface.OnMultiChoiceClickListener listener);

    /**
     * checkedItem is the index of the entry that starts out selected.
     */
    AlertDialogBuilderAdapter setSingleChoiceItems(int itemsId, int checkedItem,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setSingleChoiceItems(CharSequence[] items, int checkedItem,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setSingleChoiceItems(ListAdapter adapter, int checkedItem,
            final DialogInterface.OnClickListener listener);

    AlertDialogBuilderAdapter setView(View view);

    /**
     * Builds the dialog from the settings so far without displaying it.
     */
    Dialog create();

    /**
     * Builds the dialog, displays it and returns it in one step.
     */
    Dialog show();
}
