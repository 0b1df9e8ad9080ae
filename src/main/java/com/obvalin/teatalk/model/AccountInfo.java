/*
 * Holds an account's name, nickname, phone, email and numeric level as a Serializable bean; each
 * accessor only reads or writes its field, with no validation and no defaults beyond Java's (null
 * strings, level 0).
 */
package com.obvalin.teatalk.model;

import java.io.Serializable;

public class AccountInfo implements Serializable {
    private String name;
    private String nickname;
    private String phone;
    private String email;
    /**
     * level starts at 0 until setLevel is called, and nothing here limits its range.
     */
    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
