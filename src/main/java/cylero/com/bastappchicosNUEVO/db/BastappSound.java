/*
 * Stores one sound as a Sugar ORM record: its title, file, character name and folder name, plus a
 * favourite flag and the favorited_at string. The four-argument constructor leaves fav false and
 * favorited_at null. All six fields are written to a Parcel and read back in the same order, so a
 * rebuilt copy keeps its favourite state.
 */
package cylero.com.bastappchicosNUEVO.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

public class BastappSound extends SugarRecord implements Parcelable {



    private String title;
    private String file;
    private String characterName;
    private String folderName;
    private boolean fav;
    /**
     * Kept as a plain String; nothing here parses or checks its format.
     */
    private String favorited_at;

    public BastappSound() {
    }

    /**
     * fav stays false and favorited_at null until the setters are called.
     */
    public BastappSound(String title, String file, String characterName, String folderName) {
        this.title = title;
        this.file = file;
        this.characterName = characterName;
        this.folderName = folderName;
    }

    /**
     * Must follow the field order of writeToParcel; any nonzero byte reads back as fav true.
     */
    protected BastappSound(Parcel in) {
        title = in.readString();
        file = in.readString();
        characterName = in.readString();
        folderName = in.readString();
        fav = in.readByte() != 0;
        favorited_at = in.readString();
    }

    public String getCharacterName() {
        return characterName;
    }

    public String getFavorited_at() {
        return favorited_at;
    }

    public String getFile() {
        return file;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFav() {
        return fav;
    }

    public void setCharacterName(String characterName) {
        this.characterName = characterName;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public void setFavorited_at(String favorited_at) {
        this.favorited_at = favorited_at;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(file);
        dest.writeString(characterName);
        dest.writeString(folderName);
        // fav travels as one byte, 1 or 0, which the Parcel constructor turns back into a boolean.
        dest.writeByte((byte) (fav ? 1 : 0));
        dest.writeString(favorited_at);
    }

    /**
     * Android looks up this static field by name to rebuild a BastappSound from a Parcel.
     */
    public static final Creator<BastappSound> CREATOR = new Creator<BastappSound>() {
        @Override
        public BastappSound createFromParcel(Parcel in) {
            return new BastappSound(in);
        }

        @Override
        public BastappSound[] newArray(int size) {
            return new BastappSound[size];
        }
    };
}
