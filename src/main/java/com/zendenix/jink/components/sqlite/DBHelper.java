/*
 * Keeps the app's SQLite database through ORMLite. On first open it creates six entity tables, and
 * on later opens it migrates older schema versions step by step. It hands out one cached DAO per
 * entity and can empty tables on request. onUpgrade fills the DAO fields through the same lazy
 * getters that callers use, then runs raw ALTER statements through those DAOs. Failures while
 * creating or clearing tables are only logged, but failures during an upgrade are rethrown.
 */
package com.zendenix.jink.components.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.ChatRoomTable;
import com.zendenix.jink.model.dao.EventCommentTable;
import com.zendenix.jink.model.dao.EventTable;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.MessageTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "JINK.db";
	/**
	 * Raising this number makes the open helper call onUpgrade with the stored version as
	 * oldVersion, so any column change to an entity class needs a matching block there.
	 */
	private static final int DATABASE_VERSION = 9;

	/**
	 * Each DAO field starts null and is filled on first use by its getter, then reused until close
	 * resets it to null.
	 */
	private Dao<UserTable, Integer> userDao = null;
	private Dao<MeetTable, Integer> meetDao = null;
	private Dao<MessageTable, Integer> messageDao = null;
	private Dao<EventTable, Integer> eventDao = null;
	private Dao<ChatRoomTable, Integer> chatRoomDao = null;
    private Dao<EventCommentTable, Integer> eventCommentDao = null;
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // If one createTable call fails, the remaining tables are skipped and the exception is
        // only logged, so the database can be left with only part of its schema.
        try {
			TableUtils.createTable(connectionSource, UserTable.class);
			TableUtils.createTable(connectionSource, MeetTable.class);
			TableUtils.createTable(connectionSource, MessageTable.class);
			TableUtils.createTable(connectionSource, EventTable.class);
			TableUtils.createTable(connectionSource, ChatRoomTable.class);
            TableUtils.createTable(connectionSource, EventCommentTable.class);
		} catch (SQLException e) {
            Log.e(DataHelper.class.getName(), "Create Fail", e);
            e.printStackTrace();
		}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // An exception in any statement jumps to the catch and skips the remaining steps,
        // including later blocks. The exception is then rethrown, so the upgrade is rolled back
        // and the database keeps its old version.
        try {
        	// These are plain ifs, not else-if, so they add up: a database at version 3 runs the
        	// blocks for 4 through 9, in order. Later blocks skip ALTERs on tables that earlier
        	// blocks have just created in their current shape.
        	if (oldVersion < 2) {
	        	// Tables created here come from the current entity classes, so they already have
	        	// the columns that later blocks add. That is why the later ALTERs on Message and
	        	// Event check oldVersion >= 2 or >= 4.
	        	TableUtils.createTable(connectionSource, MessageTable.class);
	        	TableUtils.createTable(connectionSource, MeetTable.class);
	        	TableUtils.createTable(connectionSource, EventTable.class);
	        	
	            // executeRaw is called on the userDao field directly, so the getter must run first
	            // to fill that field.
	            getUserDao();
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN lastActivityTime DATE;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN avatarUpdatedAt DATE;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN versionCode INT;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN isContactOnly BOOLEAN;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN isUserActivated BOOLEAN;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN avatarUrl STRING;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN locationUpdateTime LONG;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN meetId STRING;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN meetUpdateTime DATE;");
	            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN meetStartTime DATE;");
	            
	            db.execSQL("DROP TABLE IF EXISTS 'Event'");
	            db.execSQL("DROP TABLE IF EXISTS 'Status'");
        	}
        	if (oldVersion < 4) {
        		TableUtils.createTable(connectionSource, ChatRoomTable.class);
        		TableUtils.createTable(connectionSource, EventTable.class);

        		// The getters are called only to fill the fields. Message gets its params column
        		// by ALTER only when its table existed before this upgrade; from version 1 it was
        		// just created in the block above.
        		getMessageDao();
        		getUserDao();
        		getEventDao();
        		if (oldVersion >= 2) {
        			messageDao.executeRaw("ALTER TABLE 'Message' ADD COLUMN params STRING;");
        		}
        		userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN chatRoomId STRING;");
        	}
        	if (oldVersion < 5) {
        		// markAllChatRoomToShow runs for every database older than 5, after the
        		// is_shown_on_recent column exists, either through this ALTER or through the table
        		// created in the previous block.
        		getChatRoomDao();
        		if (oldVersion >= 4) {
        			chatRoomDao.executeRaw("ALTER TABLE 'ChatRoom' ADD COLUMN is_shown_on_recent BOOLEAN;");
        		}
        		Utils.getDataHelper().markAllChatRoomToShow();
        	}
            // Every ALTER on Event is guarded by oldVersion >= 4, because below 4 the Event table
            // is created by the oldVersion < 4 block with all current columns. For example,
            // version 5 runs the blocks for 6, 7, 8 and 9.
            if (oldVersion >= 4 && oldVersion < 6) {
                getEventDao();
                eventDao.executeRaw("ALTER TABLE 'Event' ADD COLUMN is_geofence_triggered BOOLEAN;");
            }
            if (oldVersion >= 4 && oldVersion < 7) {
                getEventDao();
                eventDao.executeRaw("ALTER TABLE 'Event' ADD COLUMN cover_url String;");
                eventDao.executeRaw("ALTER TABLE 'Event' ADD COLUMN cover_img BYTE_ARRAY;");
            }
            if (oldVersion >= 4 && oldVersion < 8) {
                getEventDao();
                eventDao.executeRaw("ALTER TABLE 'Event' ADD COLUMN has_user_response BOOLEAN;");
            }
            if (oldVersion < 9) {
                // EventCommentTable first appears in version 9, so every older database gets it
                // here.
                TableUtils.createTable(connectionSource, EventCommentTable.class);

                getEventDao();
                if (oldVersion >= 4) {
                    eventDao.executeRaw("ALTER TABLE 'Event' ADD COLUMN message_read_time LONG;");
                    eventDao.executeRaw("ALTER TABLE 'Event' ADD COLUMN message_load_time LONG;");
                }
            }
        } catch (SQLException e) {
            Log.e(DataHelper.class.getName(), "Update fail", e);
            e.printStackTrace();
            // onUpgrade cannot declare SQLException, so the exception is wrapped in an unchecked
            // one and the open fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
    	// After the base close, the DAO fields are nulled, so the next getter call fetches a DAO
    	// again through getDao instead of reusing a stale one.
    	super.close();
        userDao = null;
        meetDao = null;
        messageDao = null;
        eventDao = null;
        chatRoomDao = null;
        eventCommentDao = null;
    }

    /**
     * getDao is called only while the field is null. The check and the assignment are not
     * synchronized.
     */
    public Dao<UserTable, Integer> getUserDao() throws SQLException {
    	if (userDao == null) {
    		userDao = getDao(UserTable.class);
    	}
        return userDao;
    }
    
    public Dao<MeetTable, Integer> getMeetDao() throws SQLException {
    	if (meetDao == null) {
    		meetDao = getDao(MeetTable.class);
    	}
        return meetDao;
    }
    
    public Dao<MessageTable, Integer> getMessageDao() throws SQLException {
    	if (messageDao == null) {
    		messageDao = getDao(MessageTable.class);
    	}
        return messageDao;
    }
    
    public Dao<EventTable, Integer> getEventDao() throws SQLException {
    	if (eventDao == null) {
    		eventDao = getDao(EventTable.class);
    	}
        return eventDao;
    }
    
    public Dao<ChatRoomTable, Integer> getChatRoomDao() throws SQLException {
    	if (chatRoomDao == null) {
    		chatRoomDao = getDao(ChatRoomTable.class);
    	}
        return chatRoomDao;
    }
    
    public Dao<EventCommentTable, Integer> getEventCommentDao() throws SQLException {
        if (eventCommentDao == null) {
            eventCommentDao = getDao(EventCommentTable.class);
        }
        return eventCommentDao;
    }
    
    /**
     * clearTable deletes all rows but keeps each table's schema. The first failure skips the
     * tables after it and is only printed.
     */
    public void clearAllTable() {
    	try {
    		TableUtils.clearTable(getConnectionSource(), MeetTable.class);
			TableUtils.clearTable(getConnectionSource(), UserTable.class);
			TableUtils.clearTable(getConnectionSource(), MessageTable.class);
			TableUtils.clearTable(getConnectionSource(), EventTable.class);
			TableUtils.clearTable(getConnectionSource(), ChatRoomTable.class);
            TableUtils.clearTable(getConnectionSource(), EventCommentTable.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Single-table clears exist only for Meet, Message and ChatRoom. User, Event and EventComment
     * rows are removed only through clearAllTable.
     */
    public void clearMeetTable() {
    	try {
			TableUtils.clearTable(getConnectionSource(), MeetTable.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public void clearMessageTable() {
    	try {
			TableUtils.clearTable(getConnectionSource(), MessageTable.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    public void clearChatRoomTable() {
    	try {
			TableUtils.clearTable(getConnectionSource(), ChatRoomTable.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
}
