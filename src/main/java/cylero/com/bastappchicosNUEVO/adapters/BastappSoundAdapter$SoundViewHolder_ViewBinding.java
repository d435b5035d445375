/*
 * Connects a sound row holder's view fields to the views inside a row layout, and can clear them
 * again later. The constructor fills each field of the target from the source view by id. unbind
 * sets them all back to null and drops the target, so a binding can be unbound only once.
 */
package cylero.com.bastappchicosNUEVO.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cylero.com.bastappchicos.R;

public class BastappSoundAdapter$SoundViewHolder_ViewBinding implements Unbinder {
  private BastappSoundAdapter.SoundViewHolder target;

  public BastappSoundAdapter$SoundViewHolder_ViewBinding(BastappSoundAdapter.SoundViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field if an id is absent from the
    // layout or its view has another type, so the row layout must hold all eight ids with the
    // right view classes.
    target.titleSound = Utils.findRequiredViewAsType(source, R.id.titleSound, "field 'titleSound'", TextView.class);
    target.characterName = Utils.findRequiredViewAsType(source, R.id.durationSound, "field 'characterName'", TextView.class);
    target.messenger = Utils.findRequiredViewAsType(source, R.id.messenger, "field 'messenger'", ImageButton.class);
    target.telegram = Utils.findRequiredViewAsType(source, R.id.telegram, "field 'telegram'", ImageButton.class);
    target.whatsApp = Utils.findRequiredViewAsType(source, R.id.whatsapp, "field 'whatsApp'", ImageButton.class);
    target.onlineText = Utils.findRequiredViewAsType(source, R.id.onlineText, "field 'onlineText'", TextView.class);
    target.fav = Utils.findRequiredViewAsType(source, R.id.fav, "field 'fav'", ImageButton.class);
    target.multiShare = Utils.findRequiredViewAsType(source, R.id.multiShare, "field 'multiShare'", ImageButton.class);
  }

  @Override
  public void unbind() {
    BastappSoundAdapter.SoundViewHolder target = this.target;
    // A second unbind finds target already null and throws, instead of quietly clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleSound = null;
    target.characterName = null;
    target.messenger = null;
    target.telegram = null;
    target.whatsApp = null;
    target.onlineText = null;
    target.fav = null;
    target.multiShare = null;
  }
}
