// Stand-in for the Facebook Android SDK 3.x (sign-in service): the /me user of the Graph API.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

    String getId();

    String getFirstName();

    String getLastName();

    /** Birthday as "MM/DD/YYYY", or null. */
    String getBirthday();

    /** The Graph field of that name, or null. */
    Object getProperty(String propertyName);

    /** All Graph fields of the user by name. */
    Map<String, Object> asMap();
}
