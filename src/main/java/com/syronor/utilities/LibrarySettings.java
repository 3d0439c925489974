/*
 * Stores int and float values in one private SharedPreferences file, prefixing each key with the
 * caller class's canonical name, so caller com.x.Foo with key "n" uses "com.x.Foo.n". getInstance
 * must have run with a Context before the static getters return stored values; until then they
 * give the MIN_VALUE sentinel. Setters write with apply, which saves asynchronously.
 */
package com.syronor.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class LibrarySettings {

    private static SharedPreferences sharedPreferencesInstance;
    private static LibrarySettings Instance;

    private LibrarySettings(Context context){
        sharedPreferencesInstance = context.getSharedPreferences(getClass().getCanonicalName(),Context.MODE_PRIVATE);
    }
    /**
     * Integer.MIN_VALUE stands for unset, so a stored Integer.MIN_VALUE can't be told from a
     * missing key; classes without a canonical name, such as anonymous ones, also get it.
     */
    public static int getInt(Class<?> caller, String key){
        if(Instance == null){return Integer.MIN_VALUE;}
        if(caller.getCanonicalName() != null){
            return sharedPreferencesInstance.getInt(caller.getCanonicalName().concat(".".concat(key)), Integer.MIN_VALUE);
        }
        return Integer.MIN_VALUE;
    }
    public static float getFloat(Class<?> caller, String key){
        if(Instance == null){return Float.MIN_VALUE;}
        if(caller.getCanonicalName() != null){
            // Float.MIN_VALUE, a tiny positive number, means unset on every path, a missing key too.
            return sharedPreferencesInstance.getFloat(caller.getCanonicalName().concat(".".concat(key)), Float.MIN_VALUE);
        }
        return Float.MIN_VALUE;
    }
    /**
     * Only the first call's Context opens the preferences; later calls return the same instance.
     */
    public static LibrarySettings getInstance(Context context){
        if(Instance == null){Instance=new LibrarySettings(context);}
        return Instance;
    }
    public void setInt(Class<?> caller, String key, int value){
        if(caller.getCanonicalName() != null){
            sharedPreferencesInstance.edit().putInt(caller.getCanonicalName().concat(".".concat(key)), value).apply();
        }
    }
    public void setFloat(Class<?> caller, String key, float value){
        if(caller.getCanonicalName() != null){
            sharedPreferencesInstance.edit().putFloat(caller.getCanonicalName().concat(".".concat(key)), value).apply();
        }
    }
}
