/*
 * Sugar ORM record for one listing: its address, coordinates, room counts, open-house times,
 * price, pictures, agent contact and a saved flag, all read and written through Sugar's find,
 * findWithQuery and save.
 */
package com.garlalia.openhouse;

import com.orm.SugarRecord;

import java.util.Date;

public class Property extends SugarRecord<Property> {
    String mlsid;
    Date last_updated_at;

    String street_address;
    String city_name;
    String state_code;
    String zipcode;
    /**
     * Coordinates default to 0.0 so that a new record never holds null for them.
     */
    Float latitude = 0.0f;
    Float longitude = 0.0f;

    Float num_bedrooms;
    Float num_bathrooms;
    Float num_full_bathrooms;
    Float num_half_bathrooms;

    Date openhouse_date;
    Date starttime;
    Date endtime;
    Long price;
    String site_url;
    String picture_urls;
    String picture_url;

    String full_description;
    String agent_name;
    String agent_email;
    String agent_phone;
    boolean saved = false;

    /**
     * Dates start at epoch zero instead of null, and last_updated_at at the time the object is
     * created.
     */
    public Property() {
        last_updated_at = new Date();
        openhouse_date = new Date(0);
        starttime = new Date(0);
        endtime = new Date(0);
    }

}
