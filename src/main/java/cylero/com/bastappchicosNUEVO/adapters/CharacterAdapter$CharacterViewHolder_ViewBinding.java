/*
 * Connects a character row holder's image and name fields to the views in its row layout by id,
 * and clears them again in unbind. Each lookup throws if its id is missing or the view found has
 * the wrong type.
 */
package cylero.com.bastappchicosNUEVO.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cylero.com.bastappchicos.R;

public class CharacterAdapter$CharacterViewHolder_ViewBinding implements Unbinder {
  private CharacterAdapter.CharacterViewHolder target;

  public CharacterAdapter$CharacterViewHolder_ViewBinding(CharacterAdapter.CharacterViewHolder target,
      View source) {
    this.target = target;

    target.mCharacterImage = Utils.findRequiredViewAsType(source, R.id.characterImage, "field 'mCharacterImage'", ImageView.class);
    target.mCharacterName = Utils.findRequiredViewAsType(source, R.id.characterName, "field 'mCharacterName'", TextView.class);
  }

  @Override
  public void unbind() {
    CharacterAdapter.CharacterViewHolder target = this.target;
    // Clearing twice is refused: the second call finds no target and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCharacterImage = null;
    target.mCharacterName = null;
  }
}
