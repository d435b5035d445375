/*
 * Checks that the two Parcelable database records survive being written to and read from a Parcel.
 * roundTrip writes the value, rewinds to position 0, and reads it back with the given CREATOR. It
 * then asserts that reading ended exactly where writing did, so a field that is written but not
 * read, or read but not written, fails the test.
 */
package cylero.com.bastappchicosNUEVO.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // If the two sides disagree on the fields, the end position differs from dataSize even
        // when every compared field looks right.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return copy;
    }

    @Test
    public void characterTravelsWithItsStringsButNotIdOrDownloaded() {
        BastappCharacter copy = roundTrip(new BastappCharacter(10L, "El Tano", "tano.json", "tano.zip", "tano.png", "tano", true),
                BastappCharacter.CREATOR);

        assertEquals("El Tano", copy.getName());
        assertEquals("tano.json", copy.getJson());
        assertEquals("tano.zip", copy.getZip());
        assertEquals("tano.png", copy.getImage());
        assertEquals("tano", copy.getFolder());
        assertNull(copy.getId());
        assertFalse(copy.isDownloaded());
    }

    @Test
    public void soundTravelsWithEveryField() {
        BastappSound sound = new BastappSound("Risa", "fort_risa", "Comandante Fort", "comandante");
        sound.setFav(true);
        sound.setFavorited_at("1700000200");

        BastappSound copy = roundTrip(sound, BastappSound.CREATOR);

        assertEquals("Risa", copy.getTitle());
        assertEquals("fort_risa", copy.getFile());
        assertEquals("Comandante Fort", copy.getCharacterName());
        assertEquals("comandante", copy.getFolderName());
        assertTrue(copy.isFav());
        assertEquals("1700000200", copy.getFavorited_at());
    }
}
