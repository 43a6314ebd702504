/*
 * Implements the user cache DAO on top of Room. Each operation hands a lambda to
 * DBUtil.performSuspending, which runs it on a connection from the shared database and resumes the
 * caller's continuation with the lambda's result. Inserts go through one adapter built in the
 * constructor, which binds a UserEntity's seven fields to a replacing insert statement. Lookups
 * and deletes prepare their own statement on each call and close it in a finally block.
 */
package com.alvitra.app.data.cache;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.alvitra.app.data.cache.entity.UserEntity;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class UserDao_Impl implements UserDao {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<UserEntity> __insertAdapterOfUserEntity;

    /**
     * The list is empty, so no type converters need to be supplied to this DAO.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    public UserDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertAdapterOfUserEntity = new EntityInsertAdapter<UserEntity>() {
            @Override
            protected String createQuery() {
                // OR REPLACE makes a conflicting insert overwrite the existing row instead of
                // failing. Placeholders 1 to 7 are filled by bind below in the listed column
                // order.
                return "INSERT OR REPLACE INTO `users` (`id`,`username`,`displayName`,`email`,`phone`,`profileImageUrl`,`isActive`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, UserEntity userEntity) {
                // id and isActive are bound as longs with no null check. Each text column binds
                // SQL NULL when its getter returns null, because bindText takes a string value.
                statement.bindLong(1, userEntity.getId());
                if (userEntity.getUsername() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, userEntity.getUsername());
                }
                if (userEntity.getDisplayName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, userEntity.getDisplayName());
                }
                if (userEntity.getEmail() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindText(4, userEntity.getEmail());
                }
                if (userEntity.getPhone() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, userEntity.getPhone());
                }
                if (userEntity.getProfileImageUrl() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindText(6, userEntity.getProfileImageUrl());
                }
                statement.bindLong(7, userEntity.isActive());
            }
        };
    }

    @Override
    public Object insert(final UserEntity userEntity, Continuation<? super Unit> continuation) {
        // A null entity fails at once, before any database work is scheduled.
        if (userEntity == null) {
            throw new NullPointerException();
        }
        // The flags false and true ask for a writable connection and a transaction. The lambda
        // returns Unit, so the suspend call completes with no value.
        return DBUtil.performSuspending(this.__db, false, true, connection -> {
            this.__insertAdapterOfUserEntity.insert(connection, userEntity);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override
    public Object getById(final int userId, Continuation<? super UserEntity> continuation) {
        return DBUtil.performSuspending(this.__db, true, false, connection -> {
            // LIMIT 1 stops after the first match, so at most one entity is built.
            SQLiteStatement statement = connection.prepare("SELECT * FROM users WHERE id = ? LIMIT 1");
            try {
                statement.bindLong(1, userId);
                // Column indices are resolved by name once, before stepping. getColumnIndexOrThrow
                // fails if the result lacks any expected column.
                int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
                int usernameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "username");
                int displayNameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "displayName");
                int emailIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "email");
                int phoneIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "phone");
                int profileImageUrlIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "profileImageUrl");
                int isActiveIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "isActive");
                UserEntity userEntity = null;
                // step returns false when no row has this id, which leaves userEntity null, so the
                // caller receives null.
                if (statement.step()) {
                    // The stored long is narrowed to int, matching the int id used for lookup.
                    int id = (int) statement.getLong(idIndex);
                    String username = statement.isNull(usernameIndex) ? null : statement.getText(usernameIndex);
                    String displayName = statement.isNull(displayNameIndex) ? null : statement.getText(displayNameIndex);
                    String email = statement.isNull(emailIndex) ? null : statement.getText(emailIndex);
                    String phone = statement.isNull(phoneIndex) ? null : statement.getText(phoneIndex);
                    String profileImageUrl = statement.isNull(profileImageUrlIndex) ? null : statement.getText(profileImageUrlIndex);
                    int isActive = (int) statement.getLong(isActiveIndex);
                    userEntity = new UserEntity(id, username, displayName, email, phone, profileImageUrl, isActive);
                }
                return userEntity;
            } finally {
                // close runs whether mapping succeeds or throws, which releases the prepared
                // statement on every path.
                statement.close();
            }
        }, continuation);
    }

    @Override
    public Object delete(final int userId, Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, connection -> {
            SQLiteStatement statement = connection.prepare("DELETE FROM users WHERE id = ?");
            try {
                statement.bindLong(1, userId);
                // A single step executes the delete. An id with no row changes nothing, and the
                // method still returns Unit.
                statement.step();
                return Unit.INSTANCE;
            } finally {
                statement.close();
            }
        }, continuation);
    }
}
