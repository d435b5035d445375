/*
 * Records which row was long-pressed, so whoever handles the context menu can read that row's
 * adapter position and item id from the menu info, as with a ListView.
 */
package cylero.com.bastappchicosNUEVO.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose context menu carries the pressed row's position, as a ListView's does.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    private AdapterView.AdapterContextMenuInfo menuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // The menu info is set before super opens the menu, because building the menu reads
        // getContextMenuInfo. Before any long press, that method returns null.
        menuInfo = new AdapterView.AdapterContextMenuInfo(originalView,
                getChildAdapterPosition(originalView), getChildItemId(originalView));
        return super.showContextMenuForChild(originalView);
    }
}
