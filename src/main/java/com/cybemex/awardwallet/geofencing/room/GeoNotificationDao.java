/*
 * Room queries on geo_notifications: rows by a list of ids, all rows, a row count, a full delete
 * and a batch insert.
 */
package com.cybemex.awardwallet.geofencing.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface GeoNotificationDao {
    @Query("SELECT * FROM geo_notifications WHERE id IN (:ids)")
    List<GeoNotification> findAllByIds(List<String> ids);

    @Query("SELECT * FROM geo_notifications")
    List<GeoNotification> findAll();

    @Query("DELETE FROM geo_notifications")
    void deleteAll();

    /**
     * REPLACE overwrites any row whose id already exists instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<GeoNotification> geoNotifications);

    @Query("SELECT COUNT(*) FROM geo_notifications")
    int count();
}
