/*
 * Builds a horizontal row of one-digit EditText cells and reads them back as one string.
 * setEtNumber must run before any input: it clears the row and gives each new cell a watcher that
 * moves focus to the next cell once it holds a digit. getInputContent joins the cells' text in
 * child order.
 */
package com.evvolin.kiosoft2.utils.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Verification-code input: a row of one-digit cells; typing a digit moves on to the next cell.
 */
public class VerificationCodeView extends LinearLayout {

    public VerificationCodeView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /** Replaces the cells with {@code number} empty ones. */
    public void setEtNumber(int number) {
        removeAllViews();
        for (int i = 0; i < number; i++) {
            final EditText cell = new EditText(getContext());
            cell.setInputType(InputType.TYPE_CLASS_NUMBER);
            // LengthFilter(1) caps each cell at one character, so the watcher's length check of 1
            // means the cell is full.
            cell.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            cell.setGravity(Gravity.CENTER);
            cell.setEms(1);
            // Captured per cell. For the last cell it equals the child count, so the bound check
            // leaves focus where it is.
            final int next = i + 1;
            cell.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 1 && next < getChildCount())
                        getChildAt(next).requestFocus();
                }
            });
            addView(cell);
        }
    }

    /** The digits entered so far, "" when none. */
    public String getInputContent() {
        // Empty cells add nothing, so cells holding 4, nothing, 7 give "47", not a fixed-length
        // code.
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++)
            code.append(((EditText) getChildAt(i)).getText());
        return code.toString();
    }
}
