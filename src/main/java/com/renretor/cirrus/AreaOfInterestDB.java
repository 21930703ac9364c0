/*
 * Reads and replaces the cached areas of interest through an ORMLite DAO over a DatabaseHelper
 * shared by all instances. The helper is created on first use under a class lock and rebuilt when
 * the bean's application context differs from the one it was made with. Read failures give an
 * empty list and write failures are only logged, so callers never see a SQLException.
 */
package com.renretor.cirrus;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local cache of areas of interest, in the areas_of_interest table of icmobile.db.
 */
@EBean
public class AreaOfInterestDB {

    private static final Logger logger = LoggerFactory.getLogger(AreaOfInterestDB.class);

    /**
     * Static so every instance, including the new one the generated subclass builds on each call,
     * reuses one helper.
     */
    private static DatabaseHelper databaseHelper;
    private static Context databaseContext;

    @RootContext
    protected Context context;

    private Dao<AreaOfInterest, String> getDao() throws SQLException {
        // The class lock keeps two threads that arrive together from building two helpers.
        synchronized (AreaOfInterestDB.class) {
            // One helper per application, opened on first use.
            if (databaseContext != context.getApplicationContext()) {
                databaseContext = context.getApplicationContext();
                databaseHelper = new DatabaseHelper(databaseContext);
            }
        }
        return databaseHelper.getDao(AreaOfInterest.class);
    }

    /**
     * Returns an empty list when the cache cannot be read.
     */
    public List<AreaOfInterest> getCachedAreasOfInterest() {
        try {
            return getDao().queryForAll();
        } catch (SQLException e) {
            logger.error("Failed to read cached areas of interest", e);
            return new ArrayList<>(0);
        }
    }

    /**
     * Replaces every cached area with the given ones, in one transaction.
     */
    public void resetAreasOfInterest(List<AreaOfInterest> areasOfInterest) {
        try {
            Dao<AreaOfInterest, String> dao = getDao();
            // The delete and the inserts run in one transaction, so a failing insert rolls back
            // the delete and the old cache stays. A duplicate id in the list makes create fail and
            // so undoes the whole reset.
            TransactionManager.callInTransaction(dao.getConnectionSource(), () -> {
                dao.deleteBuilder().delete();
                for (AreaOfInterest areaOfInterest : areasOfInterest) {
                    dao.create(areaOfInterest);
                }
                return null;
            });
        } catch (SQLException e) {
            logger.error("Failed to reset cached areas of interest", e);
        }
    }

    public void purgeAreasOfInterest() {
        // With an empty list the transaction only deletes.
        resetAreasOfInterest(new ArrayList<>(0));
    }
}
