/*
 * Hides the soft keyboard for the window that holds the given view.
 */
package cn.lanrabex.social.library.Utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputTools {
    public static void hideSoftInput(View view){
        InputMethodManager manager = (InputMethodManager)view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is sent only while the input method reports itself active.
        if(manager.isActive()){
            manager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }
}
