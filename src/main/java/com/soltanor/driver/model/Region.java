/*
 * SugarORM record for a region that belongs to a country, whose toString returns the region name.
 */
package com.soltanor.driver.model;

import com.orm.SugarRecord;

/**
 * Region{ SugarORM }
 */
public class Region extends SugarRecord {

    public Country country;
    public String name;

    public Region() {
        // DO NOT TOUCH
    }

    /**
     * The parameter type is written with its full package because this class's own name hides the
     * API Region, and the record takes that region's id and name.
     */
    public Region(com.soltanor.driver.model.api.Region region, Country country) {
        super();
        setId(region.getId());
        name = region.getName();
        this.country = country;
    }

    /**
     * Leaves the id unset.
     */
    public Region(String name, Country country) {
        super();
        this.country = country;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
