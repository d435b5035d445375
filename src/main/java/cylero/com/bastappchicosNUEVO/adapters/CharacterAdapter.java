/*
 * Shows characters as image-and-name rows in a RecyclerView and passes the tapped character to one
 * listener given at construction. Images load through Picasso at a fixed square size, with a
 * placeholder. A search string narrows the rows: CharacterFilter matches names from the full list
 * and swaps its result into the list that rows bind from. Clicks look the character up in that
 * current list, so the listener gets the character shown at the tapped row.
 */
package cylero.com.bastappchicosNUEVO.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists characters and filters them by name. characters is what rows bind from, and
 * unfilteredCharacters keeps the list given to the constructor.
 */
public class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.CharacterViewHolder> implements Filterable {

    public interface OnCharacterClickListener {

        void onCharacterClick(BastappCharacter character);
    }

    private List<BastappCharacter> characters;
    /**
     * Public and read directly by filtering; replacing it changes what later searches match
     * against, but not what is currently shown.
     */
    public List<BastappCharacter> unfilteredCharacters;
    private Context context;
    private OnCharacterClickListener listener;

    private CharacterFilter filter;

    /**
     * Both lists start as the caller's list object, kept without copying.
     */
    public CharacterAdapter(final Context context, final List<BastappCharacter> characters, final OnCharacterClickListener listener) {
        this.characters = characters;
        this.context = context;
        this.unfilteredCharacters = characters;
        this.listener = listener;
    }

    public class CharacterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.characterImage) ImageView mCharacterImage;

        @BindView(R.id.characterName) TextView mCharacterName;

        public CharacterViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        public void bind(final BastappCharacter character) {
            // The image is resized to 250 by 250 pixels and center-cropped, so an image of any
            // aspect ratio fills a square without stretching; the loader drawable shows until the
            // image arrives.
            Picasso.with(context).load(character.getImage())
                    .resize(250, 250)
                    .centerCrop()
                    .placeholder(R.drawable.loader)
                    .into(mCharacterImage);
            mCharacterName.setText(character.getName());
        }

        @Override
        public void onClick(final View v) {
            // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) if the row is being removed
            // or layout is pending, which would make characters.get throw; otherwise it indexes
            // the current list, which may be a filter result.
            int position = getAdapterPosition();
            BastappCharacter character = characters.get(position);
            listener.onCharacterClick(character);
        }

    }

    @Override
    public CharacterViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.character_item, viewGroup, false);
        return new CharacterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CharacterViewHolder holder, final int position) {
        BastappCharacter character = this.characters.get(position);
        holder.bind(character);
    }

    @Override
    public int getItemCount() {
        return characters.size();
    }

    @Override
    public void onViewRecycled(final CharacterViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public long getItemId(final int position) {
        return super.getItemId(position);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CharacterFilter();
        }
        return filter;
    }

    public class CharacterFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                // The constraint is lowercased once and each name is lowercased for its check, so
                // "ana" matches "Mariana"; a null or empty constraint goes to the else branch
                // instead.
                String filter = constraint.toString().toLowerCase();
                List<BastappCharacter> filteredList = new ArrayList<BastappCharacter>();
                for (int i = 0; i < unfilteredCharacters.size(); i++) {
                    String filterableString = unfilteredCharacters.get(i).getName();
                    if (filterableString.toLowerCase().contains(filter)) {
                        BastappCharacter character = unfilteredCharacters.get(i);
                        // Each match is a new BastappCharacter built from the original's fields,
                        // including its download flag, so changes made to an object taken from a
                        // filtered row do not reach the object in unfilteredCharacters.
                        filteredList.add(new BastappCharacter(character.getId(), character.getName(), character.getJson(), character.getZip(), character.getImage(), character.getFolder(), character.isDownloaded()));
                    }
                }
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                // With no search text, the full list object itself is returned, which restores the
                // original rows and objects.
                results.count = unfilteredCharacters.size();
                results.values = unfilteredCharacters;
            }
            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Runs on the main thread; the whole list is redrawn because the result can differ in
            // any row.
            characters = (List<BastappCharacter>) results.values;
            notifyDataSetChanged();
        }
    }
}
