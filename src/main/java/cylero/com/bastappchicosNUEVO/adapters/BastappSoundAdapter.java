/*
 * Shows a list of sounds in a RecyclerView, with share and favourite buttons on each row, and
 * narrows the list by title through a filter. Rows bind from sounds, while unfilteredSounds keeps
 * the list the constructor was given. SoundFilter builds a new list of matches from
 * unfilteredSounds and swaps it into sounds. Row and button clicks are turned into the row's
 * adapter position and passed to the listeners the owning screen sets, which can then look the
 * sound up in the same current list through getSound or getSounds.
 */
package cylero.com.bastappchicosNUEVO.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;
import cylero.com.bastappchicosNUEVO.db.BastappSound;
import cylero.com.bastappchicosNUEVO.util.MessengerApps;

import java.util.ArrayList;
import java.util.List;

public class BastappSoundAdapter extends RecyclerView.Adapter<BastappSoundAdapter.SoundViewHolder> implements Filterable {
    /**
     * The list rows are drawn from; it is either unfilteredSounds itself or the latest filter
     * result, so positions passed to listeners refer to this list.
     */
    private ArrayList<BastappSound> sounds;
    /**
     * Holds the constructor's list; filtering reads from it and never modifies it.
     */
    private ArrayList<BastappSound> unfilteredSounds;
    private SoundFilter filter;

    /**
     * Its download state decides, for every row alike, whether the share and favourite buttons
     * appear or the online text is shown instead.
     */
    private BastappCharacter character;
    private Context context;

    private SoundActionListener actionListener;
    private OnSoundItemClickListener clickListener;
    private OnSoundItemLongClickListener longClickListener;

    public void setOnItemLongClickListener(final OnSoundItemLongClickListener soundItemLongClickListener) {
        this.longClickListener = soundItemLongClickListener;
    }

    public void setSoundActionListener(final SoundActionListener soundActionListener) {
        this.actionListener = soundActionListener;
    }

    public class SoundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        @BindView(R.id.titleSound)
        TextView titleSound;
        @BindView(R.id.durationSound) TextView characterName;
        @BindView(R.id.messenger) ImageButton messenger;
        @BindView(R.id.telegram) ImageButton telegram;
        @BindView(R.id.whatsapp) ImageButton whatsApp;
        @BindView(R.id.onlineText) TextView onlineText;
        @BindView(R.id.fav) ImageButton fav;
        @BindView(R.id.multiShare) ImageButton multiShare;

        public SoundViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Sets the sound's title and character name, then sets the buttons from the adapter's
         * character, not from the sound. If the character is not downloaded, all five buttons are
         * hidden and onlineText is shown. Otherwise each messenger button gets this holder as its
         * click listener only when MessengerApps reports that app saved, and is hidden when it is
         * not.
         */
        public void bind(final BastappSound sound) {
            titleSound.setText(sound.getTitle());
            characterName.setText(sound.getCharacterName());
            if (!character.isDownloaded()) {
                messenger.setVisibility(View.GONE);
                telegram.setVisibility(View.GONE);
                whatsApp.setVisibility(View.GONE);
                fav.setVisibility(View.GONE);
                multiShare.setVisibility(View.GONE);
                onlineText.setVisibility(View.VISIBLE);
            } else {
                updateFavIcon(sound);
                if (MessengerApps.isWhatsappSaved(context)) {
                    whatsApp.setOnClickListener(this);
                } else {
                    whatsApp.setVisibility(View.GONE);
                }
                if (MessengerApps.isTelegramSaved(context)) {
                    telegram.setOnClickListener(this);
                } else {
                    telegram.setVisibility(View.GONE);
                }
                if (MessengerApps.isFacebookSaved(context)) {
                    messenger.setOnClickListener(this);
                } else {
                    messenger.setVisibility(View.GONE);
                }
                if (MessengerApps.isAnyMessengerMissing(context)) {
                    multiShare.setOnClickListener(this);
                } else {
                    multiShare.setVisibility(View.GONE);
                }
                fav.setOnClickListener(this);
            }
        }

        /**
         * Picks the filled icon tinted colorLike for a favourite and the outlined icon tinted
         * light_gray otherwise; the icon reflects isFav only as it was at the time of this call.
         */
        public void updateFavIcon(final BastappSound sound) {
            if (sound.isFav()) {
                fav.setImageResource(R.drawable.ic_favorite_black_24px);
                fav.setColorFilter(ContextCompat.getColor(context, R.color.colorLike));
            } else {
                fav.setImageResource(R.drawable.ic_favorite_border_black_24px);
                fav.setColorFilter(ContextCompat.getColor(context, R.color.light_gray));
            }
        }

        @Override
        public void onClick(final View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or before layout catches up; listeners receive that value as is and must
            // handle -1 before indexing with getSound.
            int position = getAdapterPosition();
            // The row and each button share this one listener and are told apart by view id; a row
            // click is the case where v's id is R.id.sound_item. Row clicks need clickListener set
            // and button clicks need actionListener set, because neither is null-checked here.
            switch (v.getId()) {
                case R.id.sound_item:
                    clickListener.onItemClick(v, position);
                    break;
                case R.id.multiShare:
                    actionListener.onMultiShareClick(position);
                    break;
                case R.id.messenger:
                    actionListener.onMessengerClick(position);
                    break;
                case R.id.telegram:
                    actionListener.onTelegramClick(position);
                    break;
                case R.id.whatsapp:
                    actionListener.onWhatsAppClick(position);
                    break;
                case R.id.fav:
                    actionListener.onFavClick(position);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(final View v) {
            // Long clicks are optional: when no listener is set, the press is still consumed.
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true marks the long press as handled, so Android does not also deliver a
            // normal click to onClick for the same press.
            return true;
        }

    }

    /**
     * sounds and unfilteredSounds start as the same list object, kept without copying, so until a
     * filter runs, any change made through getSounds reaches both.
     */
    public BastappSoundAdapter(final ArrayList<BastappSound> sounds, final BastappCharacter character, final Context context) {
        this.sounds = sounds;
        this.character = character;
        this.context = context;
        this.unfilteredSounds = sounds;
    }

    @Override
    public int getItemCount() {
        // Counts the current list, which may be a filter result.
        return this.sounds.size();
    }

    @Override
    public void onBindViewHolder(final SoundViewHolder holder, final int position) {
        BastappSound sound = this.sounds.get(position);
        holder.bind(sound);
    }

    public void setOnItemClickListener(final OnSoundItemClickListener soundItemClickListener) {
        this.clickListener = soundItemClickListener;
    }

    @Override
    public SoundViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated with the parent for its layout params but not attached (false), because
        // RecyclerView attaches rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sound_item, parent, false);
        return new SoundViewHolder(v);
    }

    /**
     * Returns the live current list, so after filtering it holds only the matches and its indexes
     * line up with adapter positions.
     */
    public ArrayList<BastappSound> getSounds() {
        return sounds;
    }

    public BastappSound getSound(final int index) {
        return this.sounds.get(index);
    }

    @Override
    public Filter getFilter() {
        // One filter is created on the first request and reused afterwards.
        if (filter == null){
            filter = new SoundFilter();
        }
        return filter;
    }

    public class SoundFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                constraint = constraint.toString().toLowerCase();
                List<BastappSound> filteredList = new ArrayList<>();
                for (int i = 0; i < unfilteredSounds.size(); i++) {
                    String filterableString = unfilteredSounds.get(i).getTitle();
                    if (filterableString.toLowerCase().contains(constraint)) {
                        BastappSound filteredSound = unfilteredSounds.get(i);
                        // Matches are the sounds themselves, so changing fav on a filtered row
                        // reaches the full list and the row's database record.
                        filteredList.add(filteredSound);
                    }
                }
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                // A null or empty constraint returns unfilteredSounds itself, so clearing the
                // search restores the full list object rather than a copy.
                results.count = unfilteredSounds.size();
                results.values = unfilteredSounds;
            }
            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Runs on the main thread; sounds now points to the result list, and every row is
            // redrawn because the change isn't reported item by item.
            sounds = (ArrayList<BastappSound>) results.values;
            notifyDataSetChanged();
        }
    }

    public interface OnSoundItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnSoundItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Each callback receives the adapter position of the row whose button was tapped; the listener
     * looks the sound up itself, for example through getSound.
     */
    public interface SoundActionListener {
        void onMessengerClick(int position);
        void onTelegramClick(int position);
        void onWhatsAppClick(int position);
        void onFavClick(int position);
        void onMultiShareClick(int position);
    }

}
