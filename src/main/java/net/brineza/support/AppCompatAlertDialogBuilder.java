/*
 * Lets code written against AlertDialogBuilderAdapter build dialogs with the support-library
 * AlertDialog.Builder from android.support.v7.app. Every setter passes its arguments unchanged to
 * the wrapped builder and then returns this adapter instead of the builder's own return value.
 * That keeps chained calls on the adapter type. All dialog settings accumulate in the wrapped
 * builder, and this class keeps no other state.
 */
package net.brineza.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

public class AppCompatAlertDialogBuilder implements AlertDialogBuilderAdapter {
    /**
     * Holds the builder passed to the constructor, and this field is never reassigned. The
     * reference is stored, not copied, so anyone else holding the same builder sees and affects
     * the same settings.
     */
    private final AlertDialog.Builder m_builder;
    /**
     * There is no null check here. A null builder only fails, with a NullPointerException, on the
     * first call that uses it.
     */
    public AppCompatAlertDialogBuilder(AlertDialog.Builder builder) {
        m_builder = builder;
    }
    /**
     * The int overloads here and below take resource ids, which the wrapped builder resolves
     * against its own context.
     */
    public AlertDialogBuilderAdapter setTitle(int titleId){
        m_builder.setTitle(titleId);
        return this;
    }
    public AlertDialogBuilderAdapter setTitle(CharSequence title){
        m_builder.setTitle(title);
        return this;
    }
    /**
     * The custom view stands in the dialog's title area, and the builder uses it in place of the
     * plain title.
     */
    public AlertDialogBuilderAdapter setCustomTitle(View customTitleView){
        m_builder.setCustomTitle(customTitleView);
        return this;
    }
    public AlertDialogBuilderAdapter setMessage(int messageId){
        m_builder.setMessage(messageId);
        return this;
    }
    public AlertDialogBuilderAdapter setMessage(CharSequence message){
        m_builder.setMessage(message);
        return this;
    }
    public AlertDialogBuilderAdapter setIcon(int iconId){
        m_builder.setIcon(iconId);
        return this;
    }
    public AlertDialogBuilderAdapter setIcon(Drawable icon){
        m_builder.setIcon(icon);
        return this;
    }
    public AlertDialogBuilderAdapter setIconAttribute(int attrId){
        m_builder.setIconAttribute(attrId);
        return this;
    }
    /**
     * The listener is handed on as is, so it receives the dialog and the button that was clicked.
     */
    public AlertDialogBuilderAdapter setPositiveButton(int textId, final DialogInterface.OnClickListener listener){
        m_builder.setPositiveButton(textId, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener){
        m_builder.setPositiveButton(text, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setNegativeButton(int textId, final DialogInterface.OnClickListener listener){
        m_builder.setNegativeButton(textId, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener){
        m_builder.setNegativeButton(text, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setNeutralButton(int textId, final DialogInterface.OnClickListener listener){
        m_builder.setNeutralButton(textId, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener){
        m_builder.setNeutralButton(text, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setCancelable(boolean cancelable){
        m_builder.setCancelable(cancelable);
        return this;
    }
    public AlertDialogBuilderAdapter setOnCancelListener(DialogInterface.OnCancelListener onCancelListener){
        m_builder.setOnCancelListener(onCancelListener);
        return this;
    }
    public AlertDialogBuilderAdapter setOnKeyListener(DialogInterface.OnKeyListener onKeyListener){
        m_builder.setOnKeyListener(onKeyListener);
        return this;
    }
    /**
     * The listener gets the index of the list entry that was tapped.
     */
    public AlertDialogBuilderAdapter setItems(int itemsId, final DialogInterface.OnClickListener listener){
        m_builder.setItems(itemsId, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setItems(CharSequence[] items, final DialogInterface.OnClickListener listener){
        m_builder.setItems(items, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setAdapter(final ListAdapter adapter, final DialogInterface.OnClickListener listener){
        m_builder.setAdapter(adapter, listener);
        return this;
    }
    /**
     * The arguments keep the builder's order: cursor, listener, then the label column.
     */
    public AlertDialogBuilderAdapter setCursor(final Cursor cursor, final DialogInterface.OnClickListener listener, String labelColumn){
        m_builder.setCursor(cursor, listener, labelColumn);
        return this;
    }
    /**
     * The checkedItems array is passed through by reference, not copied.
     */
    public AlertDialogBuilderAdapter setMultiChoiceItems(int itemsId, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener){
        m_builder.setMultiChoiceItems(itemsId, checkedItems, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener){
        m_builder.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }
    /**
     * Each row's initial checked state comes from the value in isCheckedColumn.
     */
    public AlertDialogBuilderAdapter setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn, DialogInterface.OnMultiChoiceClickListener listener){
        m_builder.setMultiChoiceItems(cursor, isCheckedColumn, labelColumn, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setSingleChoiceItems(int itemsId, int checkedItem, final DialogInterface.OnClickListener listener){
        m_builder.setSingleChoiceItems(itemsId, checkedItem, listener);
        return this;
    }
    /**
     * checkedItem is the row index that starts out selected.
     */
    public AlertDialogBuilderAdapter setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, final DialogInterface.OnClickListener listener){
        m_builder.setSingleChoiceItems(cursor, checkedItem, labelColumn, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setSingleChoiceItems(CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener listener){
        m_builder.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }
    public AlertDialogBuilderAdapter setSingleChoiceItems(ListAdapter adapter, int checkedItem, final DialogInterface.OnClickListener listener){
        m_builder.setSingleChoiceItems(adapter, checkedItem, listener);
        return this;
    }
    /**
     * The given view becomes the dialog's content area.
     */
    public AlertDialogBuilderAdapter setView(View view){
        m_builder.setView(view);
        return this;
    }
    /**
     * Each call builds a Dialog from the wrapped builder's current settings. The result is
     * returned typed as the plain Dialog base class.
     */
    public Dialog create(){
        return m_builder.create();
    }
    /**
     * Builds and displays the dialog in one step, then returns it so the caller can dismiss it
     * later.
     */
    public Dialog show(){
        return m_builder.show();
    }
}
