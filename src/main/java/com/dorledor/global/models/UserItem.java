/*
 * Mutable name-and-role pair whose setters return this, so calls can be chained, as in new
 * UserItem().setName(n).setRole(r).
 */
package com.dorledor.global.models;

public class UserItem {

    private String name;
    private String role;

    public UserItem() {
    }

    public UserItem(String name) {
        this.name = name;
    }

    public UserItem setRole(String role){
        this.role = role;
        return this;
    }

    public String getRole(){
        return this.role;
    }

    public UserItem setName(String name){
        this.name = name;
        return this;
    }

    public String getName(){
        return this.name;
    }
}
