/*
 * Looks up the fragment's three views by id in the inflated root and assigns them to its fields,
 * failing when a view is missing or has the wrong type. unbind clears those fields and the stored
 * target, and a second call throws.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cylero.com.bastappchicos.R;

public class CharactersFragment_ViewBinding implements Unbinder {
  private CharactersFragment target;

  public CharactersFragment_ViewBinding(CharactersFragment target, View source) {
    this.target = target;

    // The string names the field in the error thrown when the view is absent or of another class.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.characterReciclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mNoConexion = Utils.findRequiredViewAsType(source, R.id.no_conexion, "field 'mNoConexion'", LinearLayout.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    CharactersFragment target = this.target;
    // target is nulled below, so a second unbind call ends up here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mNoConexion = null;
    target.mProgressBar = null;
  }
}
