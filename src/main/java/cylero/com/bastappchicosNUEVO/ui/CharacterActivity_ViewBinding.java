/*
 * Looks up each CharacterActivity view by its id in the given root view and assigns it to the
 * matching activity field. unbind clears those fields and can run only once.
 */
package cylero.com.bastappchicosNUEVO.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cylero.com.bastappchicos.R;

public class CharacterActivity_ViewBinding implements Unbinder {
  private CharacterActivity target;

  /**
   * Each required lookup fails with the quoted field name when its id is missing or the view has
   * the wrong type.
   */
  public CharacterActivity_ViewBinding(CharacterActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mCharacterCollapseImage = Utils.findRequiredViewAsType(source, R.id.characterImage, "field 'mCharacterCollapseImage'", ImageView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.soundsRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mFabButton = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mFabButton'", FloatingActionButton.class);
    target.mRootView = Utils.findRequiredView(source, R.id.characterRootView, "field 'mRootView'");
    target.mAppBar = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'mAppBar'", AppBarLayout.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    CharacterActivity target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mCharacterCollapseImage = null;
    target.mRecyclerView = null;
    target.mFabButton = null;
    target.mRootView = null;
    target.mAppBar = null;
    target.mProgressBar = null;
  }
}
