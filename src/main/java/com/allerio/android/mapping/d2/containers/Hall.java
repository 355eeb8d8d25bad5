/*
 * Holds one map hall: name, prefix, camera position (x, y, z and a minimum z), rotation offset and
 * fill colour. Static helpers build maps of halls either from the database's maps table, keyed by
 * name, or from fixed values for two namespaces, keyed by prefix. Halls sort by name and travel
 * between components as Parcelables, packed into a single Bundle.
 */
package com.allerio.android.mapping.d2.containers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;

import java.util.HashMap;

public class Hall implements Comparable<Hall>, Parcelable
{
    /**
     * Read from cameraMinZ in getHalls(); the six-argument constructor leaves it at 0.
     */
    public float min_z;

    public int colour;
    public float x;
    public float y;
    public float z;
    public String name;
    public String prefix;
    /**
     * Only getHalls() and the Parcel constructor set this; other halls keep 0.0.
     */
    public double rotation = 0.0;

    /**
     * An empty cursor makes moveToFirst false, so the loop is skipped and an empty map is
     * returned; rows with the same name overwrite one another, and prefix and colour stay null and
     * 0.
     */
    public static HashMap<String, Hall> getHalls()
    {
        HashMap<String, Hall> hallMap = new HashMap<String, Hall>();
        Cursor halls = AlleRioApplication.getDB().getMaps(false);
        for (boolean hasData = halls.moveToFirst(); hasData; hasData = halls.moveToNext())
        {
            Hall h = new Hall();
            h.name = halls.getString(halls.getColumnIndexOrThrow("name"));
            // The column is read as a long and widened to float with + 0f, so any fractional part
            // in the stored value is dropped, e.g. 12.7 becomes 12.0.
            h.x = halls.getLong(halls.getColumnIndexOrThrow("cameraX")) + 0f;
            h.y = halls.getLong(halls.getColumnIndexOrThrow("cameraY")) + 0f;
            h.z = halls.getLong(halls.getColumnIndexOrThrow("cameraZ")) + 0f;
            h.min_z = halls.getLong(halls.getColumnIndexOrThrow("cameraMinZ")) + 0f;
            h.rotation = halls.getLong(halls.getColumnIndexOrThrow("rotationOffset")) + 0.0;
            hallMap.put(h.name, h);
        }
        // Closed after the loop, so the map is the only result kept.
        halls.close();

        return hallMap;
    }

    /**
     * Fixed halls for two namespace values, keyed by prefix rather than by name; any other
     * namespace gives an empty map.
     */
    public static HashMap<String, Hall> getHalls(Context context, long namespace)
    {
        HashMap<String, Hall> hallMap = new HashMap<String, Hall>();
        if (namespace == 10015)
        {
            hallMap.put("n", new Hall("North", "n", 3190, 579, 0, context.getResources().getColor(
                    R.color.map_booth_fill_2)));
            hallMap.put("s", new Hall("South", "s", 3190, 1770, 0, context.getResources().getColor(
                    R.color.map_booth_fill_3)));
            hallMap.put("vs", new Hall("Vehicle Display", "vs", 1296, 1770, 0, context
                    .getResources().getColor(R.color.map_booth_fill_4)));
        }
        else if (namespace == 11014)
        {
            hallMap.put("1", new Hall("Hall 1", "1", 1370, 2485, 0, context.getResources().getColor(
                    R.color.map_booth_fill_1)));
            hallMap.put("2", new Hall("Hall 2", "2", 950, 1500, 0, context.getResources().getColor(
                    R.color.map_booth_fill_2)));
            hallMap.put("3", new Hall("Hall 3", "3", 1550, 600, 0, context.getResources().getColor(
                    R.color.map_booth_fill_3)));
            hallMap.put("4", new Hall("Hall 4", "4", 1425, 300, 0, context.getResources().getColor(
                    R.color.map_booth_fill_4)));
            hallMap.put("5", new Hall("Hall 5", "5", 1988, 1394, 0, context.getResources().getColor(
                    R.color.map_booth_fill_5)));
            hallMap.put("6", new Hall("Hall 6", "6", 3180, 880, 0, context.getResources().getColor(
                    R.color.map_booth_fill_6)));
        }
        return hallMap;
    }

    /**
     * Returns null for every namespace except the two handled, so callers must check; both
     * defaults use an empty prefix.
     */
    public static Hall getDefaultHall(Context context, long namespace)
    {
        if (namespace == 22051)
        {
            // A default hall which will centre (basically) on the floor plans.
            return new Hall("Floorplans", "", 2000, 2000, 0, context.getResources().getColor(
                    R.color.map_booth_fill_default));
        }
        else if (namespace == 101033)
        {
            return new Hall("Floorplans", "", 700, 760, 0, context.getResources().getColor(
                    R.color.map_booth_fill_default));
        }

        return null;
    }

    public Hall()
    {
        super();
    }

    /**
     * Reads back the single Bundle written by writeToParcel; the keys must match the ones used
     * there.
     */
    public Hall(Parcel in)
    {
        super();
        Bundle b = in.readBundle();
        name = b.getString("name");
        prefix = b.getString("prefix");
        x = b.getFloat("x");
        y = b.getFloat("y");
        z = b.getFloat("z");
        colour = b.getInt("colour");
        rotation = b.getDouble("rotation");
        min_z = b.getFloat("min_z");
    }

    /**
     * Rotation and min_z keep their defaults of 0.0 and 0.
     */
    public Hall(String name, String prefix, float x, float y, float z, int colour)
    {
        this.name = name;
        this.prefix = prefix;
        this.x = x;
        this.y = y;
        this.z = z;
        this.colour = colour;
    }

    /**
     * Orders by name only, so a hall with a null name throws NullPointerException here.
     */
    public int compareTo(Hall another)
    {
        return this.name.compareTo(another.name);
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("prefix", prefix);
        b.putFloat("x", x);
        b.putFloat("y", y);
        b.putFloat("z", z);
        b.putInt("colour", colour);
        b.putDouble("rotation", rotation);
        b.putFloat("min_z", min_z);
        // Writing all fields as one Bundle means read order does not matter, only the key names.
        dest.writeBundle(b);
    }

    /**
     * Android needs this static CREATOR to rebuild a Hall from a Parcel.
     */
    public static final Parcelable.Creator<Hall> CREATOR = new Parcelable.Creator<Hall>()
    {
        public Hall createFromParcel(Parcel in)
        {
            return new Hall(in);
        }

        public Hall[] newArray(int size)
        {
            return new Hall[size];
        }
    };
}
