/*
 * Owns the app's SQLite schema through ORMLite's open helper. A fresh install builds the version 1
 * tables in onCreate and then runs the same upgrade chain an existing install runs in onUpgrade.
 * Both paths therefore reach DATABASE_VERSION with one set of migration code. Most upgrade steps
 * check columns with containsColumn before altering a table, and a failed step is logged without
 * stopping later steps. The static helpers find and delete databases left under the earlier file
 * name.
 */
package com.renretor.cirrus;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

  private static final Logger logger = LoggerFactory.getLogger(DatabaseHelper.class);

  private static final String OLD_DATABASE_NAME = "cirrus.sqlite";
  private static final String DATABASE_NAME = "icmobile.db";
  /**
   * Raising this runs onUpgrade on existing installs. A new step must be keyed to the previous
   * value, since step i moves the schema from version i to i + 1.
   */
  private static final int DATABASE_VERSION = 9;

  public DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Deletes each listed database whose name contains the old file name anywhere, not only an exact
   * match. A null list does nothing.
   */
  public static void deleteOldDatabaseIfNecessary(Context context) {
    String[] databases = context.databaseList();

    if (databases != null) {
      for (String database : databases) {
        if (database.contains(OLD_DATABASE_NAME)) {
          context.deleteDatabase(database);
        }
      }
    }
  }

  /**
   * Uses the same substring test as the delete method and stops at the first match. Returns false
   * when the list is null or empty.
   */
  public static boolean hasOldDatabase(Context context) {
    String[] databases = context.databaseList();

    if (databases != null) {
      for (String database : databases) {
        if (database.contains(OLD_DATABASE_NAME)) return true;
      }
    }

    return false;
  }

  /**
   * A SQL failure while building the version 1 tables is logged and rethrown unchecked. Unlike a
   * failed upgrade step, this aborts creation.
   */
  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    try {
      logger.info("Creating initial database.");

      // This is the schema as of version 1.
      // Later changes are applied by the upgrade chain below.

      db.execSQL("CREATE TABLE `users` (\n" +
          "  `created_at` VARCHAR,\n" +
          "  `email`      VARCHAR,\n" +
          "  `genId`      INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
          "  `id`         VARCHAR,\n" +
          "  `name`       VARCHAR\n" +
          ");");
      db.execSQL("CREATE TABLE `confirmation_requests` (\n" +
          "  `created_at` VARCHAR,\n" +
          "  `expiration` VARCHAR,\n" +
          "  `genId`      INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
          "  `id`         VARCHAR,\n" +
          "  `name`       VARCHAR,\n" +
          "  `options`    VARCHAR\n" +
          ");");
      db.execSQL("CREATE TABLE `notifications` (\n" +
          "  `audio`                   BIGINT,\n" +
          "  `body`                    VARCHAR,\n" +
          "  `body_mime_type`          VARCHAR,\n" +
          "  `confirmation_request`    INTEGER,\n" +
          "  `confirmation_request_id` VARCHAR,\n" +
          "  `confirmation_response`   VARCHAR,\n" +
          "  `created_at`              VARCHAR,\n" +
          "  `distribution_list_ids`   VARCHAR,\n" +
          "  `dynamic_reply_text`      VARCHAR,\n" +
          "  `id`                      VARCHAR,\n" +
          "  `image`                   BIGINT,\n" +
          "  `image_mime_type`         VARCHAR,\n" +
          "  `initiator`               INTEGER,\n" +
          "  `initiator_id`            VARCHAR,\n" +
          "  `message_template_id`     VARCHAR,\n" +
          "  `notification_page`       INTEGER,\n" +
          "  `read`                    SMALLINT,\n" +
          "  `read_timestamp`          VARCHAR,\n" +
          "  `subject`                 VARCHAR,\n" +
          "  `user_id`                 VARCHAR,\n" +
          "  PRIMARY KEY (`id`)\n" +
          ");");
      db.execSQL("CREATE TABLE `basic_notification` (\n" +
          "  `body`            VARCHAR,\n" +
          "  `id`              VARCHAR,\n" +
          "  `initiator_email` VARCHAR,\n" +
          "  `subject`         VARCHAR,\n" +
          "  PRIMARY KEY (`id`)\n" +
          ");");
      db.execSQL("CREATE TABLE `notification_page` (\n" +
          "  `id`       INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
          "  `next`     VARCHAR,\n" +
          "  `partial`  SMALLINT,\n" +
          "  `previous` VARCHAR,\n" +
          "  `total`    INTEGER\n" +
          ");");

      // Bring the version 1 schema up to the current version.

      onUpgrade(db, 1, DATABASE_VERSION); // "1" is the first version of the database.
    } catch (SQLException e) {
      logger.error("Can't create database", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    // Called for each connection before creation or upgrade, so the scenario table's foreign key
    // to scenario_page is enforced from its first use.
    db.setForeignKeyConstraintsEnabled(true);
  }

  /**
   * Reads the column names from a one-row SELECT; the cursor reports them even when the table has
   * no rows. A query failure, such as a missing table, is logged and treated as the column being
   * absent.
   */
  private boolean containsColumn(SQLiteDatabase db, String tableName, String columnName) {
    Cursor query = null;

    try {
      query = db.rawQuery("SELECT * FROM `" + tableName + "` LIMIT 1", new String[]{});

      return contains(query.getColumnNames(), columnName);
    } catch (SQLException e) {
      logger.error("Get column names for table " + tableName, e);
    } finally {
      CommonIOUtil.closeQuietly(query);
    }

    return false;
  }

  /**
   * Exact, case-sensitive comparison. A null array yields false.
   */
  private boolean contains(String[] values, String value){
    if (values == null) return false;

    for (String s : values) {
      if (StringUtils.equals(s, value)) return true;
    }

    return false;
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    // Each pass applies step i, moving the schema from version i to i + 1, so upgrading from 7 to
    // 9 runs steps 7 and 8 only. A failing step is caught below and the loop continues with the
    // next one.
    for (int i = oldVersion; i < newVersion; i++) {
      logger.info("Updating DB to version " + i);

      try {
        if (i == 1) {
          if (!containsColumn(db, "users", "type")) {
            db.execSQL("ALTER TABLE `users` ADD COLUMN type VARCHAR(255) DEFAULT 'regular';");
          }
        } else if (i == 2) {
          if (!containsColumn(db, "basic_notification", "alert_tone")) {
            db.execSQL("ALTER TABLE `basic_notification` ADD COLUMN alert_tone VARCHAR(255);");
          }
        } else if (i == 3) {
          // Both columns are added only when neither exists. If just one is present, the step adds
          // nothing.
          if (!containsColumn(db, "notifications", "collaboration_groups") &&
              !containsColumn(db, "notifications", "collaboration_group_ids")) {
            db.execSQL("ALTER TABLE `notifications` ADD COLUMN collaboration_groups VARCHAR;");
            db.execSQL("ALTER TABLE `notifications` ADD COLUMN collaboration_group_ids VARCHAR;");
          }
        } else if (i == 4) {
          //noinspection SpellCheckingInspection
          db.execSQL("CREATE TABLE `areas_of_interest` (\n" +
                  "  `id`               VARCHAR PRIMARY KEY,\n" +
                  "  `name`             VARCHAR,\n" +
                  "  `geometry_type`    VARCHAR,\n" +
                  "  `geometry_value`   VARCHAR\n" +
                  ");");
        } else if (i == 5) {
          // Uses the same pairing as step 3: both tracking columns are added, or none if either
          // already exists.
          if (!containsColumn(db, "confirmation_requests", "tracking_options") &&
              !containsColumn(db, "confirmation_requests", "tracking_event_id")) {
            db.execSQL("ALTER TABLE `confirmation_requests` ADD COLUMN tracking_options VARCHAR;");
            db.execSQL("ALTER TABLE `confirmation_requests` ADD COLUMN tracking_event_id VARCHAR;");
          }
        } else if (i == 6) {
          //noinspection SpellCheckingInspection
          db.execSQL("CREATE TABLE `scenario_page` (\n" +
                  "  `id`                 INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                  "  `next`               VARCHAR,\n" +
                  "  `partial`            SMALLINT,\n" +
                  "  `previous`           VARCHAR,\n" +
                  "  `total`              INTEGER\n" +
                  ");");
          //noinspection SpellCheckingInspection
          db.execSQL("CREATE TABLE `scenario` (\n" +
                  "  `id`                VARCHAR,\n" +
                  "  `scenario_page`     INTEGER,\n" +
                  "  `name`              VARCHAR,\n" +
                  "  `icon`              VARCHAR,\n" +
                  "  `background_color`  VARCHAR,\n" +
                  "  PRIMARY KEY (`id`),\n" +
                  "  FOREIGN KEY (`scenario_page`) REFERENCES scenario_page (`id`)\n" +
                  ");");
        } else if (i == 7) {
          if (!containsColumn(db, "notifications", "confirmable_count")) {
            db.execSQL("ALTER TABLE `notifications` ADD COLUMN confirmable_count INTEGER;");
          }
        } else if (i == 8) {
          // On a fresh install the version 1 notifications table already has this column, so the
          // check skips the alter.
          if (!containsColumn(db, "notifications", "dynamic_reply_text")) {
            db.execSQL("ALTER TABLE `notifications` ADD COLUMN dynamic_reply_text");
          }
        }
      } catch (SQLException e) {
        // Logged only. Since no exception escapes, the version is still set to the new value after
        // the loop, and this step is not run again on later opens.
        logger.error("Failed to update DB to version " + i, e);
      }
    }
  }
}
