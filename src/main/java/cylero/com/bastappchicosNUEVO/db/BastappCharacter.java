/*
 * Stores one character as a Sugar ORM record and makes it Parcelable so it can be passed between
 * Android components. The full constructor and setId write the id both to this class's own field
 * and to SugarRecord, so a later save is stored under that id. getId returns the class's own
 * field. Only the five strings go into a Parcel, so a copy rebuilt from one has a null id and
 * downloaded set to false.
 */
package cylero.com.bastappchicosNUEVO.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

public class BastappCharacter extends SugarRecord implements Parcelable{

    /**
     * Own copy of the id, returned by getId; kept equal to SugarRecord's id only by the full
     * constructor and setId.
     */
    private Long id;
    private String name;
    private String json;
    private String zip;
    private String image;
    private String folder;
    /**
     * Defaults to false, so objects made by the empty or the Parcel constructor start as not
     * downloaded.
     */
    private Boolean downloaded = false;

    public BastappCharacter() {
    }

    public BastappCharacter(Long id, String name, String json, String zip, String image, String folder, Boolean downloaded) {
        this.id = id;
        // Sugar saves SugarRecord's own id field, so the server id goes there too.
        super.setId(id);
        this.name = name;
        this.json = json;
        this.zip = zip;
        this.image = image;
        this.folder = folder;
        this.downloaded = downloaded;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one order without the other swaps
     * the strings around.
     */
    protected BastappCharacter(Parcel in) {
        name = in.readString();
        json = in.readString();
        zip = in.readString();
        image = in.readString();
        folder = in.readString();
    }

    public String getFolder() {
        return folder;
    }

    /**
     * Reads this class's field rather than SugarRecord's, so it is null unless the full
     * constructor or setId set it.
     */
    @Override
    public Long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getJson() {
        return json;
    }

    public String getName() {
        return name;
    }

    public String getZip() {
        return zip;
    }

    public Boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Sets both copies so getId and Sugar's saves agree on the same id.
     */
    @Override
    public void setId(Long id) {
        this.id = id;
        super.setId(id);
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Zero because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(json);
        dest.writeString(zip);
        dest.writeString(image);
        dest.writeString(folder);
    }

    /**
     * Android finds this static field by name when rebuilding a BastappCharacter from a Parcel.
     */
    public static final Creator<BastappCharacter> CREATOR = new Creator<BastappCharacter>() {
        @Override
        public BastappCharacter createFromParcel(Parcel in) {
            return new BastappCharacter(in);
        }

        @Override
        public BastappCharacter[] newArray(int size) {
            return new BastappCharacter[size];
        }
    };


}
