/*
 * Persists PushMessage records in a local xUtils database named "push" and reads them back, with
 * both methods opening it through x.getDb using the one shared static DaoConfig. addItem reports
 * success or failure as a boolean, while loadItems returns the stored messages, or null after a
 * database error.
 */
package com.gardavio.unitylib.db;

import com.gardavio.unitylib.model.PushMessage;
import com.gardavio.xlib.util.Logger;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class CacheStore {
    private static DbManager.DaoConfig dbConfig = new DbManager.DaoConfig();

    static {
        dbConfig.setDbName("push")
                .setDbVersion(1);
        dbConfig.setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
            }
        });
        dbConfig.setAllowTransaction(true);
    }

    public static boolean addItem(PushMessage message) {
        DbManager db = x.getDb(dbConfig);
        try {
            db.save(message);
            Logger.info("添加数据成功");
            return true;
        } catch (DbException ex) {
            Logger.error("添加数据出错", ex);
            return false;
        }
    }

    public static List<PushMessage> loadItems() {
        List<PushMessage> messages = null;
        DbManager db = x.getDb(dbConfig);
        try {
            // The second argument of orderBy, true, sorts descending, so the message with the
            // latest "date" comes first in the returned list.
            messages = db.selector(PushMessage.class).orderBy("date", true).findAll();
        } catch (DbException ex) {
            ex.printStackTrace();
        }
        return messages;
    }
}
