package com.syronor.utilities.generalUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

public class GetFields {

    /**
     * @param clazz class to get fields from
     * @param valueType can be Integer.class
     * @return the public static fields that match the type
     */
    public static ArrayList<Object> getPublicStaticFieldsValues(Class<?> clazz, Class<?> valueType) throws IllegalAccessException {
        // get the public static fields
        ArrayList<Object> results = new ArrayList<>();

        // getDeclaredFields covers only fields declared on this class, not inherited ones. For
        // static fields, the object passed to field.get is ignored.
        for(Field field: clazz.getDeclaredFields()) {
            // check if the modifiers match public and static
            if(Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers())) {
                // check if the field's value is of the given type; an int field's value is boxed
                // to an Integer
                if(valueType.isInstance(field.get(clazz))) {
                    // finally, get the value
                    results.add(field.get(clazz));
                }
            }
        }

        return results;
    }

    public static String[] getEnumNameValues(Class<?> enumClass){
        // Relies on the "[A, B]" form of Arrays.toString: dropping the first and last characters
        // and splitting on ", " turns "[RED, GREEN]" into {"RED", "GREEN"}.
        return Arrays.toString(enumClass.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
    }

}
