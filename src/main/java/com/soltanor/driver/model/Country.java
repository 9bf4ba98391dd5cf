/*
 * SugarORM record holding a country name, which toString also returns.
 */
package com.soltanor.driver.model;

import com.orm.SugarRecord;

/**
 * Country{ SugarORM }
 */
public class Country extends SugarRecord {

    public String name;

    /**
     * SugarORM creates records through this no-argument constructor when it loads rows.
     */
    public Country() {
        // DO NOT TOUCH
    }

    /**
     * The id is the name's hash code widened to long, so equal names always give equal ids.
     */
    public Country(String name) {
        this.name = name;
        setId((long) (name.hashCode()));
    }

    @Override
    public String toString() {
        return name;
    }
}
