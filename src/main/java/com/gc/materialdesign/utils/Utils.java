/*
 * Static helpers that turn density-independent pixels into pixels and add up a view's offsets
 * through its parents to place it inside the activity's content view.
 */
package com.gc.materialdesign.utils;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class Utils {

   /**
    * Scales dp by the display density and cuts the fraction off toward zero; for example, 10 dp at
    * density 1.5 gives 15.
    */
   public static int dpToPx(float dp, Resources resources) {
       return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
   }

   /**
    * Recurses up the parents, adding each view's getTop until it reaches the view whose id is
    * android.R.id.content; that view's own top is counted too.
    */
   public static int getRelativeTop(View myView) {

       if (myView.getId() == android.R.id.content)
           return myView.getTop();
       else
           return myView.getTop() + getRelativeTop((View) myView.getParent());
   }

   public static int getRelativeLeft(View myView) {

       if (myView.getId() == android.R.id.content)
           return myView.getLeft();
       else
           return myView.getLeft() + getRelativeLeft((View) myView.getParent());
   }
}
