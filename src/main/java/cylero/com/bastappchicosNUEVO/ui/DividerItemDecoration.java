/*
 * Gives a list a divider from just a Context, always in the VERTICAL orientation.
 */
package cylero.com.bastappchicosNUEVO.ui;

import android.content.Context;

/**
 * A divider line between the rows of a vertical list.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
