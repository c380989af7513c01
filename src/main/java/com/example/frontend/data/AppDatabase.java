/*
 * Gives the whole process one Room database built lazily from the application context. Three DAOs
 * are generated by Room from the abstract methods, while the chat message and partner profile DAOs
 * are created by hand on first request and then reused for the life of that database instance.
 */
package com.example.frontend.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.example.frontend.data.dao.ChatMessageDao;
import com.example.frontend.data.dao.ChatMessageDao_Impl;
import com.example.frontend.data.dao.ConnectionDao;
import com.example.frontend.data.dao.ExploreUserDao;
import com.example.frontend.data.dao.PartnerProfileDao;
import com.example.frontend.data.dao.PartnerProfileDao_Impl;
import com.example.frontend.data.dao.UserProfileDao;
import com.example.frontend.data.entity.ChatMessageEntity;
import com.example.frontend.data.entity.ConnectionEntity;
import com.example.frontend.data.entity.ExploreUserEntity;
import com.example.frontend.data.entity.PartnerProfileEntity;
import com.example.frontend.data.entity.UserProfileEntity;

/**
 * One Room database per process. The chat message and partner profile DAOs are the project's own
 * implementations, so they are returned from concrete methods and not generated.
 */
@Database(entities = {ConnectionEntity.class, ChatMessageEntity.class, UserProfileEntity.class,
        PartnerProfileEntity.class, ExploreUserEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // volatile makes the double-checked locking below publish the fully built database to other
    // threads; AppTestBase clears this field by name through reflection, so renaming it breaks
    // that reset.
    private static volatile AppDatabase instance;

    private ChatMessageDao chatMessageDao;
    private PartnerProfileDao partnerProfileDao;

    public static AppDatabase getInstance(Context context) {
        // The unlocked check keeps later calls from synchronising; the second check inside the
        // lock stops two threads that both saw null from building two databases.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the database from holding on to whichever
                    // activity or service asked first.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "lyt_database").build();
                }
            }
        }
        return instance;
    }

    public abstract ConnectionDao connectionDao();

    public abstract UserProfileDao userProfileDao();

    public abstract ExploreUserDao exploreUserDao();

    // synchronized makes concurrent first calls share one DAO instance instead of each creating
    // its own.
    public synchronized ChatMessageDao chatMessageDao() {
        if (chatMessageDao == null) chatMessageDao = new ChatMessageDao_Impl(this);
        return chatMessageDao;
    }

    // Lazily created and cached under the same lock as chatMessageDao.
    public synchronized PartnerProfileDao partnerProfileDao() {
        if (partnerProfileDao == null) partnerProfileDao = new PartnerProfileDao_Impl(this);
        return partnerProfileDao;
    }
}
