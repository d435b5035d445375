/*
 * Seeds a shared atomic counter with the id of the last stored sound record; initIdCounter must
 * run before idCounter is read, since it stays null until then.
 */
package cylero.com.bastappchicosNUEVO.util;

import cylero.com.bastappchicosNUEVO.db.BastappSound;

import java.util.concurrent.atomic.AtomicLong;

public class SoundIdCounter {

    public static AtomicLong idCounter;

    public static void initIdCounter() {

        long maxId = com.orm.SugarRecord.last(BastappSound.class).getId();
        idCounter = new AtomicLong(maxId);
    }
}
