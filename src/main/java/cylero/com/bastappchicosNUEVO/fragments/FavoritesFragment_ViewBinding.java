/*
 * Binds a FavoritesFragment to its views: the constructor looks up four views in the given root
 * and stores them in the fragment's fields, and unbind sets those fields back to null.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cylero.com.bastappchicos.R;

public class FavoritesFragment_ViewBinding implements Unbinder {
  private FavoritesFragment target;

  public FavoritesFragment_ViewBinding(FavoritesFragment target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is missing or the view has another type, so a layout
    // mismatch shows up at bind time instead of later as a null or a wrong cast.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.soundsRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mEmptyContainer = Utils.findRequiredViewAsType(source, R.id.emptyContainer, "field 'mEmptyContainer'", LinearLayout.class);
    target.mEmptyImage = Utils.findRequiredViewAsType(source, R.id.emptyImage, "field 'mEmptyImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    FavoritesFragment target = this.target;
    // target is cleared before the fields are, so a second unbind finds null and throws instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mProgressBar = null;
    target.mEmptyContainer = null;
    target.mEmptyImage = null;
  }
}
