package com.sydelix.lcm.pushmessageprovider.gcm;

import android.content.ContentValues;
import android.content.Context;

import com.sydelix.lcm.common.LCMDBHelper;

/**
 * The push service's side of the SDK's database: it stores the messages that LCMSDK delivers
 * later.
 */
public class GCMDBHelper extends LCMDBHelper {

    public GCMDBHelper(Context context) {
        super(context);
    }

    public long insert(int notificationId, String message, String extras) {
        ContentValues values = new ContentValues();
        values.put(COL_NOTIFICATION_ID, notificationId);
        values.put(COL_MESSAGE, message);
        values.put(COL_EXTRAS, extras);
        return getWritableDatabase().insert(TABLE_NOTIFICATION, null, values);
    }
}
