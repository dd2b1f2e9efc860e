/*
 * Manages the local SQLite file gps.db at schema version 1, with three tables: saved students
 * keyed by their uuid, gsm entries keyed by mobile number, and a parameter/value settings table.
 * The settings rows are seeded when the database is created, including transport fields that start
 * empty and a random device id. Methods that return a Cursor leave closing it to the caller.
 * getSettings relies on the seeded parameter already being present.
 */
package com.tornevia.purbanchal_biratnagar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

public class databaseHelper  extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "gps.db";
    public databaseHelper(Context context){
        super(context,DATABASE_NAME,null,1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table students (id integer primary key autoincrement, uuid varchar(20) not null, name varchar(50) not null, category varchar(20) not null )");
        db.execSQL("create table gsm (id integer primary key autoincrement, mobile varchar(10) not null, title varchar(50) not null, time varchar(20) not null, remark vachar(20) not null )");
        db.execSQL("create table settings (id integer primary key autoincrement, parameter varchar(20) not null, value varchar(100) not null)");
        db.execSQL("insert into settings(parameter,value) values('mobile','m')");
        db.execSQL("insert into settings(parameter,value) values('lastUpdate','l')");
        db.execSQL("insert into settings(parameter,value) values('gpsId','')");
        db.execSQL("insert into settings(parameter,value) values('pickUp','')");
        db.execSQL("insert into settings(parameter,value) values('dropOff','')");
        db.execSQL("insert into settings(parameter,value) values('pick_time','')");
        db.execSQL("insert into settings(parameter,value) values('drop_time','')");
        db.execSQL("insert into settings(parameter,value) values('week_days','')");

        UUID uuid = UUID.randomUUID();
        // A random UUID with its hyphens removed, which leaves 32 hex characters; it is created
        // once with the database and later sent to the server as device_id.
        String androidId = uuid.toString().replaceAll("-","");

        db.execSQL("insert into settings(parameter,value) values('androidId','"+androidId+"')");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertStudent(String uuid, String name, String category){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid",uuid);
        contentValues.put("name",name);
        contentValues.put("category",category);
        // Acts as an upsert: it updates the row whose uuid matches and inserts only when no row
        // was changed, so one uuid keeps one row.
        int update = db.update("students",contentValues,"uuid=?",new String[]{uuid});
        if(update==0){
            db.insert("students",null,contentValues);
        }
    }
    public Cursor getStudents(String category){
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLite matches table names without regard to case, so "Students" reads the students
        // table.
        Cursor cursor = db.rawQuery("select * from Students where category=?",new String[]{category});
        return cursor;
    }
    public Cursor getStudent(String uuid){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from Students where uuid=?",new String[]{uuid});
        return cursor;
    }
    public Integer deleteStudent(String uuid){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("students","uuid=?",new String[]{uuid});
    }


    public Cursor getGSM(String mobile){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from gsm where mobile=? limit 1",new String[]{mobile});

        return cursor;
    }
    public void insertGSM(String mobile, String title, String time, String remark){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("mobile",mobile);
        contentValues.put("title",title);
        contentValues.put("time",time);
        contentValues.put("remark",remark);
        // The same update-then-insert pattern as insertStudent, keyed on mobile.
        int update = db.update("gsm",contentValues,"mobile=?",new String[]{mobile});
        if(update==0){
            db.insert("gsm",null,contentValues);
        }

    }

    public String getSettings(String parameter){
        SQLiteDatabase db = this.getWritableDatabase();

        // With limit 1, only the first matching row is read when a parameter appears more than
        // once, which insertSettings does not prevent.
        Cursor cursor = db.rawQuery("select * from settings where parameter=? limit 1", new String[]{parameter});

        cursor.moveToFirst();
        // Column index 2 is value, following the table order id, parameter, value.
        String value = cursor.getString(2);
        cursor.close();
        return value;
    }
    public void insertSettings(String parameter, String value){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("parameter",parameter);
        contentValues.put("value",value);
        // Adds a new row without checking for an existing parameter; updateSettings is the call
        // that changes a seeded value in place.
        db.insert("settings",null,contentValues);

    }
    public boolean updateSettings(String parameter, String value){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("value",value);
        // db.update returns the number of rows changed, and every row whose parameter matches is
        // updated.
        long res = db.update("settings",contentValues,"parameter=?",new String[]{parameter});
        if(res != -1)
            return true;
        else
            return false;

    }
}
