// Stand-in for the Facebook Android SDK 3.x (sign-in service): the account the stand-in signs in with.
// For tests: set these fields to choose the user that Request.newMeRequest answers with, and
// failNextLogin to make the next login (Session.openForRead / openActiveSession) fail.
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class StandInAccount {

    public static String id = "100000000000001";
    public static String firstName = "Test";
    public static String lastName = "User";
    /** "MM/DD/YYYY" */
    public static String birthday = "01/31/1990";
    public static String gender = "female";
    public static String locale = "en_US";
    public static String email = "test.user@example.com";
    /** Name of the hometown page; null for none. */
    public static String hometown = "Oslo, Norway";

    /** For tests: when true, the next login fails (CLOSED_LOGIN_FAILED); it is then reset to false. */
    public static boolean failNextLogin = false;

    private StandInAccount() {
    }

    /** A GraphUser holding the fields as they are now. */
    static GraphUser currentUser() {
        final Map<String, Object> fields = new HashMap<String, Object>();
        put(fields, "id", id);
        put(fields, "first_name", firstName);
        put(fields, "last_name", lastName);
        put(fields, "birthday", birthday);
        put(fields, "gender", gender);
        put(fields, "locale", locale);
        put(fields, "email", email);
        if (hometown != null) {
            try {
                fields.put("hometown", new JSONObject().put("name", hometown));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // Values are copied now; later field changes need a new currentUser call.
        final Map<String, Object> map = Collections.unmodifiableMap(fields);
        return new GraphUser() {
            @Override
            public String getId() {
                return (String) map.get("id");
            }

            @Override
            public String getFirstName() {
                return (String) map.get("first_name");
            }

            @Override
            public String getLastName() {
                return (String) map.get("last_name");
            }

            @Override
            public String getBirthday() {
                return (String) map.get("birthday");
            }

            @Override
            public Object getProperty(String propertyName) {
                return map.get(propertyName);
            }

            @Override
            public Map<String, Object> asMap() {
                return map;
            }
        };
    }

    private static void put(Map<String, Object> fields, String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
    }
}
