package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MySpinner extends Spinner {

     // CONSTRUCTORS

     public MySpinner(Context context) {
          super(context);
     }

     public MySpinner(Context context, AttributeSet attrs) {
          super(context, attrs);
     }

     public MySpinner(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
     }

     // ALTERED METHODS

     @Override
     public void setSelection (int position, boolean animate) {
          boolean sameSelected = position == getSelectedItemPosition();
          super.setSelection(position, animate);
          if (sameSelected && getOnItemSelectedListener() != null) {
               // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
               getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
          }
     }

     @Override
     public void setSelection (int position) {
          boolean same_sel = position == getSelectedItemPosition();
          super.setSelection(position);
          if (same_sel && getOnItemSelectedListener() != null) {
               // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
               getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
          }
     }
}
