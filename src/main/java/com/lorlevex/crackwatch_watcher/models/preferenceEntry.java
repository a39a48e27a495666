/*
 * Stores one named preference value with an optional list of allowed values, and tracks whether it
 * changed since the flag was last cleared. Once any allowed list exists, setValue accepts only
 * listed values or null. myClone makes a copy whose allowed list can change apart from the
 * original.
 */
package com.lorlevex.crackwatch_watcher.models;

import java.io.Serializable;
import java.util.ArrayList;

public class preferenceEntry implements Serializable {

    private String name;
    private Object value;
    private boolean requireValidation;
    private ArrayList<Object> validations;
    public boolean unsavedChanges = false;

    public preferenceEntry(String name, Object value, ArrayList<Object> validations) {
        this.name = name;
        this.value = value;
        this.validations = validations;
        // Validation is on exactly when a list is given, even an empty one.
        this.requireValidation = validations != null;
    }

    /**
     * A duplicate entry returns false and changes nothing.
     */
    public boolean AddValidation(Object obj) {
        if(validations == null)
            validations = new ArrayList<>();
        if(!validations.contains(obj))
        {
            validations.add(obj);
            requireValidation = true;
            unsavedChanges = true;
            return true;
        }
        return false;
    }

    public boolean setValue(Object obj) {
        // Null is always accepted. Example: with allowed values "a" and "b", setValue("c") returns
        // false and keeps the old value.
        if(!requireValidation || obj == null || (validations != null && validations.contains(obj)))
        {
            value = obj;
            unsavedChanges = true;
            return true;
        }
        return false;
    }

    public Object getValue() {
        return value;
    }


    public preferenceEntry myClone()
    {
        preferenceEntry pref;
        if(validations != null)
        {
            ArrayList<Object> newValidations = new ArrayList<Object>(validations.size());
            newValidations.addAll(validations);
            // The clone gets its own list but shares the same value object reference.
            pref = new preferenceEntry(name, value, newValidations);
        }
        else
            pref = new preferenceEntry(name, value, null);
        pref.unsavedChanges = unsavedChanges;
        return pref;
    }


}
