/*
 * Looks up the recycler view and progress bar by id in the inflated root and stores them in
 * CommanderFragment's fields, throwing if either is missing or of the wrong type; unbind nulls
 * those fields and the target.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cylero.com.bastappchicos.R;

public class CommanderFragment_ViewBinding implements Unbinder {
    private CommanderFragment target;

    public CommanderFragment_ViewBinding(CommanderFragment target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.soundsRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        CommanderFragment target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mProgressBar = null;
    }
}
